package cn.telvebex.gamebilling.config;

import cn.telvebex.sdk.parser.ElementHandler;

import org.w3c.dom.Element;

/**
 * 附加配置的根 <ExtraConfig>。Its content is not read any further.
 */
public final class ExtraConfigProvider {

	public static ElementHandler handler() {
		return new ElementHandler("ExtraConfig") {
			@Override
			public Object parse(Element element) {
				return new ExtraConfigProvider();
			}
		};
	}
}
