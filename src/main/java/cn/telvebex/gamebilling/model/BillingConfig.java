/*
 * A parser handler for a <ConsumeCodeInfo> element. It copies the payCode and three notice
 * attributes, then collects each child that ParserRegistry parses into a ChargeItem, keeping
 * document order. The getters return these values unchanged.
 */
package cn.telvebex.gamebilling.model;

import cn.telvebex.sdk.parser.ElementHandler;
import cn.telvebex.sdk.parser.ParserRegistry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * 计费点配置（ConsumeCodeInfo.xml）：<ConsumeCodeInfo payCode notice1 notice2 notice3> 下的各个 <Item>
 */
public final class BillingConfig {

	private String payCode;
	private String firstNotice;
	private String secondNotice;
	private String thirdNotice;
	private final List<ChargeItem> chargeItems = new ArrayList<ChargeItem>();

	public static ElementHandler handler() {
		return new ElementHandler("ConsumeCodeInfo") {
			@Override
			public Object parse(Element element) {
				BillingConfig config = new BillingConfig();
				// DOM getAttribute returns an empty string, not null, for a missing attribute, so
				// absent fields read as "".
				config.payCode = element.getAttribute("payCode");
				config.firstNotice = element.getAttribute("notice1");
				config.secondNotice = element.getAttribute("notice2");
				config.thirdNotice = element.getAttribute("notice3");
				for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
					// Non-element children are skipped. An element that parses to something other
					// than a ChargeItem, or to null, is dropped without error.
					Object item = child instanceof Element ? ParserRegistry.parse((Element) child) : null;
					if (item instanceof ChargeItem)
						config.chargeItems.add((ChargeItem) item);
				}
				return config;
			}
		};
	}

	/**
	 * Returns the list field itself, so anything added or removed by a caller changes this config.
	 */
	public List<ChargeItem> getChargeItems() {
		return chargeItems;
	}

	public String getPayCode() {
		return payCode;
	}

	public String getFirstNotice() {
		return firstNotice;
	}

	public String getSecondNotice() {
		return secondNotice;
	}

	public String getThirdNotice() {
		return thirdNotice;
	}
}
