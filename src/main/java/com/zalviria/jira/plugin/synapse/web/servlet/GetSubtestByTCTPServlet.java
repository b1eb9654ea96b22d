/*
 * Looks up, for a given test plan and test case, an existing subtest of that test case that the
 * plan already refers to, and answers GET or POST with a small XML document. doService checks the
 * license, both keys, their issue types and the caller's browse permission, and stops at the first
 * failure by sending an error element through sendResponse. It then compares the test case's
 * subtests with the plan's entries. While the plan is open those entries come from a custom field,
 * and once it has the closed status they come from a stored property set. A match is returned as a
 * success element whose type attribute carries the subtest key, and both reply paths serialise
 * through buildXML.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.opensymphony.module.propertyset.PropertySet;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetSubtestByTCTPServlet extends HttpServlet {
    
    private static final Logger.Log logger = JiraComponentCache.getLogger(GetSubtestByTCTPServlet.class);
    
    private ApplicationProperties applicationProperties;
    
    private static final String TEST_PLAN_KEY_PARAM = "testPlanKey";
    
    private static final String TEST_CASE_KEY_PARAM = "testCaseKey";
    
    /**
     * Supplied through the constructor and used only for the license check at the start of each
     * request.
     */
    private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
    
    public GetSubtestByTCTPServlet(final ThirdPartyPluginLicenseStorageManager licenseStorageManager) {
        this.licenseStorageManager = licenseStorageManager;
    }
    
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) {
        doService(request, response);
    }
    
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) {
        doService(request, response);
    }
    
    /**
     * Serialises the DOM into an indented XML string. On a transformer error the stack trace is
     * printed and the empty starting value is returned, so callers write an empty body in that
     * case.
     */
    private String buildXML(final Document document) {
        String xml = "";
        DOMSource domSource = new DOMSource(document);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This implementation-specific output key sets the indent width to two spaces, since
            // INDENT alone does not fix a width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(domSource, result);
            xml = writer.toString();
        } catch (TransformerConfigurationException e1) {
            e1.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return xml;
    }
    
    /**
     * Builds and writes a one-element document of the form root containing an element named by
     * type, with attribute type set to subType and message as its text, under the given HTTP
     * status. For example, ("error", "notp", "Test Plan does not exist", 404) gives an error
     * element with type notp and that text.
     */
    private void sendResponse(final String type, final String subType, final String message, final int status, final HttpServletResponse response) {
        Document document = null;
        Element rootEl = null;
        Element resultEl = null;
        DocumentBuilderFactory docBuilderFact = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            docBuilder = docBuilderFact.newDocumentBuilder();
            if (docBuilder != null) {
                document = docBuilder.newDocument();
            }
            if (document != null) {
                rootEl = document.createElement("root");
            }
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        }
        resultEl = document.createElement(type);
        resultEl.setAttribute("type", subType);
        resultEl.setTextContent(message);
        rootEl.appendChild(resultEl);
        document.appendChild(rootEl);
        String xml = buildXML(document);
        PrintWriter writer;
        try {
            // The content type with its charset is set before getWriter is called, so the writer
            // picks up UTF-8.
            response.setContentType("text/xml; charset=\"utf-8\"");
            writer = response.getWriter();
            response.setStatus(status);
            logger.debug("send xml data: " + xml);
            writer.write(xml);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Checks run in a fixed order, and each failure returns right after its error reply: license,
     * plan key, plan existence, plan type, case key, case existence, case type, then permission.
     * The subtest search runs only when all of them pass.
     */
    public void doService(final HttpServletRequest request, final HttpServletResponse response) {
        PrintWriter responseWriter;
        // This document is used only for the success reply, because every error path builds its
        // own through sendResponse.
        Document document = null;
        Element rootEl = null;
        Element successEl = null;
        DocumentBuilderFactory docBuilderFact = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        Issue existedSubtest = null;
        Collection<String> tcsFromTp;
        PropertySet ps;
        try {
            docBuilder = docBuilderFact.newDocumentBuilder();
            if (docBuilder != null) {
                document = docBuilder.newDocument();
            }
            if (document != null) {
                rootEl = document.createElement("root");
            }
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        }
        // The license is checked before any parameter is read, so an unlicensed call gets 403
        // whatever it sends.
        if (!SynapseUtil.validateCustomFieldLicense(new ArrayList<CustomField>(), licenseStorageManager)) {
            logger.error("License invalid!");
            sendResponse("error", "nolicense", "Invalid license", HttpServletResponse.SC_FORBIDDEN, response);
            return;
        }
        final Map<String, String[]> paramMap = request.getParameterMap();
        User currentUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
        // Only the first value of each parameter is used.
        String testPlanKey = paramMap.get(TEST_PLAN_KEY_PARAM)[0];
        String testCaseKey = paramMap.get(TEST_CASE_KEY_PARAM)[0];
        if (StringUtils.isBlank(testPlanKey)) {
            logger.error("Test Plan key is empty");
            sendResponse("error", "wrongtp", "Test Plan key is empty", HttpServletResponse.SC_BAD_REQUEST, response);
            return;
        }
        MutableIssue testPlanIssue = JiraComponentCache.getIssueManager2().getIssueObject(testPlanKey);
        if (testPlanIssue == null) {
            logger.error("Issue " + testPlanKey + " does not exist");
            sendResponse("error", "notp", "Test Plan does not exist", HttpServletResponse.SC_NOT_FOUND, response);
            return;
        }
        // isTestRun is the test that identifies a test plan here, and a wrong type is answered
        // with 404 rather than 400.
        if (!SynapseUtil.isTestRun(testPlanIssue.getIssueTypeObject().getId())) {
            logger.error("Issue " + testPlanKey + " is not test plan");
            sendResponse("error", "notptype", "The issue is not Test Plan", HttpServletResponse.SC_NOT_FOUND, response);
            return;
        }
        if (StringUtils.isBlank(testCaseKey)) {
            logger.error("Test Case key is empty");
            sendResponse("error", "wrongtp", "Test Case key is empty", HttpServletResponse.SC_BAD_REQUEST, response);
            return;
        }
        MutableIssue testCaseIssue = JiraComponentCache.getIssueManager2().getIssueObject(testCaseKey);
        if (testCaseIssue == null) {
            logger.error("Issue " + testCaseKey + " does not exist");
            sendResponse("error", "notp", "Test Case does not exist", HttpServletResponse.SC_NOT_FOUND, response);
            return;
        }
        if (!SynapseUtil.isTestCase(testCaseIssue.getIssueTypeObject().getId())) {
            logger.error("Issue " + testCaseKey + " is not test case");
            sendResponse("error", "notptype", "The issue is not Test Case", HttpServletResponse.SC_NOT_FOUND, response);
            return;
        }
        // Browse permission on the test case's project is checked only when a user is logged in.
        // The subtest search below runs as that same user, who may be null.
        if (currentUser != null) {
            PermissionManager permissionManager = JiraComponentCache.getPermissionManager2();
            if (!permissionManager.hasPermission(Permissions.BROWSE, testCaseIssue.getProjectObject(), currentUser)) {
                logger.error("No permission!");
                sendResponse("error", "noperm", "No permission", HttpServletResponse.SC_FORBIDDEN, response);
                return;
            }
        }
        TestCaseSearcher searcher = new TestCaseSearcher();
        // The plan's status name decides where its test case list is read. While it differs from
        // the configured closed status, the list comes from the test case custom field. Otherwise
        // it comes from the plan's property set.
        if (!testPlanIssue.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus())) {
            tcsFromTp = SynapseUtil.getStringCollectionFromCustomField(testPlanIssue, SynapseUtil.getTestCaseField());
            logger.debug("Tcs from tp: " + tcsFromTp);
            List<Issue> existedSubtests = null;
            try {
                existedSubtests = searcher.getSubtests2(testCaseIssue, currentUser);
            } catch (SearchException e) {
                logger.error("Searching error!");
                sendResponse("error", "nosearch", "Error searching subtests", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
                return;
            }
            // Nested scan: each subtest, in search order, is compared case-insensitively with
            // every plan entry, and the first hit ends both loops. With subtests [S1, S2] and plan
            // entries [s2, S1], the result is S1, because S1 is examined first.
            for (Issue issue : existedSubtests) {
                for (String testCase : tcsFromTp) {
                    if (testCase.equalsIgnoreCase(issue.getKey())) {
                        existedSubtest = issue;
                    }
                    if (existedSubtest != null) {
                        break;
                    }
                }
                if (existedSubtest != null) {
                    break;
                }
            }
        } else {
            // Each property key names one stored entry, and its text value is a JSON object whose
            // key field holds a subtest key. For example, {"key":"PRJ-12"} matches subtest PRJ-12.
            ps = SynapseUtil.getPropertySetForId(testPlanIssue.getId(), "com.zalviria.synapse.testrundata");
            tcsFromTp = ps.getKeys();
            List<Issue> existedSubtests = null;
            try {
                existedSubtests = searcher.getSubtests2(testCaseIssue, currentUser);
            } catch (SearchException e) {
                logger.error("Searching error!");
                sendResponse("error", "nosearch", "Error searching subtests", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
                return;
            }
            // With no keys nothing is scanned and existedSubtest stays null, which leads to the
            // 404 nofound reply.
            if (tcsFromTp != null && !tcsFromTp.isEmpty()) {
                for (Issue issue : existedSubtests) {
                    for (String testCase : tcsFromTp) {
                        String json = ps.getText(testCase);
                        if (StringUtils.isNotBlank(json)) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                if (jsonObject.has("key")) {
                                    String key = jsonObject.getString("key");
                                    if (key.equalsIgnoreCase(issue.getKey())) {
                                        existedSubtest = issue;
                                    }
                                }
                            } catch (JSONException e) {
                                logger.error("JSON error occured at tc " + testCase, e);
                            }
                        }
                        if (existedSubtest != null) {
                            break;
                        }
                    }
                    if (existedSubtest != null) {
                        break;
                    }
                }
            }
        }
        if (rootEl != null) {
            if (existedSubtest != null) {
                successEl = document.createElement("success");
                // The subtest key travels in the type attribute and the text is left empty, the
                // same shape sendResponse uses for its errors.
                successEl.setAttribute("type", existedSubtest.getKey());
                String message = "";
                successEl.setTextContent(message);
                rootEl.appendChild(successEl);
                document.appendChild(rootEl);
                try {
                    response.setContentType("text/xml; charset=\"utf-8\"");
                    responseWriter = response.getWriter();
                    response.setStatus(HttpServletResponse.SC_OK);
                    String xml = buildXML(document);
                    logger.debug("send response: " + xml);
                    responseWriter.write(xml);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                logger.error("No subtests found");
                // Reached when neither source holds a key matching any subtest of the test case.
                sendResponse("error", "nofound", "Subtests not found", HttpServletResponse.SC_NOT_FOUND, response);
                return;
            }
        }
    }
    
}
