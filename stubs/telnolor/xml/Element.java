package telnolor.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server's XML element: a name, its character data and its children,
 * written out by toString as &lt;name&gt;cdata&lt;child&gt;...&lt;/child&gt;&lt;/name&gt;.
 */
public class Element {

	private final String name;
	private final String cdata;
	private final List<Element> children = new ArrayList<>();

	public Element(String name, String cdata) {
		this.name = name;
		this.cdata = cdata;
	}

	public void addChild(Element child) {
		children.add(child);
	}

	@Override
	public String toString() {
		StringBuilder xml = new StringBuilder("<").append(name).append('>');
		if (cdata != null) {
			xml.append(cdata);
		}
		for (Element child : children) {
			xml.append(child);
		}
		return xml.append("</").append(name).append('>').toString();
	}
}
