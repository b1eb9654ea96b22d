/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.project.version;

import com.atlassian.jira.exception.CreateException;

import java.util.Collection;
import java.util.Date;

import org.ofbiz.core.entity.GenericValue;

public interface VersionManager {
	Version getVersion(Long id);

	Collection<Version> getVersions(Long projectId);

	Version createVersion(String name, Date releaseDate, String description, Long projectId, Long scheduleAfterVersion)
			throws CreateException;

	/** The fix versions of the issue whose row this is. */
	Collection<Version> getFixVersionsByIssue(GenericValue issue);
}
