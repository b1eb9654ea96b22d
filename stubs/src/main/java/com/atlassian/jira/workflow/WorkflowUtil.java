/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.workflow;

import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Reads workflow XML into osworkflow's descriptor. */
public final class WorkflowUtil {

	private WorkflowUtil() {
	}

	/**
	 * Parses osworkflow XML (any osworkflow DOCTYPE; the DTD shipped with osworkflow is used, nothing
	 * is fetched) and checks the descriptor (steps, actions and results must refer to each other).
	 */
	public static WorkflowDescriptor convertXMLtoWorkflowDescriptor(String xml) throws FactoryException {
		if (xml == null || xml.trim().isEmpty()) {
			throw new FactoryException("no workflow XML");
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			// The XML is never checked against the DTD here, only by descriptor.validate(), unlike
			// osworkflow's loader with validation on.
			factory.setValidating(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver((publicId, systemId) -> {
				InputStream dtd = systemId != null && systemId.endsWith(".dtd")
						? WorkflowDescriptor.class.getResourceAsStream("/META-INF/workflow_2_7.dtd") : null;
				return new InputSource(dtd != null ? dtd : new ByteArrayInputStream(new byte[0]));
			});
			Document document = builder.parse(new InputSource(new StringReader(xml.trim())));
			WorkflowDescriptor descriptor = new WorkflowDescriptor(document.getDocumentElement());
			descriptor.validate();
			return descriptor;
		} catch (FactoryException e) {
			throw e;
		} catch (Exception e) {
			throw new FactoryException("invalid workflow XML: " + e.getMessage(), e);
		}
	}
}
