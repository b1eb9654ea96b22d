/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

/** A saved filter: a query with an owner, a name and a description. */
public class SearchRequest {
	private Long id;
	private final Query query;
	private final String ownerUserName;
	private final String name;
	private final String description;

	public SearchRequest(Query query, String ownerUserName, String name, String description) {
		this.query = query;
		this.ownerUserName = ownerUserName;
		this.name = name;
		this.description = description;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Query getQuery() {
		return query;
	}

	public String getOwnerUserName() {
		return ownerUserName;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
