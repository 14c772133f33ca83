package cn.telvebex.gamebilling.config;

import cn.telvebex.sdk.parser.ElementHandler;

import org.w3c.dom.Element;

/**
 * SDK 配置文件（Config.xml）的根 <Config>。Its content is not read any further.
 */
public final class ConfigProvider {

	public static ElementHandler handler() {
		return new ElementHandler("Config") {
			@Override
			public Object parse(Element element) {
				return new ConfigProvider();
			}
		};
	}
}
