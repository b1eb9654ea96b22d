/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

/** A searcher that keeps the module descriptor the host gives it before init(CustomField). */
public abstract class AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher {
	private CustomFieldSearcherModuleDescriptor descriptor;

	public void init(CustomFieldSearcherModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public CustomFieldSearcherModuleDescriptor getDescriptor() {
		return descriptor;
	}
}
