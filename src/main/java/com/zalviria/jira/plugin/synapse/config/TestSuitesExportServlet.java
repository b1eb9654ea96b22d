package com.zalviria.jira.plugin.synapse.config;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.Permissions;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.impl.TestSuiteServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.ofbiz.core.entity.util.ClassLoaderUtils;

/**
 * Serves the bundled g2g-test-suites.xml to an administrator as a file download. GET and POST are
 * handled alike.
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
		
		//get file path
		URL xmlURL = ClassLoaderUtils.getResource("g2g-test-suites.xml", TestSuiteServiceImpl.class);
		log.debug("g2g-test-suites.xml path=" + xmlURL.toString());
		String xmlFilePath = null;
		ServletContext ctxt = getServletConfig().getServletContext();
		if (xmlURL != null) {
 			// URL.getFile() keeps percent-escapes such as %20, so the path is decoded before the
 			// file system uses it.
 			xmlFilePath = URLDecoder.decode(xmlURL.getFile(), "UTF-8");
 			log.debug("g2g-test-suites.xml xmlPath=" + xmlFilePath);
		}
		
		//read file
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream in = null;
		// The container picks the MIME type from the file name. A null result falls back to
		// application/octet-stream further down.
		String mimeType = ctxt.getMimeType(xmlFilePath);
		File file = new File(xmlFilePath);
		try {
			in = new FileInputStream(xmlFilePath);
			// The buffer is sized to the whole file, so one read normally fills it. The loop still
			// runs until read returns -1.
			byte[] buf = new byte[(int) file.length()];
			int len = 0;
			while ((len = in.read(buf, 0, (int) file.length())) != -1) {
				baos.write(buf, 0, len);
			}
		} catch (IOException e) {
			log.error(e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
		
		//write to response
		response.setContentType((mimeType != null) ? mimeType : "application/octet-stream");
		response.setContentLength((int) file.length());
		// "attachment" makes browsers save the XML under the fixed name rather than display it.
		response.setHeader("Content-Disposition", "attachment; filename=\"" + "g2g-test-suites.xml" + "\"");
		ServletOutputStream os = null;				
		try {
			os = response.getOutputStream();
			baos.writeTo(os);
			os.flush();
		} catch (IOException e) {
			log.error("Error wile flush ", e);
		} finally {
			try {
				// Closing the servlet stream ends the response. Closing a ByteArrayOutputStream
				// has no effect.
				if (os != null) os.close();
				baos.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
		
	}
}
