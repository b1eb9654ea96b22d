/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The plugin's atlassian-plugin.xml: its key, i18n resources and modules. */
public class PluginDescriptor {
	public final String key;
	public final List<String> i18nLocations = new ArrayList<String>();
	private final List<Module> modules = new ArrayList<Module>();

	private PluginDescriptor(Element root) {
		key = root.getAttribute("key");
		for (Element e : elements(root)) {
			if (e.getTagName().equals("resource") && "i18n".equals(e.getAttribute("type"))) {
				i18nLocations.add(e.getAttribute("location"));
			} else {
				// Every child element other than an i18n resource becomes a module named by its
				// tag, so plugin-info and other resource elements are listed as modules too,
				// unlike the plugin framework.
				modules.add(new Module(e));
			}
		}
	}

	public static PluginDescriptor read(ClassLoader loader) throws Exception {
		try (InputStream in = loader.getResourceAsStream("atlassian-plugin.xml")) {
			if (in == null) {
				throw new IllegalStateException("atlassian-plugin.xml is not on the class path");
			}
			return new PluginDescriptor(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		}
	}

	public List<Module> modules(String type) {
		List<Module> found = new ArrayList<Module>();
		for (Module m : modules) {
			if (m.type.equals(type)) {
				found.add(m);
			}
		}
		return found;
	}

	static List<Element> elements(Element parent) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	/** One module element: its type (tag), key, class and child elements. */
	public static class Module {
		public final String type;
		public final String key;
		public final String className;
		public final Element element;

		Module(Element element) {
			this.element = element;
			this.type = element.getTagName();
			this.key = element.getAttribute("key");
			this.className = element.getAttribute("class");
		}

		public List<String> children(String tag) {
			List<String> values = new ArrayList<String>();
			for (Element e : elements(element)) {
				if (e.getTagName().equals(tag)) {
					values.add(e.getTextContent().trim());
				}
			}
			return values;
		}
	}
}
