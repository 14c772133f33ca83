/*
 * Stand-in for the maker's library class cn.telvebex.sdk.common.BaseConfig (not in the project):
 * the base of the SDK's static parameter class config.BillingConfig, which uses none of its members.
 */
package cn.telvebex.sdk.common;

public abstract class BaseConfig {
}
