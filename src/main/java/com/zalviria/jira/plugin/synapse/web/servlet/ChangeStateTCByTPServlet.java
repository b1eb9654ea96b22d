/*
 * Updates the test case state field for test cases listed on a test plan and reports the outcome
 * as XML. Each request parameter name is tried as an issue key, and the first value of that
 * parameter is the requested state. doService validates the plan key, issue type, edit permission
 * and license, answering failures through sendResponse. It then maps request keys to test cases,
 * or to their subtests when the subtests option is on, and updates every plan test case present in
 * that map. Successes and per-issue errors are collected in two maps, turned into DOM elements and
 * serialized by buildXML.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.security.Permissions;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChangeStateTCByTPServlet extends HttpServlet {
    
    private static final Log log = JiraComponentCache.getLogger(ChangeStateTCByTPServlet.class);
    /**
     * Read once when the servlet is created; its subtests option decides how request keys are
     * mapped.
     */
    private ApplicationProperties applicationProperties = JiraComponentCache.getApplicationProperties2();
    private static final String testPlanKeyParam = "testPlanKey";
    
    private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
    
    public ChangeStateTCByTPServlet(ThirdPartyPluginLicenseStorageManager licenseStorageManager) {
        this.licenseStorageManager = licenseStorageManager;
    }
    
    /**
     * GET and POST share doService. Neither declares IOException, so write failures are caught and
     * printed inside.
     */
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
     * Serializes the DOM as XML with a two-space indent. A transformer failure is printed and
     * yields an empty string, which is then sent as the body.
     */
    private String buildXML(Document doc) {
        String xmlOuput = ""; 
        
        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(domSource, result);
            xmlOuput = writer.toString();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return xmlOuput;
    }
    
    /**
     * Writes a reply holding one element, <root><elementName
     * type="typeAttr">message</elementName></root>, with the given HTTP status. Every early
     * failure in doService goes through here, so those replies carry exactly one error element.
     */
    private void sendResponse(String elementName, String typeAttr, String message, int status, HttpServletResponse response) {
	    DocumentBuilderFactory factory = 
	            DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = null;
	    Document doc = null;
	    Element root = null;
	    Element el = null;
	    try {
	        builder = factory.newDocumentBuilder();
	        if (builder != null) {
	            doc = builder.newDocument();
	        }
	        if (doc != null) {
	            root = doc.createElement("root");
	        }
	    } catch (ParserConfigurationException e) {
	        e.printStackTrace();
	    } 
    	Element errElement = doc.createElement(elementName);
    	errElement.setAttribute("type", typeAttr); 
    	errElement.setTextContent(message);
        root.appendChild(errElement);
        doc.appendChild(root);

        String xmlOutput = buildXML(doc);

        PrintWriter out;
        try {
            response.setContentType("text/xml; charset=\"utf-8\"");
            out = response.getWriter();
            response.setStatus(status);
            log.debug("send xml data: " + xmlOutput);
            out.write(xmlOutput);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The document and root built here are used only for the final reply; sendResponse builds its
     * own document for early failures.
     */
    public void doService(HttpServletRequest request, HttpServletResponse response) {
        DocumentBuilderFactory factory = 
                DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        Document doc = null;
        Element root = null;
        Element el = null;
        try {
            builder = factory.newDocumentBuilder();
            if (builder != null) {
                doc = builder.newDocument();
            }
            if (doc != null) {
                root = doc.createElement("root");
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        
        Map<String, String> errors = new HashMap<String, String>();
        Map<String, String> states = new HashMap<String, String>();
        
        // Every parameter name is later treated as a possible issue key, and names that resolve to
        // no issue are skipped.
        Map<String, String[]> params = request.getParameterMap();
        
        User loggedInUsr = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
        IssueManager im = JiraComponentCache.getIssueManager2();
        String[] testPlanKeyValues = params.get(testPlanKeyParam);
        // The plan key is the first value of testPlanKey, upper-cased, and null when the parameter
        // is absent or has no values.
        String testPlanKey = testPlanKeyValues == null || testPlanKeyValues.length == 0 ? null
                : StringUtils.upperCase(testPlanKeyValues[0]);
        
        
        // The checks run in a fixed order, each ending the request with its own error type:
        // wrongtp 400, notp 404, notptype 404, noperm 403 for missing edit permission on the
        // plan's project, and licenseinvalid 403 with an empty message.
        if (StringUtils.isBlank(testPlanKey)) {
        	log.error("Test Plan key is empty");
        	sendResponse("error", "wrongtp", "Test Plan key is empty", 400, response);
        	return;
        }
        
        MutableIssue testPlanIssue = JiraComponentCache.getIssueManager2().getIssueObject(testPlanKey);
        if (testPlanIssue == null ) {
        	log.error("Issue " + testPlanKey + "does not exist");
        	sendResponse("error", "notp", "Test Plan does not exist", 404, response);
        	return;
        }
        if (!SynapseUtil.isTestRun(testPlanIssue.getIssueTypeObject().getId())) {
        	log.error("Issue " + testPlanKey + "is not test plan");
        	sendResponse("error", "notptype", "The issue is not Test Plan", 404, response);
        	return;
        }
        if (!JiraComponentCache.getPermissionManager2()
                .hasPermission(Permissions.EDIT_ISSUE, testPlanIssue.getProjectObject(), loggedInUsr))  {
            log.error("No permission!");
            sendResponse("error", "noperm", "No permission", 403, response);
            return;
        }
        
        if (!SynapseUtil.validateCustomFieldLicense(new ArrayList(), licenseStorageManager)) {
            log.error("License invalid!");
            sendResponse("error", "licenseinvalid", "", 403, response);
            return;
        }
        
        // Only the exact value "on" selects subtest mode; any other value, or a missing property,
        // keeps plain mode.
        String configOption = applicationProperties.getString("com.zalviria.jira.plugin.synapse.testplan.use.subtests.instead.testcases");
        log.debug("Get property com.zalviria.jira.plugin.synapse.testplan.use.subtests.instead.testcases : " + configOption);
        
        Map<String, String[]> tcState = new HashMap<String, String[]>();	//issue key -> requested state values
        String[] ks = params.keySet().toArray(new String[0]); 
        TestCaseSearcher tsSearcher = new TestCaseSearcher();
        log.debug("parameters: " + params.toString());
        for (String issueKey : ks) {
        	Issue tc = im.getIssueObject(StringUtils.upperCase(issueKey));
        	if (tc != null) {
        		// In subtest mode each request key must name a test case, and its requested values
        		// are copied to every subtest from getSubtests2, so the map is keyed by subtest
        		// keys. Any other issue type aborts the whole request with notctype 404 before
        		// anything is updated, while a search failure is only logged and that test case
        		// adds nothing.
        		if ("on".equals(configOption)) {
        			if (SynapseUtil.isTestCase(tc.getIssueTypeObject().getId())) {
        				try {
        					List<Issue> subtests = tsSearcher.getSubtests2(tc, loggedInUsr);
        					if (subtests != null && !subtests.isEmpty()) {
        						for (Issue sub : subtests) {
        							log.debug("putting tcstate for subtest " + sub.getKey());
        							String[]  tcilist = params.get(issueKey);
        							tcState.put(sub.getKey(), tcilist);
        						}
        					}
        				} catch (SearchException e) {
        					log.error("error getting subtests for tc " + tc.getKey() + e.getMessage(), e);
        				}
        			} else {
        				log.error("Issue " + issueKey + "is not test case");
        	        	sendResponse("error", "notctype", "The issue is not Test Case", 404, response);
        	        	return;
        			}
        		} else {
        			// In plain mode the entry is keyed by the issue's own key, so a parameter
        			// named abc-1 is stored as ABC-1 and can match the plan's list.
        			tcState.put(tc.getKey(), params.get(issueKey)); //tcState -> map of keys with tc states
        		} //if subtests used instead of test cases
        	}
        }
        log.debug("parameters: " + tcState);
        
        // Only test cases that are both on the plan's test case field and named in the request are
        // updated; requested keys missing from the plan are ignored without an error.
        Collection<String> testCases = SynapseUtil.getStringCollectionFromCustomField(testPlanIssue, SynapseUtil.getTestCaseField());
        if (testCases != null && !testCases.isEmpty()) {
            CustomField testCaseState = SynapseUtil.getTestCaseStateField();
            for (String ts : testCases) {
            	if (tcState.containsKey(ts)) {
            		MutableIssue testCase = JiraComponentCache.getIssueManager2().getIssueObject(ts);
            		if (testCase != null) {
            			// Only the first value of a parameter is used. It is translated by
            			// getTestCaseStateFromURL, and a null translation records Wrong state for
            			// that test case.
            			String state = tcState.get(ts)[0];		//requested state
            			String value = ChangeSynapseTestCaseFactory.getTestCaseStateFromURL(state); 
            			if( value != null) {
	            			// A successful update is recorded in states with the translated value;
	            			// a false return records Unable to update issue.
	            			if (SynapseUtil.updateIssue(testCase, testCaseState, value, loggedInUsr))   //update tc with changed state
	            			{
	            			
		            			states.put(testCase.getKey(), value);
		            			// Without subtests, the state is also stored in the test case's
		            			// property set under the plan key, so one test case keeps a
		            			// separate state per test plan.
		            			if (!SynapseUtil.isUseSubtests()) {
			            			PropertySet testCaseToTestPlanPS = SynapseUtil.getPropertySetForId(testCase.getId(), "com.zalviria.testcase2testplan");
			            			testCaseToTestPlanPS.setString(testPlanIssue.getKey(), value);
		            			}
	            			}	else {
	            				errors.put(testCase.getKey(), "Unable to update issue");
	            			}
            			} else {
            				errors.put(testCase.getKey(), "Wrong state");
            			}
            		}
            	}
            }
        }
        // Nothing is written if the DOM could not be built. Errors are reported only alongside at
        // least one success; when nothing was updated, the per-issue errors are dropped and a
        // single noupd 404 is sent instead.
        if (root != null) {
        	Iterator iter = states.entrySet().iterator();
        	Iterator iter2 = errors.entrySet().iterator();
        	if (states.size() > 0) {
	        	while (iter.hasNext()) {
	        		// A success element carries the issue key in its type attribute and the stored
	        		// state value as text; error elements use the same layout with the message.
	        		Map.Entry<String, String> state = (Map.Entry<String, String>) iter.next();
		        	Element stateEl = doc.createElement("success");
		        	stateEl.setAttribute("type", state.getKey());
		        	stateEl.setTextContent(state.getValue());
		        	root.appendChild(stateEl);
	        	}
	        	if (errors.size() > 0) {
	        		while (iter2.hasNext()) {
		        		Map.Entry<String, String> error = (Map.Entry<String, String>) iter2.next();
		        		Element errElement = doc.createElement("error");
		        		errElement.setAttribute("type", error.getKey());
		        		errElement.setTextContent(error.getValue());
			        	root.appendChild(errElement);
		        	}        	
		        }
		        doc.appendChild(root);
	        	
	        	PrintWriter out;
				try {
					response.setContentType("text/xml; charset=\"utf-8\"");
					out = response.getWriter();
					// The status is 200 even when error elements are included next to the
					// successes.
					response.setStatus(HttpServletResponse.SC_OK);
					String resp = buildXML(doc);
					log.debug("send response: " + resp);
					out.write(resp);
				} catch (IOException e) {
					e.printStackTrace();
				}
        	} else {
        		log.error("No test cases updated");
        		sendResponse("error", "noupd", "No test cases were updated", 404, response);
        	}
        }
    }
}
