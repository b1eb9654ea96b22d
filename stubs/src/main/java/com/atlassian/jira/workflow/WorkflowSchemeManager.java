/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.workflow;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;

import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/**
 * Workflow schemes: each maps issue type ids (and "0" for every other type) to workflow names, and
 * each project uses one scheme (the default scheme when none is set).
 */
public interface WorkflowSchemeManager {
	boolean schemeExists(String name);

	Scheme createSchemeObject(String name, String description);

	/** The scheme as a GenericValue (fields id, name, description), or null. */
	GenericValue getScheme(Long id);

	GenericValue getEntity(Long id);

	Scheme getSchemeObject(String name);

	Scheme getSchemeObject(Long id);

	List<Scheme> getSchemeObjects();

	Scheme getDefaultSchemeObject();

	/** Maps an issue type id ("0" for all others) to a workflow in the scheme. */
	void addWorkflowToScheme(GenericValue scheme, String workflowName, String issueTypeId);

	void addSchemeToProject(Project project, Scheme scheme);

	/** The scheme the project uses: the default scheme when none was added. */
	Scheme getSchemeFor(Project project);

	/** Issue type id ("0" for all others) to workflow name, in the scheme of this project. */
	Map<String, String> getWorkflowMap(Project project);

	/** Issue type id ("0" for all others) to workflow name, in this scheme. */
	Map<String, String> getWorkflowMap(Scheme scheme);
}
