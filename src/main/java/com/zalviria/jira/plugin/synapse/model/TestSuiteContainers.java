/*
 * Keeps test suite names grouped in containers and turns them into XML and back. Every accessor
 * goes through container, which creates a container that is missing, so asking for a category or
 * project container adds it, and convertToXML then writes it even when empty. All public methods
 * synchronize on the instance, so the clear and refill in convertFromXML is not seen half done by
 * the other methods of this class.
 */
package com.zalviria.jira.plugin.synapse.model;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The test suite containers: one Global container, one per project category and one per project,
 * created on demand. They are kept as XML,
 * {@code <testSuites><container type="Project" identifier="KEY"><testSuite>name</testSuite></container></testSuites>};
 * an older text that lists {@code <testSuite>} elements outside any container is read as the
 * Global container's suites and reported as converted.
 */
public class TestSuiteContainers {
	public static final String GLOBAL = "Global";
	public static final String CATEGORY = "Category";
	public static final String PROJECT = "Project";

	/**
	 * Keyed by type and identifier joined with a newline; the LinkedHashMap keeps creation order,
	 * which is the order convertToXML and getAllTestSuite follow.
	 */
	private final Map<String, TestSuiteContainer> containers = new LinkedHashMap<String, TestSuiteContainer>();

	public synchronized TestSuiteContainer getGlobalContainer() {
		return container(GLOBAL, "");
	}

	public synchronized TestSuiteContainer getCategoryContainerByIdentifier(String identifier) {
		return container(CATEGORY, identifier);
	}

	public synchronized TestSuiteContainer getProjectContainerByIdentifier(String identifier) {
		return container(PROJECT, identifier);
	}

	/** Every suite name once, in container order. */
	public synchronized List getAllTestSuite() {
		// A suite held by several containers is listed once, at its first place: Global [A, B] and
		// Project [B, C] give [A, B, C].
		List names = new ArrayList();
		for (TestSuiteContainer c : containers.values()) {
			for (Object name : c.getTestSuites()) {
				if (!names.contains(name)) {
					names.add(name);
				}
			}
		}
		return names;
	}

	/** The containers holding the suite, each as {"type", "identifier"}. */
	public synchronized List<Map<String, String>> getContainerByTestSuite(String testSuiteName) {
		// Each container holding the name adds a fresh map, so a suite in Global and in project
		// SYN gives [{type=Global, identifier=}, {type=Project, identifier=SYN}].
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (TestSuiteContainer c : containers.values()) {
			if (c.getTestSuites().contains(testSuiteName)) {
				Map<String, String> entry = new HashMap<String, String>();
				entry.put("type", c.getType());
				entry.put("identifier", c.getIdentifier());
				found.add(entry);
			}
		}
		return found;
	}

	/**
	 * Replaces the containers with those of the text. True when the text was in the older form
	 * and has been converted.
	 */
	public synchronized boolean convertFromXML(String xml) throws ParserConfigurationException, SAXException, IOException {
		// The text is parsed before the map is cleared, so text that fails to parse throws and
		// leaves the current containers as they were.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		containers.clear();
		boolean converted = false;
		// getElementsByTagName finds testSuite elements at any depth in document order, so a
		// suite's container is decided by its direct parent alone.
		NodeList suites = document.getElementsByTagName("testSuite");
		for (int i = 0; i < suites.getLength(); i++) {
			Element suite = (Element) suites.item(i);
			Element parent = (Element) suite.getParentNode();
			if ("container".equals(parent.getTagName())) {
				container(parent.getAttribute("type"), parent.getAttribute("identifier")).addTestSuite(suite.getTextContent());
			} else {
				// A suite outside any container goes to Global and marks the text as the older
				// form; a text mixing both forms still returns true.
				getGlobalContainer().addTestSuite(suite.getTextContent());
				converted = true;
			}
		}
		// A second pass keeps containers that hold no suites; those that already got suites are
		// found again by key and left unchanged.
		NodeList empty = document.getElementsByTagName("container");
		for (int i = 0; i < empty.getLength(); i++) {
			Element c = (Element) empty.item(i);
			container(c.getAttribute("type"), c.getAttribute("identifier"));
		}
		return converted;
	}

	public synchronized String convertToXML() throws TransformerException, ParserConfigurationException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("testSuites");
		document.appendChild(root);
		for (TestSuiteContainer c : containers.values()) {
			Element container = document.createElement("container");
			container.setAttribute("type", c.getType());
			container.setAttribute("identifier", c.getIdentifier());
			for (Object name : c.getTestSuites()) {
				Element suite = document.createElement("testSuite");
				suite.setTextContent(String.valueOf(name));
				container.appendChild(suite);
			}
			root.appendChild(container);
		}
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toString();
	}

	private TestSuiteContainer container(String type, String identifier) {
		// A null identifier is stored as empty, so null and "" name the same container; the
		// newline keeps two different type and identifier pairs from sharing a key as long as
		// neither part contains a newline.
		String key = type + "\n" + (identifier == null ? "" : identifier);
		TestSuiteContainer c = containers.get(key);
		if (c == null) {
			c = new TestSuiteContainer(identifier == null ? "" : identifier, type);
			containers.put(key, c);
		}
		return c;
	}
}
