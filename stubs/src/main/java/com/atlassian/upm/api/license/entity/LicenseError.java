/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
	EXPIRED, TYPE_MISMATCH, USER_MISMATCH, VERSION_MISMATCH
}
