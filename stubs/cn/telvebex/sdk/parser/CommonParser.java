/*
 * Stand-in for the maker's library class cn.telvebex.sdk.parser.CommonParser (not in the project):
 * the handler of a server's reply <Result code="..." desc="..."/>, read as { code, desc }.
 */
package cn.telvebex.sdk.parser;

import org.w3c.dom.Element;

public final class CommonParser {

	public static ElementHandler handler() {
		return new ElementHandler("Result") {
			@Override
			public Object parse(Element element) {
				return new String[] { element.getAttribute("code"), element.getAttribute("desc") };
			}
		};
	}
}
