/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.security.xsrf;

import javax.servlet.http.HttpServletRequest;

/** The anti-forgery token of the logged-in user, which the host's pages give their forms and scripts. */
public interface XsrfTokenGenerator {
	String generateToken(HttpServletRequest request);

	boolean validateToken(HttpServletRequest request, String token);
}
