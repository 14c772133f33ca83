/*
 * A value type for a <Package> element. id and name are fixed in the constructor. The two channel
 * ids are set only by the parser handler, so they stay null for a package built directly with the
 * constructor.
 */
package cn.telvebex.gamebilling.model;

import cn.telvebex.sdk.parser.ElementHandler;

import org.w3c.dom.Element;

/**
 * 计费包：<Package id="..." name="..." channelId="..." altChannelId="..."/>。id 为空表示不是包月游戏。
 */
public final class BillingPackage {

	private final String id;
	private final String name;
	private String channelId;
	private String altChannelId;

	public BillingPackage(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public static ElementHandler handler() {
		return new ElementHandler("Package") {
			@Override
			public Object parse(Element element) {
				// A missing attribute reads as an empty string, so a Package without an id gets id
				// "", the case the class comment describes as not a monthly game.
				BillingPackage pack = new BillingPackage(element.getAttribute("id"), element.getAttribute("name"));
				pack.channelId = element.getAttribute("channelId");
				pack.altChannelId = element.getAttribute("altChannelId");
				return pack;
			}
		};
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getAltChannelId() {
		return altChannelId;
	}
}
