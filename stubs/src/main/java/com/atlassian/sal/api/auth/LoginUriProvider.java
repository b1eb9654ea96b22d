/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
	URI getLoginUri(URI returnUri);
}
