/*
 * Builds a JIRA workflow from an XML template on the classpath. Each ~~key~~ placeholder in the
 * template text is replaced by its mapped status value. The result is parsed into a
 * WorkflowDescriptor, saved under the given name and then given its description. Any failure is
 * logged and yields null instead of a workflow.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowDescriptorStore;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class WorkflowImporter {
	private static final Log log = JiraComponentCache
			.getLogger(WorkflowImporter.class);

	private WorkflowManager workflowManager;
	private WorkflowDescriptorStore descriptorStore;
	private String userName;

	public WorkflowImporter(String userName) {
		this.workflowManager = JiraComponentCache
				.getWorkflowManager2();
		this.descriptorStore = JiraComponentCache
				.getWorkflowDescriptorStore();
		this.userName = userName;
	}

	public final JiraWorkflow createWorkflow(String resourceName,
			String workflowName, String description,
			Map<String, String> workflowStatuses) {
		JiraWorkflow workflow = null;
		String content = null;
		try {
			content = readResource("/com/zalviria/workflow/" + resourceName);

			// Keys become part of a regular expression and values are replacement strings, so
			// regex metacharacters in keys, and $ or backslash in values, are interpreted. A key
			// "OPEN" mapped to "Open" replaces every "~~OPEN~~".
			for (String key : workflowStatuses.keySet()) {
				String oldStatus = key;
				String newStatus = (String) workflowStatuses.get(key);

				content = content.replaceAll("~~" + oldStatus + "~~", newStatus);
			}
		} catch (IOException e) {
			log.error(
					"Error load resource /com/zalviria/workflow/"
							+ resourceName, e);
		}

		// A missing resource reads as an empty string, which skips parsing and saving, so null is
		// returned.
		if (StringUtils.isNotBlank(content)) {
			WorkflowDescriptor descriptor = null;
			try {
				descriptor = WorkflowUtil.convertXMLtoWorkflowDescriptor(content);
			} catch (FactoryException e) {
				log.error(
						"Error convert resource /com/zalviria/workflow/"
								+ resourceName + " to WorkflowDescriptor",
						e);
			}

			// The workflow is looked up and given its name and description only when the store
			// reports that the save succeeded.
			if ((descriptor != null)
					&& (this.descriptorStore.saveWorkflow(workflowName,
							descriptor, false))) {
				workflow = this.workflowManager.getWorkflow(workflowName);
				this.workflowManager.updateWorkflowNameAndDescription(
						this.userName, workflow, workflowName, description);
			}
		}

		return workflow;
	}

	private static String readResource(String resourceName) throws IOException {
		// Decodes the resource as UTF-8 in 1024-character chunks and closes the stream even if
		// reading fails.
		InputStream is = WorkflowImporter.class.getResourceAsStream(resourceName);
		if (is != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1)
					writer.write(buffer, 0, n);
			} finally {
				is.close();
			}
			return writer.toString();
		}
		return "";
	}
}
