/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.config;

/** Switchable features of the host; select field types are given it, the plugin asks it nothing. */
public class FeatureManager {
}
