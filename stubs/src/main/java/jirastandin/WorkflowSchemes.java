/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.workflow.WorkflowSchemeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/**
 * Workflow schemes in memory: each maps issue type ids ("0" for every other type) to workflow
 * names. "Default Workflow Scheme" maps everything to "jira" and serves every project that was
 * given no scheme.
 */
public class WorkflowSchemes implements WorkflowSchemeManager {
	public static final String DEFAULT_SCHEME = "Default Workflow Scheme";
	public static final String ALL_TYPES = "0";

	private final Store store;
	private final Map<Long, Scheme> schemes = new LinkedHashMap<Long, Scheme>();
	private final Map<Long, Map<String, String>> mappings = new HashMap<Long, Map<String, String>>();
	private final Map<Long, Long> projectSchemes = new HashMap<Long, Long>();
	private final Scheme defaultScheme;

	public WorkflowSchemes(Store store) {
		this.store = store;
		this.defaultScheme = createSchemeObject(DEFAULT_SCHEME, "Every issue type uses the workflow jira.");
		mappings.get(defaultScheme.getId()).put(ALL_TYPES, Workflows.DEFAULT_WORKFLOW);
	}

	public synchronized boolean schemeExists(String name) {
		return getSchemeObject(name) != null;
	}

	public synchronized Scheme createSchemeObject(String name, String description) {
		if (name == null || name.trim().isEmpty()) {
			throw new IllegalArgumentException("a scheme needs a name");
		}
		if (getSchemeObject(name) != null) {
			throw new IllegalArgumentException("a workflow scheme named " + name + " exists");
		}
		Scheme scheme = new Scheme(store.nextId(), name, description);
		schemes.put(scheme.getId(), scheme);
		mappings.put(scheme.getId(), new LinkedHashMap<String, String>());
		return scheme;
	}

	public synchronized GenericValue getScheme(Long id) {
		Scheme scheme = id == null ? null : schemes.get(id);
		if (scheme == null) {
			return null;
		}
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("id", scheme.getId());
		fields.put("name", scheme.getName());
		fields.put("description", scheme.getDescription());
		return new GenericValue("WorkflowScheme", fields);
	}

	public GenericValue getEntity(Long id) {
		return getScheme(id);
	}

	public synchronized Scheme getSchemeObject(String name) {
		for (Scheme scheme : schemes.values()) {
			if (scheme.getName().equals(name)) {
				return scheme;
			}
		}
		return null;
	}

	public synchronized Scheme getSchemeObject(Long id) {
		return id == null ? null : schemes.get(id);
	}

	public synchronized List<Scheme> getSchemeObjects() {
		return new ArrayList<Scheme>(schemes.values());
	}

	public Scheme getDefaultSchemeObject() {
		return defaultScheme;
	}

	public synchronized void addWorkflowToScheme(GenericValue scheme, String workflowName, String issueTypeId) {
		Map<String, String> mapping = scheme == null ? null : mappings.get(scheme.getLong("id"));
		if (mapping == null) {
			throw new IllegalArgumentException("no workflow scheme " + scheme);
		}
		if (workflowName == null || issueTypeId == null) {
			throw new IllegalArgumentException("a scheme entry needs a workflow and an issue type id");
		}
		mapping.put(issueTypeId, workflowName);
	}

	public synchronized void addSchemeToProject(Project project, Scheme scheme) {
		if (project == null || scheme == null || !schemes.containsKey(scheme.getId())) {
			throw new IllegalArgumentException("no project or workflow scheme: " + project + ", " + scheme);
		}
		projectSchemes.put(project.getId(), scheme.getId());
	}

	public synchronized Scheme getSchemeFor(Project project) {
		Long id = project == null ? null : projectSchemes.get(project.getId());
		Scheme scheme = id == null ? null : schemes.get(id);
		return scheme != null ? scheme : defaultScheme;
	}

	public synchronized Map<String, String> getWorkflowMap(Project project) {
		return getWorkflowMap(getSchemeFor(project));
	}

	public synchronized Map<String, String> getWorkflowMap(Scheme scheme) {
		Map<String, String> mapping = scheme == null ? null : mappings.get(scheme.getId());
		return mapping == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(mapping);
	}

	/** The workflow name for an issue type in a project: its entry, else the "0" entry, else "jira". */
	public synchronized String workflowName(Long projectId, String issueTypeId) {
		Long id = projectId == null ? null : projectSchemes.get(projectId);
		Map<String, String> mapping = mappings.get(id != null && schemes.containsKey(id) ? id : defaultScheme.getId());
		String name = issueTypeId == null ? null : mapping.get(issueTypeId);
		if (name == null) {
			name = mapping.get(ALL_TYPES);
		}
		return name != null ? name : Workflows.DEFAULT_WORKFLOW;
	}

	/** Points every scheme entry of a renamed workflow at its new name. */
	synchronized void renameWorkflow(String oldName, String newName) {
		for (Map<String, String> mapping : mappings.values()) {
			for (Map.Entry<String, String> entry : mapping.entrySet()) {
				if (entry.getValue().equals(oldName)) {
					entry.setValue(newName);
				}
			}
		}
	}
}
