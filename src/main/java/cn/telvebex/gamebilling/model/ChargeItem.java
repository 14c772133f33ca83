/*
 * A value type for an <Item> element that keeps the code, name and price as strings; the price is
 * parsed to an int only when getPrice is called.
 */
package cn.telvebex.gamebilling.model;

import cn.telvebex.sdk.parser.ElementHandler;

import org.w3c.dom.Element;

/**
 * 计费项：<Item code="..." name="..." price="..."/>，价格以分计。计费代码的末三位是游戏传入的序号。
 */
public final class ChargeItem {

	private final String code;
	private final String name;
	private final String price;

	ChargeItem(String code, String name, String price) {
		this.code = code;
		this.name = name;
		this.price = price;
	}

	public static ElementHandler handler() {
		return new ElementHandler("Item") {
			@Override
			public Object parse(Element element) {
				return new ChargeItem(element.getAttribute("code"), element.getAttribute("name"), element.getAttribute("price"));
			}
		};
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		// Integer.parseInt throws NumberFormatException for an empty or non-numeric price, such as
		// a missing attribute read as "". getPriceText returns the raw string instead.
		return Integer.parseInt(price);
	}

	public String getPriceText() {
		return price;
	}
}
