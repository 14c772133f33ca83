/*
 * Holds the billing channel name and code plus two SMS port values as mutable static strings,
 * extending BaseConfig.
 */
package cn.telvebex.gamebilling.config;

import cn.telvebex.sdk.common.BaseConfig;

/**
 * 用户参数配置
 */
public final class BillingConfig extends BaseConfig {

	public static String channelName = "";
	public static String channelCode = "";
	public static String smsPortPrimary = "27";
	public static String smsPortSecondary = "28";

}
