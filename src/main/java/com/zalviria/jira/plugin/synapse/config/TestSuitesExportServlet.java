package com.zalviria.jira.plugin.synapse.config;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.Permissions;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.impl.TestSuiteServiceImpl;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;

/**
 * Serves the stored test suites (the XML of the "testSuites" application property) to an administrator
 * as the file download g2g-test-suites.xml. GET and POST are handled alike.
 */
public class TestSuitesExportServlet extends HttpServlet {
	
	private static final long serialVersionUID = -574132532739367677L;
	
	private static final Log log = JiraComponentCache.getLogger(TestSuitesExportServlet.class);
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doService(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		doService(request, response);
	}

	@SneakyThrows
	public void doService(HttpServletRequest request, HttpServletResponse response) {
		// check permission
		JiraAuthenticationContext ctx = JiraComponentCache.getJiraAuthenticationContext2();
		User u = ctx.getLoggedInUser();

		// Only holders of the global ADMINISTER permission may export. Other users get nothing
		// written to the response; only an error is logged.
		if(!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.ADMINISTER, u)) {
			log.error("No permission to export Test Suite.");
			return;
		}
		
		//read the suites that TestSuiteServiceImpl stores as XML in the application property
		byte[] xml = StringUtils.defaultString(JiraComponentCache.getApplicationProperties2().getText(TestSuiteServiceImpl.testSuitesKey)).getBytes("UTF-8");
		// The container picks the MIME type from the file name. A null result falls back to
		// application/octet-stream further down.
		String mimeType = getServletConfig().getServletContext().getMimeType("g2g-test-suites.xml");
		
		//write to response
		response.setContentType((mimeType != null) ? mimeType : "application/octet-stream");
		response.setContentLength(xml.length);
		// "attachment" makes browsers save the XML under the fixed name rather than display it.
		response.setHeader("Content-Disposition", "attachment; filename=\"" + "g2g-test-suites.xml" + "\"");
		ServletOutputStream os = null;				
		try {
			os = response.getOutputStream();
			os.write(xml);
			os.flush();
		} catch (IOException e) {
			log.error("Error wile flush ", e);
		} finally {
			try {
				// Closing the servlet stream ends the response.
				if (os != null) os.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
		
	}
}
