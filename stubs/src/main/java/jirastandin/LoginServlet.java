/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/** The login page: a user name is enough (no passwords in the stand-in). */
public class LoginServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final Store store;

	public LoginServlet(Store store) {
		this.store = store;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String destination = request.getParameter("os_destination");
		if (Store.currentUser() != null && destination != null) {
			response.sendRedirect(destination);
			return;
		}
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>Log in</title></head><body><h1>Log in</h1>");
		if (request.getParameter("os_username") != null) {
			out.println("<p>Unknown user.</p>");
		}
		out.println("<form method='get' action='" + request.getContextPath() + "/login.jsp'>");
		out.println("<label>User name <input name='os_username'></label>");
		out.println("<input type='hidden' name='os_destination' value='"
				+ StringEscapeUtils.escapeHtml(destination == null ? request.getContextPath() + "/" : destination) + "'>");
		out.println("<input type='submit' value='Log in'></form>");
		out.println("<p>Users: " + StringEscapeUtils.escapeHtml(store.getUsers().toString()) + "</p></body></html>");
	}
}
