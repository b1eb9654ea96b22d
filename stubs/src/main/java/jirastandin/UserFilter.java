/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.crowd.embedded.api.User;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * Chooses the logged-in user: the one named by the request's os_username, which is also kept in the
 * session for the pages that follow; an unknown name is anonymous. The request names the user as
 * its principal and remote user, as Jira's login does.
 */
public class UserFilter implements Filter {
	static final String SESSION_USER = "jirastandin.user";
	private final Store store;

	public UserFilter(Store store) {
		this.store = store;
	}

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		// Only os_username is read and no password is checked; Jira's Seraph login also reads
		// os_password and logs the user in only when it matches.
		String name = request.getParameter("os_username");
		HttpSession session = request.getSession(name != null);
		if (name != null) {
			session.setAttribute(SESSION_USER, name);
		} else if (session != null) {
			name = (String) session.getAttribute(SESSION_USER);
		}
		final User user = store.getUser(name);
		Store.setCurrentUser(user);
		try {
			chain.doFilter(user == null ? req : new HttpServletRequestWrapper(request) {
				@Override
				public java.security.Principal getUserPrincipal() {
					return user::getName;
				}

				@Override
				public String getRemoteUser() {
					return user.getName();
				}
			}, res);
		} finally {
			Store.setCurrentUser(null);
		}
	}

	public void destroy() {
	}
}
