/*
 * Stand-in for the maker's library class cn.telvebex.sdk.parser.ParserRegistry (not in the
 * project): the handlers by element name, through which XML becomes the SDK's model objects.
 */
package cn.telvebex.sdk.parser;

import org.w3c.dom.Element;

import java.util.HashMap;
import java.util.Map;

public final class ParserRegistry {

	private static final Map<String, ElementHandler> handlers = new HashMap<String, ElementHandler>();

	public static void register(ElementHandler handler) {
		handlers.put(handler.tag, handler);
	}

	// null for an element that no handler takes
	public static Object parse(Element element) {
		ElementHandler handler = handlers.get(element.getTagName());
		return handler != null ? handler.parse(element) : null;
	}
}
