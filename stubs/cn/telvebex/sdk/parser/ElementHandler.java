/*
 * Stand-in for the maker's library's parser handler type (not in the project): builds one model
 * object from an XML element named by the handler's tag.
 */
package cn.telvebex.sdk.parser;

import org.w3c.dom.Element;

public abstract class ElementHandler {

	final String tag;

	protected ElementHandler(String tag) {
		this.tag = tag;
	}

	public abstract Object parse(Element element);
}
