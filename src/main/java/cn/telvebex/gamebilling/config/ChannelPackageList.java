/*
 * A parser handler for a <ChPkgs> element that collects BillingPackage objects. Each element child
 * goes through ParserRegistry.parse and is kept only if it comes back as a BillingPackage, in
 * document order.
 */
package cn.telvebex.gamebilling.config;

import cn.telvebex.gamebilling.model.BillingPackage;
import cn.telvebex.sdk.parser.ElementHandler;
import cn.telvebex.sdk.parser.ParserRegistry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * 渠道计费包列表（OpeningAnimation/ChPkgs.xml）：<ChPkgs> 下的各个 <Package>
 */
public final class ChannelPackageList {

	private final List<BillingPackage> packages = new ArrayList<BillingPackage>();

	public static ElementHandler handler() {
		return new ElementHandler("ChPkgs") {
			@Override
			public Object parse(Element element) {
				ChannelPackageList list = new ChannelPackageList();
				for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
					// Text nodes such as whitespace are skipped, and elements that parse to
					// anything else, or to null, are dropped silently.
					Object pack = child instanceof Element ? ParserRegistry.parse((Element) child) : null;
					if (pack instanceof BillingPackage)
						list.packages.add((BillingPackage) pack);
				}
				return list;
			}
		};
	}

	/**
	 * Returns the field itself, not a copy, so changes made by callers show up in this object.
	 */
	public List<BillingPackage> getPackages() {
		return packages;
	}
}
