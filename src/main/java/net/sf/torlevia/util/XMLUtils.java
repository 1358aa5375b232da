package net.sf.torlevia.util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLUtils {

	/**
	 * The text of the first element of that tag name under parent, or null when there is none.
	 */
	public static String getTextFromXMLNode(String tagName, Element parent) {
		NodeList nodes = parent.getElementsByTagName(tagName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}
}
