package cn.telvebex.gamebilling.info;

/**
 * 设备信息：启动时读入的 IMEI 与 IMSI
 */
public final class DeviceInfo {

	public static String imei;
	public static String imsi;
}
