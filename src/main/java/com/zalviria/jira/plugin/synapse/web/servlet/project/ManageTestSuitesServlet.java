/*
 * Handles GET and POST requests that create, rename or delete a named test suite for one project,
 * and answers with a small XML document. doService reads and cleans the request parameters. It
 * then runs its checks in a fixed order: inputs, project lookup, licence, login, project-admin
 * permission. It stops at the first failure through sendResponse, which wraps a type code and
 * message in a root element holding an error element. On success it makes the testSuiteService
 * call and returns a root element holding a success element with the suite's resulting name.
 * isExistTestSuite backs the duplicate and not-found checks, and buildXML turns every reply
 * document into indented text.
 */
package com.zalviria.jira.plugin.synapse.web.servlet.project;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.GenericValue;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ManageTestSuitesServlet extends HttpServlet
{
	private final static Logger.Log log = JiraComponentCache.getLogger(ManageTestSuitesServlet.class);
		
	private ApplicationProperties applicationProperties;
	
	private static final String testSuiteNameParam = "testSuiteName";
	private static final String newTestSuiteNameParam = "newTestSuiteName";
	private static final String actionParam = "action";
	private static final String createAction = "create";
	private static final String updateAction = "update";
	private static final String deleteAction = "delete";
	private static final String projectKeyParam = "projectKey";
	
	private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;

    /**
     * Both services are resolved once when the class loads and are shared by every instance of the
     * servlet, so every request uses the same service objects.
     */
    private static TestSuiteService testSuiteService = JiraComponentCache.getTestSuiteService2();
    private static ProjectManager projectManager = JiraComponentCache.getProjectManager2();

    
	/**
	 * Keeps the licence storage manager that doService later hands to
	 * SynapseUtil.validateCustomFieldLicense.
	 */
	public ManageTestSuitesServlet(ThirdPartyPluginLicenseStorageManager licenseStorageManager)
	{
		JiraComponentCache.getApplicationProperties2();
		this.licenseStorageManager = licenseStorageManager;
	}
	
	/**
	 * GET and POST are handled the same way, so the parameters may come from the query string or
	 * from a form body.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
    {
		doService(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) 
    {
    	doService(req, resp);
    }
    
    /**
     * Serialises the DOM to text with the XML method, indentation on and a two-space indent
     * amount, the last set through the Apache-specific output key. If the transformer cannot be
     * created or fails, the stack trace is printed and an empty string is returned, so the caller
     * then writes an empty body.
     */
    private String buildXML(Document resultXML)
    {
		String xmlResult = "";
        DOMSource source = new DOMSource(resultXML);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        try 
        {
        	Transformer transformer = transformerFactory.newTransformer();
        	
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            StringWriter writer = new StringWriter();

            transformer.transform(source, new StreamResult(writer));
            xmlResult = writer.toString();
        } 
        catch(TransformerConfigurationException e) 
        {
            e.printStackTrace();
        } 
        catch(TransformerException e) 
        {
            e.printStackTrace();
        }
        
    	return xmlResult;
    }
    
    /**
     * Builds a fresh document with a root element wrapping one child named rootName, typed
     * rootType and holding data, then writes it with the given status. Every error reply goes
     * through here: for example, ("error", "noproject", "Project does not exist", 404) gives an
     * error element with type noproject and that text, sent with status 404.
     */
    private void sendResponse(String rootName, String rootType, String data, int statusCode, HttpServletResponse resp)
    {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		Document doc = null;
		Element xmlRoot = null;
		Element xmlRootE = null;
		try {
			docBuilder = docFactory.newDocumentBuilder();
			if (docBuilder != null)
				doc = docBuilder.newDocument();
			if (doc != null)
				xmlRoot = doc.createElement("root");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		xmlRootE = getXMLElement(doc, rootName, rootType, data);
		xmlRoot.appendChild(xmlRootE);
		doc.appendChild(xmlRoot);
		String xmlResults = "";
		xmlResults = buildXML(doc);
		
		try {
			// The content type, with its charset, is set before getWriter is called, because the
			// servlet API fixes the writer's encoding at that point.
			resp.setContentType("text/xml; charset=\"utf-8\"");
			PrintWriter out = resp.getWriter();
			resp.setStatus(statusCode);
			log.debug("send xml data: " + xmlResults);
			out.write(xmlResults);
		} catch (IOException e) {
			e.printStackTrace();
		}    	
    }
    
    /**
     * Creates an element named elementName. The type attribute is added only when attrValue is not
     * blank, and text only when elementValue is not blank, so a null or whitespace value leaves
     * that part out.
     */
    private Element getXMLElement(Document doc, String elementName, String attrValue, String elementValue) 
    {
		Element el = doc.createElement(elementName);
		if (StringUtils.isNotBlank(attrValue))
			el.setAttribute("type", attrValue);
		if (StringUtils.isNotBlank(elementValue))
			el.setTextContent(elementValue);
    	return el;
    }
    
    /**
     * True only when the key is present and mapped to a non-null value. getParameterMap maps each
     * name to a String array, and callers read its first entry.
     */
    private boolean checkNotNullParam(Map params, String param) {
    	if (params.containsKey(param) && params.get(param) != null)
    		return true;
    	return false;
    }
    
	/**
	 * Runs the whole create, update or delete flow. The order of the checks matters because each
	 * failed check returns its own status and type code. The permission check comes after the
	 * project lookup because it needs the project object.
	 */
	public void doService(HttpServletRequest req, HttpServletResponse resp) 
    {
		// This document is used only for the success reply; error replies build their own through
		// sendResponse.
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		Document doc = null;
		Element xmlRoot = null;
		Element xmlRootE = null;
		try {
			docBuilder = docFactory.newDocumentBuilder();
			if (docBuilder != null)
				doc = docBuilder.newDocument();
			if (doc != null)
				xmlRoot = doc.createElement("root");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		Collection errors = new ArrayList();
		String testSuiteName = "";
		String newTestSuiteName = "";
		String action = "";
		String projectKey = "";

		Map params = req.getParameterMap();
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		
		// Only the first value of each parameter is used. Each one goes through
		// SynapseUtil.removeBadSymbols before any check sees it, with a second argument of 100 for
		// both names, 10 for the action and 30 for the project key.
		if (checkNotNullParam(params, testSuiteNameParam))
			testSuiteName = SynapseUtil.removeBadSymbols(((String[])params.get(testSuiteNameParam))[0], 100);
		
		if (checkNotNullParam(params, newTestSuiteNameParam))
			newTestSuiteName = SynapseUtil.removeBadSymbols(((String[])params.get(newTestSuiteNameParam))[0], 100);
		
		if (checkNotNullParam(params, "action"))
			action = SynapseUtil.removeBadSymbols(((String[])params.get("action"))[0], 10);

		if (checkNotNullParam(params, "projectKey"))
			projectKey = SynapseUtil.removeBadSymbols(((String[])params.get("projectKey"))[0], 30);
		
        // A missing parameter leaves the empty string, and blank also covers whitespace-only
        // input, so both "" and "   " are rejected with 400 and type wrongts.
        if (StringUtils.isBlank(testSuiteName)) {
        	log.error("Test Suite name is empty");
        	sendResponse("error", "wrongts", "Test Suite name is empty", 400, resp);
        	return;
		}
        
        if (StringUtils.isBlank(action)) {
        	log.error("Action is empty");
        	sendResponse("error", "wrongaction", "Action is empty", 400, resp);
        	return;
		}
        
        if (StringUtils.isBlank(projectKey)) {
        	log.error("Project key is empty");
        	sendResponse("error", "wrongproject", "Project key is empty", 400, resp);
        	return;
		}
                
        // The key is upper-cased before lookup, so "abc" and "ABC" find the same project.
        projectKey = projectKey.toUpperCase();
		final Project project = projectManager.getProjectObjByKey(projectKey);               
        
        if (project == null) {
        	log.error("Project does not exist");
        	sendResponse("error", "noproject", "Project does not exist", 404, resp);
        	return;
		}
        
        // validateCustomFieldLicense adds any licence problems to errors. The reply then carries
        // the collection's toString, such as "[message]", with status 403.
        SynapseUtil.validateCustomFieldLicense(errors, licenseStorageManager);
        if (errors.size() > 0) {
        	log.error("License error: " + errors);
        	sendResponse("error", "license", errors.toString(), 403, resp);
        	return;
		}
        
        // anonymous requests are denied; others need the project admin permission
        if (user == null) {
        	log.error("No permission!");
        	sendResponse("error", "noperm", "No permission", 403, resp);
        	return;
        }
        boolean allow = true;
        if (user != null)
        {
        	PermissionManager permissionManager = JiraComponentCache.getPermissionManager2();
        	// Requires the PROJECT_ADMIN permission on this particular project; a user without it
        	// gets 403 with type noperm.
        	allow = permissionManager.hasPermission(Permissions.PROJECT_ADMIN, (Project)project, user);
        	if (!allow) {
        		log.error("No permission!");
            	sendResponse("error", "noperm", "No permission", 403, resp);
            	return;
			}
        }

        // Action matching ignores case, so "Create" also selects creation. Example: with
        // testSuiteName "Smoke" and projectKey "abc", if "Smoke" is already visible to project ABC
        // the reply is 403 duplicate. Otherwise createTestSuite("Smoke", "Project", "ABC") runs
        // and the success element holds "Smoke".
        if (action.equalsIgnoreCase(createAction)) {
            if (this.isExistTestSuite(testSuiteName, project)) {
            	log.error("Test Suite already exists");
            	sendResponse("error", "duplicate", "Test Suite already exists", 403, resp);
            	return;
    		}
            log.debug("create TS with summary " + testSuiteName);
            this.testSuiteService.createTestSuite(testSuiteName, "Project", project.getKey());
        } else if (action.equalsIgnoreCase(updateAction)) {
        	// A rename needs the old name to exist, the new name to be non-blank and the new name
        	// not to exist yet. Each failure returns before updateTestSuite is called.
        	if (!this.isExistTestSuite(testSuiteName, project)) {
            	log.error("Test Suite does not exist");
            	sendResponse("error", "nots", "Test Suite does not exist", 404, resp);
            	return;
    		}
            if (StringUtils.isBlank(newTestSuiteName)) {
            	log.error("New Test Suite name is empty");
            	sendResponse("error", "wrongtsnew", "New Test Suite name is empty", 400, resp);
            	return;
    		}
            if (this.isExistTestSuite(newTestSuiteName, project)) {
            	log.error("Test Suite already exists");
            	sendResponse("error", "duplicate", "Test Suite already exists", 403, resp);
            	return;
    		}
            log.debug("update TS with summary " + testSuiteName + "by new value " + newTestSuiteName);
            this.testSuiteService.updateTestSuite(testSuiteName, newTestSuiteName, "Project", project.getKey(), user);
            // The success element reports the name the suite has now, so a rename from "A" to "B"
            // answers with "B".
            testSuiteName = newTestSuiteName;
        } else if (action.equalsIgnoreCase(deleteAction)) {
        	// Deletion is only attempted once the name has been found in one of the lists
        	// isExistTestSuite checks.
        	if (!this.isExistTestSuite(testSuiteName, project)) {
            	log.error("Test Suite does not exist");
            	sendResponse("error", "nots", "Test Suite does not exist", 404, resp);
            	return;
    		}
            log.debug("delete TS with summary " + testSuiteName);
            this.testSuiteService.deleteTestSuite(testSuiteName, "Project", project.getKey(), user, true);
        } else {
        	// Any other action value is refused with 400 wrongaction, and this is only reached
        	// after the licence and permission checks have passed.
        	log.error("Action is not supported");
        	sendResponse("error", "wrongaction", "Action is not supported. Supported actions: create, update, delete", 400, resp);
        	return;
		}

        // A null attribute value leaves the success element without a type attribute.
        xmlRootE = getXMLElement(doc, "success", null, testSuiteName);
		
        // xmlRoot is null only when the document builder could not be configured; in that case no
        // body is written.
        if (xmlRoot != null) {
        	xmlRoot.appendChild(xmlRootE);
        	doc.appendChild(xmlRoot);
        	try 
        	{		
            	resp.setContentType("text/xml; charset=\"utf-8\"");
        		PrintWriter out = resp.getWriter();
        		
            	resp.setStatus(200);
        		String resultXml = buildXML(doc);
        		log.debug("send response: " + resultXml);
        		out.write(resultXml);
            }
            catch (IOException e) {
            	// An I/O failure on the writer is only logged, and the suite change has already
            	// been made by this point.
            	log.error(e);
			}
        }
    }
	
	/**
	 * Looks for an exact, case-sensitive match in three lists: global suites, this project's
	 * suites and, when the project has a category, the suites of that category, found by its
	 * "name" field. A match in any list makes the result true. The break leaves only the current
	 * loop, so later lists are still fetched but cannot reset the result.
	 */
	private boolean isExistTestSuite(String testSuiteName, final Project project)
    {
    	boolean result = false;
    	for (String ts : (List<String>) testSuiteService.getTestSuitesByGlobal()) {
    		if (testSuiteName.equals(ts)) {
    			result = true;
    			break;
    		}
    	}
    	
    	for (String ts : (List<String>) testSuiteService.getTestSuitesByProject(project.getKey())) {
    		if (testSuiteName.equals(ts)) {
    			result = true;
    			break;
    		}
    	}
    	
        GenericValue category = project.getProjectCategory();
        if (category != null) {
            for (String ts : (Collection<String>) testSuiteService.getTestSuitesByCategory(category.get("name").toString())) {
        		if (testSuiteName.equals(ts)) {
        			result = true;
        			break;
        		}
        	}
        }
        
        return result;
    }
}
