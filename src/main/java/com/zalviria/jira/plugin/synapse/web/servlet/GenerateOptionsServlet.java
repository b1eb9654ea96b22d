/*
 * Adds an option carrying a requested value to a custom field for every issue type, and answers
 * with a small XML document. doService checks login, license and the value and type parameters.
 * For tc or req it takes an issue and adds the option to the requirement or test case field in
 * that issue's project; for ts it takes a test suite and adds the option to the test suite field
 * in every project its containers cover. Failures end the request through sendResponse with an
 * error element and a status code; success is a root element holding an empty success element.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GenerateOptionsServlet extends HttpServlet {

	private static final Log log = JiraComponentCache.getLogger(GenerateOptionsServlet.class);

	private ApplicationProperties applicationProperties;

	/**
	 * Request parameter names and the accepted type values, which doService compares ignoring
	 * case.
	 */
	private static final String VALUE_PARAM = "value";
	private static final String TYPE_PARAM = "type";
	private static final String TYPE_TEST_CASE = "tc";
	private static final String TYPE_REQUIREMENT = "req";
	private static final String TYPE_TEST_SUITE = "ts";

	private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;

	/**
	 * Only the license manager is kept; doService hands it to the license check.
	 */
	public GenerateOptionsServlet(final ThirdPartyPluginLicenseStorageManager licenseStorageManager) {
		JiraComponentCache.getApplicationProperties2(); 
		this.licenseStorageManager = licenseStorageManager;
	}

	/**
	 * GET and POST are served the same way; doService declares no exceptions, so failures show up
	 * only as XML error replies or in the log.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
	{
		doService(req, res);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
	{
		doService(req, res);
	}

	/**
	 * Serializes the DOM as indented XML with a two-space indent; if the transformer cannot be
	 * made or fails, the stack trace is printed and an empty string is returned.
	 */
	private String buildXML(Document doc){
		String returnValue = "";
		Source source = new DOMSource(doc);
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = tf.newTransformer();

			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter stringWriter = new StringWriter();
			transformer.transform(source, new StreamResult(stringWriter));

			returnValue = stringWriter.toString();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return returnValue;	
	}

	/**
	 * Writes a reply with a single element and sets the status. For example, sendResponse with
	 * error, nouser, User not logged and 403 sends a root element holding an error element with
	 * type nouser and that text, under status 403. Callers return right after it, since the body
	 * has then been written.
	 */
	private void sendResponse(String nodeName, String errorType, String message, int status, HttpServletResponse response){
		DocumentBuilderFactory docBuilderFactory = 	DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		Document doc = null;
		Element rootElem = null;
		Element childElem = null;
		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
			if(docBuilder != null){
				doc = docBuilder.newDocument();
			}
			if(doc != null){
				rootElem = doc.createElement("root");
			}
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}

		childElem = doc.createElement(nodeName);
		childElem.setAttribute("type", errorType);
		childElem.setTextContent(message);
		rootElem.appendChild(childElem);
		doc.appendChild(rootElem);

		// If serialization fails, buildXML yields an empty string, which is still written with the
		// given status.
		String xml = buildXML(doc);
		PrintWriter writer;
		try {
			response.setContentType("text/xml; charset=\"utf-8\"");
			writer = response.getWriter();
			response.setStatus(status);
			log.debug("send xml data: " + xml);
			writer.write(xml);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Checks run in a fixed order and the first failure ends the request: login (403 nouser),
	 * license (403 nolicense), blank value (400 wrongvalue), then blank or unknown type (400
	 * wrongtype). The success document is built in advance but written only at the end, after
	 * every option has been created.
	 */
	public void doService(HttpServletRequest request, HttpServletResponse response)
	{

		DocumentBuilderFactory docBuilderFactory = 	DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		Document doc = null;
		Element rootElem = null;
		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
			if(docBuilder != null){
				doc = docBuilder.newDocument();
			}
			if(doc != null){
				rootElem = doc.createElement("root");
			}
		} catch (ParserConfigurationException e1) {
			log.error("Error generation xml doc: ", e1);
		}

		Map<CustomField, List<String>> customFieldMap = new HashMap<CustomField, List<String>>();
		Map<String, String[]> attributeMap = new HashMap<String, String[]>();
		// Only the first value of each parameter is used; a parameter present with no values
		// counts as blank.
		Map<String, String[]> requestMap = request.getParameterMap();

		//validate user
		User user = null;
		user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		if (user == null) {
			log.error("User not logged!");
			sendResponse("error", "nouser", "User not logged", HttpServletResponse.SC_FORBIDDEN, response);
			return;

		}

		//validate license
		final List<String> errors = new ArrayList<String>();
		boolean validLicense = SynapseUtil.validateCustomFieldLicense(errors, licenseStorageManager);
		if(!validLicense){
			log.error("License invalid!");
			sendResponse("error", "nolicense", "Invalid license", HttpServletResponse.SC_FORBIDDEN, response);
			return;
		}
		final IssueManager issueManager = JiraComponentCache.getIssueManager2();

		String value = null;
		if(requestMap.get(VALUE_PARAM) != null && requestMap.get(VALUE_PARAM).length > 0){
			value = requestMap.get(VALUE_PARAM)[0];
		}
		if(StringUtils.isBlank(value)){
			log.error("value is empty");
			sendResponse("error", "wrongvalue", "Value is empty", HttpServletResponse.SC_BAD_REQUEST, response);
			return;
		}

		String type= null;
		if(requestMap.get(TYPE_PARAM) != null && requestMap.get(TYPE_PARAM).length > 0){
			type = requestMap.get(TYPE_PARAM)[0];
		}
		if(StringUtils.isBlank(type)){
			log.error("option type is empty");
			sendResponse("error", "wrongtype", "Option type is empty", HttpServletResponse.SC_BAD_REQUEST, response);
			return;
		}
		// Type matching ignores case, so TC or Ts are accepted as well.
		if(!type.equalsIgnoreCase(TYPE_REQUIREMENT) && !type.equalsIgnoreCase(TYPE_TEST_CASE) && !type.equalsIgnoreCase(TYPE_TEST_SUITE)){
			log.error("option type is wrong");
			sendResponse("error", "wrongtype", "Option type is wrong. Allowed types: req, tc, ts", HttpServletResponse.SC_BAD_REQUEST, response);
			return;
		}
		// For tc and req, value is an issue key, and the issue's own type decides which field gets
		// the option, not the type parameter: a requirement issue fills the requirement field, and
		// a test case or subtest fills the test case field.
		if(type.equalsIgnoreCase(TYPE_TEST_CASE) || type.equalsIgnoreCase(TYPE_REQUIREMENT)){
			//add options for Requirement
			MutableIssue issue = JiraComponentCache.getIssueManager2().getIssueObject(value);
			if(issue == null){
				log.error("Issue " + value + " does not exist");
				sendResponse("error", "noissue", "Issue does not exist", HttpServletResponse.SC_NOT_FOUND, response);
				return;
			}
			// Edit permission is checked on the issue's project, which is also the project the
			// options are created in.
			if(user != null && !JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue.getProjectObject(), user)) {
				log.error("No permission!");
				sendResponse("error", "noperm", "No permission", HttpServletResponse.SC_FORBIDDEN, response);
				return;
			}

			Project project = issue.getProjectObject();
			CustomField cf = null;
			if(SynapseUtil.isRequirement(issue.getIssueTypeObject().getId())){
				cf = SynapseUtil.getRequirementField();
				if(cf == null){
					sendResponse("error", "nofield", "Requirement custom field not found", HttpServletResponse.SC_NOT_FOUND, response);
					return;
				}
			}else if(SynapseUtil.isTestCase(issue.getIssueTypeObject().getId()) 
					|| SynapseUtil.isSubtest(issue.getIssueTypeObject().getId())){
				cf = SynapseUtil.getTestCaseField();
				if(cf == null){
					sendResponse("error", "nofield", "Test Case custom field not found", HttpServletResponse.SC_NOT_FOUND, response);
					return;
				}
			}else{
				sendResponse("error", "wrongissuetype", "Issue type must be one of Test Case, Subtest, Requirement", HttpServletResponse.SC_BAD_REQUEST, response);
				return;
			}
			// One option is created per issue type the manager returns, all in the issue's
			// project.
			IssueTypeManager issueTypeManager = JiraComponentCache.getIssueTypeManager();
			Collection<IssueType> issueTypes = issueTypeManager.getIssueTypes();
			if (issueTypes != null && !issueTypes.isEmpty()) {
				for(IssueType issueType : issueTypes) {
					SynapseUtil.createOption(cf, project, issueType, value);
				}
			}
		}else{
			//add options for Test Suite
			final TestSuiteService tss = ServiceFactory.getInstance().getTestSuiteService();
			// For ts, value identifies the test suite, and each container map returned for it has
			// a type entry and, for Category and Project, an identifier entry.
			List<Map<String, String>> testSuiteContainers = tss.getContainerByTestSuite(value);
			final ProjectManager projectManager = JiraComponentCache.getProjectManager2();

			// The field check comes before the existence check, so a missing test suite field is
			// reported as nofield even when the suite is also unknown.
			CustomField testSuiteField = SynapseUtil.getTestSuiteField();
			if(testSuiteField == null){
				sendResponse("error", "nofield", "Test Suite custom field not found", HttpServletResponse.SC_NOT_FOUND, response);
				return;
			}
			if(testSuiteContainers == null || testSuiteContainers.isEmpty()){
				log.error("Test Suite " + value + " does not exist");
				sendResponse("error", "nots", "Test Suite does not exist", HttpServletResponse.SC_NOT_FOUND, response);
				return;
			}else{
				// Containers are handled one by one: a Category identifier is resolved as a
				// category name ignoring case, and a Project identifier as a project key. A blank
				// or unmatched identifier, or an unknown type, is skipped silently. Containers
				// covering the same project lead to createOption being called again for it.
				for(Map<String, String> container:testSuiteContainers){
					if(container.containsKey("type")){
						if("Global".equalsIgnoreCase(container.get("type"))){
							log.debug("Got GLOBAL container");
							generateTestSuiteOptionGlobal(value,response);
						}else if("Category".equalsIgnoreCase(container.get("type"))){
							log.debug("Got CATEGORY container");
							String projectCategoryStr = container.get("identifier");
							log.debug("Project category: " + projectCategoryStr);
							if(StringUtils.isNotBlank(projectCategoryStr)){
								final ProjectCategory projectCategoryObjectByNameIgnoreCase = projectManager.getProjectCategoryObjectByNameIgnoreCase(projectCategoryStr);
								if(projectCategoryObjectByNameIgnoreCase != null){
									generateTestSuiteOptionCategory(value,projectCategoryObjectByNameIgnoreCase,response);
								}
							}
						}else if("Project".equalsIgnoreCase(container.get("type"))){
							log.debug("Got CATEGORY container");
							String projectStr = container.get("identifier");
							log.debug("Project: " + projectStr);
							if(StringUtils.isNotBlank(projectStr)){
								final Project project = projectManager.getProjectObjByKey(projectStr);
								if(project != null){
									generateTestSuiteOptionProject(value,project,response);
								}
							}
						}
					}
				}
			}

		}
		// rootElem is null only if the document builder could not be created, and then no success
		// body is written.
		if(rootElem != null){
			Element successElem = doc.createElement("success");
			rootElem.appendChild(successElem);
			doc.appendChild(rootElem);
			try {
				PrintWriter writer;
				response.setContentType("text/xml; charset=\"utf-8\"");
				writer = response.getWriter();
				response.setStatus(HttpServletResponse.SC_OK);
				String xml = buildXML(doc);
				log.debug("send response: " + xml);
				writer.write(xml);
			} catch (IOException e) {
				log.error("Error sending success response: ", e);
			}
		}


	}

	/**
	 * Covers every project the manager returns, each going through the per-project permission
	 * check.
	 */
	private void generateTestSuiteOptionGlobal(String value, HttpServletResponse response){
		log.debug("Generate options global");
		final ProjectManager projectManager = JiraComponentCache.getProjectManager2();
		final List<Project> projectObjects = projectManager.getProjectObjects();
		if(projectObjects != null && !projectObjects.isEmpty()){
			for(Project project : projectObjects){
				generateTestSuiteOptionProject(value, project, response);
			}
		}
	}

	/**
	 * Covers the projects that belong to the given category, looked up by its id.
	 */
	private void generateTestSuiteOptionCategory(String value, ProjectCategory projectCategory, HttpServletResponse response){
		log.debug("Generate options category");
		final ProjectManager projectManager = JiraComponentCache.getProjectManager2();
		final Collection<Project> projects = projectManager.getProjectObjectsFromProjectCategory(projectCategory.getId());
		if(projects != null && !projects.isEmpty()){
			for(Project project : projects){
				generateTestSuiteOptionProject(value, project, response);
			}
		}
	}

	/**
	 * Projects where the current user lacks EDIT_ISSUE, or where no one is logged in, are skipped
	 * with only a debug log, so the request can still end in success with no options created.
	 * Otherwise one option per issue type is added to the test suite field, which is looked up
	 * again here and skipped if absent.
	 */
	private void generateTestSuiteOptionProject(String value, Project project, HttpServletResponse response){
		log.debug("Generate options project");
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		if(user == null || !JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, project, user)) {
			log.debug("No permission for project " + project.getKey());
			return;
		}
		CustomField testSuiteField = SynapseUtil.getTestSuiteField();
		if(testSuiteField != null) {
			IssueTypeManager issueTypeManager = JiraComponentCache.getIssueTypeManager();
			final Collection<IssueType> issueTypes = issueTypeManager.getIssueTypes();
			if (issueTypes != null && !issueTypes.isEmpty()) {
				for(IssueType issueType : issueTypes) {
					SynapseUtil.createOption(testSuiteField, project, issueType, value);
				}
			}
		}
	}

}
