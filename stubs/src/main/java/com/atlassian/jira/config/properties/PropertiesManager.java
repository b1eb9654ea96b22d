/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.config.properties;

import com.opensymphony.module.propertyset.PropertySet;

/** The property set behind the application properties. */
public interface PropertiesManager {
	PropertySet getPropertySet();
}
