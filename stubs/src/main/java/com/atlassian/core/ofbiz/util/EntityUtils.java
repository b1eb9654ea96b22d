/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.core.ofbiz.util;

import jirastandin.IssueStore;
import jirastandin.Components;

import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/** Writes an entity row straight to the store (the stand-in knows the entity "ProjectCategory"). */
public final class EntityUtils {

	private EntityUtils() {
	}

	public static GenericValue createValue(String entityName, Map fields) {
		return Components.get(IssueStore.class).createEntity(entityName, fields);
	}
}
