/*
 * Handles a GET request that adds one or more test case issues to a test plan issue and answers
 * with an XML document. doService checks the login, the license, the anti-forgery token, the
 * request parameters, and the plan's existence, type and edit permission. It then calls
 * createSubTest for each comma-separated test case key, which creates a subtask under that test
 * case and registers an option for it on the plan's test case custom field. Per-key outcomes are
 * gathered as success or error elements under one root, and the plan's field is written once after
 * the loop. Early failures go out through sendResponse as a one-element error document, and
 * transitionTP moves a plan to a named workflow status.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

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
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Servlet to add test cases to a test plan.
 */
public class AddTestCaseToTestPlanServlet extends HttpServlet {
	private static final Log LOG = JiraComponentCache
			.getLogger(AddTestCaseToTestPlanServlet.class);
	/**
	 * Request parameter names. Only the first value of each is read, and the test case parameter
	 * may hold several keys joined by commas.
	 */
	private final static String TEST_PLAN_KEY_PARAM = "testPlanKey";
	private final static String TEST_CASE_KEY_PARAM = "testCaseKey";
	private static final String COMMA = ",";
	/**
	 * Injected once and handed to SynapseUtil's license check on every request.
	 */
	private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;

	public AddTestCaseToTestPlanServlet(
			ThirdPartyPluginLicenseStorageManager licenseStorageManager) {
		this.licenseStorageManager = licenseStorageManager;
	}

	/**
	 * Every request this servlet serves reaches doService through GET.
	 */
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) {
		doService(request, response);
	}

	/**
	 * Serializes the DOM with indentation on and the Xalan indent-amount property set to 2 spaces
	 * per level. If the transformer cannot be created or fails, the empty string is returned, so
	 * the caller writes an empty body with whatever status it chose.
	 */
	private String buildXML(Document document) {
		String xmlResult = "";
		DOMSource domSource = new DOMSource(document);
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter sw = new StringWriter();
			StreamResult sr = new StreamResult(sw);
			transformer.transform(domSource, sr);
			xmlResult = sw.toString();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return xmlResult;
	}

	/**
	 * Builds a fresh document holding only one child element under root. For example, ("error",
	 * "nouser", "User not logged", 403) produces <root><error type="nouser">User not
	 * logged</error></root>, sent with status 403.
	 */
	private void sendResponse(String tagName, String tagType, String tagContent,
			int httpResponseCode, HttpServletResponse response) {

		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = null;
		Document doc = null;
		Element rootElement = null;
		Element element = null;
		try

		{
			docBuilder = docFactory.newDocumentBuilder();
			if (docBuilder != null)
				doc = docBuilder.newDocument();
			if (doc != null) {
				rootElement = doc.createElement("root");
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();

		}
		element = getXMLElement(doc, tagName, tagType, tagContent);
		rootElement.appendChild(element);
		doc.appendChild(rootElement);
		String xmlData = buildXML(doc);
		PrintWriter resWriter = null;
		try {
			// The content type with its charset is set before getWriter is called, so the writer
			// uses UTF-8.
			response.setContentType("text/xml; charset=\"utf-8\"");
			resWriter = response.getWriter();
			response.setStatus(httpResponseCode);
			LOG.debug("send xml data: " + xmlData);
			resWriter.write(xmlData);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A blank type leaves the element without a type attribute, and blank content leaves it empty.
	 * Success elements are built with a null type, so they carry no attribute.
	 */
	private Element getXMLElement(Document doc, String tagName, String tagType,
			String tagContent) {
		Element element = doc.createElement(tagName);
		if (StringUtils.isNotBlank(tagType))
			element.setAttribute("type", tagType);
		if (StringUtils.isNotBlank(tagContent))
			element.setTextContent(tagContent);
		return element;
	}

	/**
	 * The root element is created here but attached to the document only on the success path.
	 * Error exits build their own document through sendResponse.
	 */
	public void doService(HttpServletRequest req, HttpServletResponse response) {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = null;
		Document doc = null;
		Element rootElement = null;
		Element element = null;

		try {
			docBuilder = docFactory.newDocumentBuilder();
			if (docBuilder != null)
				doc = docBuilder.newDocument();
			if (doc != null) {
				rootElement = doc.createElement("root");
			}
		} catch (ParserConfigurationException e) {
			LOG.error("Error generation xml doc: ", e);
		}
		// If the document could not be built, nothing at all is written to the response.
		if (rootElement != null) {
			Map<?, ?> paramMap = req.getParameterMap();
			Option subTestOption = null;
			Collection<Option> currentTestCaseField = null;
			JiraAuthenticationContext authenticationContext = JiraComponentCache
					.getJiraAuthenticationContext2();
			User user = authenticationContext.getLoggedInUser();
			// Checks run in a fixed order: login, license, XSRF token, test case key, plan key,
			// plan existence, plan type, permission. The first one that fails sends its own error
			// and status and stops the request.
			if (user == null) {
				LOG.error("User not logged!");
				sendResponse("error", "nouser", "User not logged", 403,
						response);
				return;

			}
			// verify license
			if (!SynapseUtil.validateCustomFieldLicense(
							new ArrayList(), licenseStorageManager)) {
				LOG.error("License invalid!");
				sendResponse("error", "nolicense", "Invalid license", 403,
						response);
				return;
			}
			// the change must carry the user's anti-forgery token
			if (!ComponentAccessor.getComponentOfType(XsrfTokenGenerator.class)
					.validateToken(req, req.getParameter("atl_token"))) {
				LOG.error("XSRF token invalid!");
				sendResponse("error", "xsrf", "Invalid XSRF token", 403,
						response);
				return;
			}

			IssueManager issueManager = JiraComponentCache
					.getIssueManager2();
			// get the test case custom field
			CustomField testCaseField = SynapseUtil.getTestCaseField();

			String loadTestCaseKey = null;
			// getParameterMap values are String arrays, and only element 0 is used.
			if (paramMap.get(TEST_CASE_KEY_PARAM) != null
					&& ((String[]) paramMap.get(TEST_CASE_KEY_PARAM)).length > 0) {
				loadTestCaseKey = ((String[]) paramMap.get(TEST_CASE_KEY_PARAM))[0];
			}
			if (StringUtils.isBlank(loadTestCaseKey)) {
				LOG.error("tc key is empty");
				sendResponse("error", "wrongtc", "Test Case key is empty", 400,
						response);
				return;
			}
			// get the test cases
			String[] testCaseKeys = loadTestCaseKey.split(COMMA);

			String testPlanKey = null;
			if (paramMap.get(TEST_PLAN_KEY_PARAM) != null
					&& ((String[]) paramMap.get(TEST_PLAN_KEY_PARAM)).length > 0) {
				testPlanKey = ((String[]) paramMap.get(TEST_PLAN_KEY_PARAM))[0];
			}
			if (StringUtils.isBlank(testPlanKey)) {
				LOG.error("tp key is empty");
				sendResponse("error", "wrongtp", "Test Plan key is empty", 400,
						response);
				return;
			}

			MutableIssue testPlan = issueManager.getIssueObject(testPlanKey);
			if (testPlan == null) {
				sendResponse("error", "notp", "Issue does not exist", 404,
						response);
				return;
			}
			// The plan's issue type must pass isTestRun; otherwise the request ends with status
			// 400.
			if (!SynapseUtil.isTestRun(testPlan.getIssueTypeObject().getId())) {
				sendResponse("error", "wrongissuetypetp",
						"Issue type must be Test Plan", 400, response);
				return;
			}

			// Edit permission is checked against the plan's project, not against the individual
			// issue.
			if (user != null
					&& !JiraComponentCache
					.getPermissionManager2().hasPermission(
							Permissions.EDIT_ISSUE, testPlan.getProjectObject(),
							user)) {
				LOG.error("No permission!");
				sendResponse("error", "noperm",
						"No permission to edit Test Plan", 403, response);
				return;
			}
			// This holds the plan's current options on the test case field, or null when the plan
			// has none yet.
			currentTestCaseField = (Collection<Option>) testPlan
					.getCustomFieldValue(SynapseUtil.getTestCaseField());

			// Each key appends exactly one success or error element. A missing issue, a wrong type
			// or a failed subtest affects only that key, and the loop goes on.
			for (String testCaseKey : testCaseKeys) {
				MutableIssue testCase = null;
				testCase = issueManager.getIssueObject(testCaseKey);
				if (testCase != null) {

					final String testCaseIssueTypeId = testCase
							.getIssueTypeObject().getId();

					if (SynapseUtil.isTestCase(testCaseIssueTypeId)) {
						// add selected test cases to test run
						SynapseUtil.createOption(testCaseField, testPlan,
								testCase.getKey());
						// When the plan has no value yet, the test case's own option is stored as
						// a temporary value. The working list then restarts empty, and the plan is
						// reloaded so later calls see the stored state. The final update replaces
						// the field with that list, so the temporary option does not stay.
						if (currentTestCaseField == null) {
							LOG.debug("Test Plan does not contain any Test Case, add temporary value "
									+ testCase.getKey());
							List<Option> deselectOptions = new ArrayList<Option>();
							// create an option
							Option currentOption = SynapseUtil.getOption(
									testCaseField, testPlan, testCase.getKey());
							deselectOptions.add(currentOption);
							// set tmp value and remove later
							SynapseUtil.updateIssue(testPlan, testCaseField,
									deselectOptions, user);
							currentTestCaseField = new ArrayList<Option>();
							// update issue object
							testPlan = issueManager.getIssueObject(testPlanKey);
						}

						LOG.debug("Add subtest to options: "
								+ currentTestCaseField);
						// for sub tests
						subTestOption = createSubTest(testCase, testPlan,
								SynapseUtil.getTestCaseField(), user);
						if (subTestOption == null) {
							Element subElement = getXMLElement(doc, "error",
									"subtest", "Unable to create Sub Test");
							rootElement.appendChild(subElement);
							continue;
						}
						currentTestCaseField.add(subTestOption);
						LOG.debug("Options with added subtest: "
								+ currentTestCaseField);
						// The success element's text is the value of the subtest's option.
						Element subElement = getXMLElement(doc, "success",
								null, subTestOption.getValue());
						rootElement.appendChild(subElement);
					} else {
						Element subElement = getXMLElement(doc, "error",
								"wrongissuetypetc",
								"Issue type must be Test Case");
						rootElement.appendChild(subElement);
					}

				} else {
					Element subElement = getXMLElement(doc, "error", "notc",
							"Issue does not exist");
					rootElement.appendChild(subElement);
				}
			}
			// update test plan
			boolean tpUpdated = SynapseUtil.updateIssue(testPlan,
					testCaseField, currentTestCaseField, user);
			// Status 200 is sent even when some keys produced error elements; the client must
			// inspect each child of root.
			if (tpUpdated) {
				doc.appendChild(rootElement);
				PrintWriter resWriter = null;
				try {
					response.setContentType("text/xml; charset=\"utf-8\"");
					resWriter = response.getWriter();
					response.setStatus(HttpServletResponse.SC_OK);
					String data = buildXML(doc);
					LOG.debug("send response: " + data);
					resWriter.write(data);
				} catch (IOException e) {
					LOG.error("Error sending success response: ", e);
				}
			} else {
				// On update failure the per-key elements are dropped and a single 500 error is
				// sent. Subtests already created in the loop are left in place.
				sendResponse("error", "updateTP",
						"Unable to update Test Plan", 500, response);
				return;
			}
		}
	}

	/**
	 * Create a subtest
	 * 
	 * @param testCase
	 */
	public static Option createSubTest(Issue testCase, Issue testPlan,
			CustomField mainTestCaseField, User user) {
		// Stays null if issue creation throws. It is set once the option lookup succeeds, so a
		// later index failure still returns it.
		Option subTestCaseOption = null;
		// get the subtask issue type
		IssueFactory issueFactory = JiraComponentCache.getIssueFactory2();
		IssueManager issueManager = JiraComponentCache
				.getIssueManager2();
		SubTaskManager subTaskManager = JiraComponentCache
				.getSubTaskManager2();
		IssueIndexManager issueIndexManager = JiraComponentCache
				.getIssueIndexManager();
		LOG.debug("Create SubTest");
		// The new issue is placed in the test case's project with the subtest issue type, and it
		// is saved only later through createIssueObject.
		MutableIssue subTestIssue = issueFactory.getIssue();
		subTestIssue.setProjectId(testCase.getProjectObject().getId());
		subTestIssue.setIssueTypeObject(SynapseUtil.getSubtestIssueType());
		CustomFieldManager cfManager = JiraComponentCache
				.getCustomFieldManager2();
		// The two lists are compared so that only fields available to both the test case and the
		// subtest type in that project are copied.
		List<CustomField> testCaseCfList = cfManager.getCustomFieldObjects(
				testCase.getProjectObject().getId(), testCase
						.getIssueTypeObject().getId());
		List<CustomField> subtestCfList = cfManager.getCustomFieldObjects(
				testCase.getProjectObject().getId(), SynapseUtil
						.getSubtestIssueType().getId());
		// set the state value for the subtest
		String testCaseStateCfId = SynapseUtil.getTestCaseStateField().getId();

		LOG.debug("Test Case State cf id: " + testCaseStateCfId);
		// parent requirement field id
		String fieldId = SynapseUtil.getParentRequirementField().getId();
		// A field is copied only if it is in both lists, its value is non-null with a non-blank
		// string form, and it is not the state, parent requirement or results field.
		for (CustomField cf : testCaseCfList) {
			LOG.debug("Want to set cf[" + cf.getId() + "] - " + cf.getName()
					+ " - value " + testCase.getCustomFieldValue(cf)
					+ " of parent tc " + testCase.getKey());
			// state, parent requirement and results cfs are not copied
			if (subtestCfList.contains(cf)
					&& testCase.getCustomFieldValue(cf) != null
					&& StringUtils.isNotBlank(testCase.getCustomFieldValue(cf)
							.toString())
					&& !cf.getId().equalsIgnoreCase(testCaseStateCfId)
					&& !cf.getId().equalsIgnoreCase(fieldId)
					&& !cf.getId().equalsIgnoreCase(
							SynapseUtil.getTestCaseResultsField().getId())) {
				subTestIssue.setCustomFieldValue(cf,
						testCase.getCustomFieldValue(cf));

				LOG.debug("done");
			}
		}

		// These fields are set explicitly instead of copied: state always starts at "In Progress",
		// and parent requirement holds the test case key.
		subTestIssue.setCustomFieldValue(SynapseUtil.getTestCaseStateField(),
				"In Progress");
		// set parent requirement
		subTestIssue.setCustomFieldValue(
				SynapseUtil.getParentRequirementField(), testCase.getKey());
		LOG.debug("Auto cfs added");
		// The summary is "<plan summary>: <test case summary>", passed through removeBadSymbols
		// with 255. For example, plans "Release" and case "Login works" give "Release: Login
		// works" before filtering.
		String subSummary = SynapseUtil.removeBadSymbols(testPlan.getSummary()
				+ ": " + testCase.getSummary(), 255);
		subTestIssue.setSummary(subSummary);
		// Each standard field is copied only when the test case has a non-null value, so absent
		// values keep the new issue's defaults.
		if (testCase.getDescription() != null)
			subTestIssue.setDescription(testCase.getDescription());
		if (testCase.getReporter() != null)
			subTestIssue.setReporterId(testCase.getReporter().getName());
		if (testCase.getAssignee() != null)
			subTestIssue.setAssigneeId(testCase.getAssignee().getName());
		if (testCase.getFixVersions() != null)
			subTestIssue.setFixVersions(testCase.getFixVersions());
		if (testCase.getPriorityObject() != null)
			subTestIssue.setPriorityId(testCase.getPriorityObject().getId());
		if (testCase.getComponentObjects() != null)
			subTestIssue.setComponentObjects(testCase.getComponentObjects());
		if (testCase.getEnvironment() != null)
			subTestIssue.setEnvironment(testCase.getEnvironment());
		if (testCase.getAffectedVersions() != null)
			subTestIssue.setAffectedVersions(testCase.getAffectedVersions());
		
		// The steps run in a fixed order: create the issue, link it as a subtask of the test case,
		// register and fetch the plan option for its key, then reindex both issues. The link and
		// the option both need the key and id of the created issue, which exist only after
		// createIssueObject.
		try {
			LOG.debug("trying to create subtest object for user " + user.getName() + " and issue " + subTestIssue.getKey());
			// createIssueObject reads the prepared issue from the "issue" entry of this map.
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("issue", subTestIssue);
			Issue subTest = (Issue) issueManager.createIssueObject(user, props);
			LOG.debug("create subtask issue link");

			subTaskManager.createSubTaskIssueLink(testCase, subTest, user);
			LOG.debug("create option");
			SynapseUtil
					.createOption(mainTestCaseField, testPlan, subTest.getKey());
			LOG.debug("get option");
			subTestCaseOption = SynapseUtil.getOption(mainTestCaseField,
					testPlan, subTest.getKey());
			LOG.debug("get issue object");
			MutableIssue newSubTest = (MutableIssue) issueManager.getIssueObject(subTest
					.getId());
			LOG.debug("reindex subtest");
			if (newSubTest != null) {
				issueIndexManager.reIndex(newSubTest);
			}
			LOG.debug("reindex tc");
			issueIndexManager.reIndex(testCase);
			LOG.debug("Created Subtest key: " + subTest.getKey());
		} catch (CreateException e) {
			LOG.error("Error while create Subtest" + e.getMessage(), e);
		} catch (IndexException e) {
			LOG.debug("Error while update Subtest" + e.getMessage(), e);
		}
		LOG.debug("Done: " + subTestCaseOption);
		return subTestCaseOption;
	}

	/**
	 * Looks up the target status by name and finds its step in the plan's workflow. It runs the
	 * first available action whose unconditional result leads to that step without errors,
	 * returning true, and otherwise returns false.
	 */
	@SuppressWarnings("unchecked")
	private boolean transitionTP( MutableIssue testPlan, String toStatus) {
		// workflow integration: transition the test plan to the given status
		Map<Integer, ActionDescriptor> actionsByStatus = JiraComponentCache
				.getIssueUtilsBean().loadAvailableActions(
						testPlan);
		LOG.debug(" Got the available actions " + actionsByStatus);
		StepDescriptor targetStep = null;
		JiraWorkflow workflow = JiraComponentCache.getWorkflowManager2()
				.getWorkflow(testPlan);
		LOG.debug("Try to get the status object for toStatus " + toStatus);
		Status status = JiraComponentCache.getConstantsManager2()
				.getStatusByName(toStatus);
		// An unknown status name returns false before the available actions are examined.
		if (status != null) { // Scan through the
								// available actions
			// and pick a matching one
			targetStep = workflow.getLinkedStep(status);
			if (actionsByStatus != null && actionsByStatus.size() > 0) {
				Integer[] actionIds = actionsByStatus.keySet().toArray(
						new Integer[0]);
				// Several actions may lead to the target step. A failed transition is logged and
				// the next candidate is tried, and the first one without errors returns true.
				for (Integer actionId : actionIds) {
					ActionDescriptor candidate = actionsByStatus
							.get(actionId);
					LOG.debug(" found action(" + actionId + ") "
							+ candidate.getName());
					if ((targetStep != null)
							&& (targetStep.getId() == candidate
									.getUnconditionalResult().getStep())) {
						// execute the transiton
						WorkflowTransitionUtil workflowTransitionUtil = JiraComponentCache
								.getWorkflowTransitionUtil();
						workflowTransitionUtil.setIssue(testPlan);
						workflowTransitionUtil.setAction(actionId);
						LOG.debug("Execute workflow by user"
								+ JiraComponentCache
										.getJiraAuthenticationContext2()
										.getLoggedInUser().getName());
						// The transition runs as the currently logged-in user, which is looked up
						// again here rather than passed in.
						workflowTransitionUtil.setUsername(JiraComponentCache
								.getJiraAuthenticationContext2()
								.getLoggedInUser().getName());
						ErrorCollection errors = workflowTransitionUtil
								.progress();
						if (!errors.hasAnyErrors()) {
							LOG.debug("Test Plan succesfully transited");
							return true;
						} else {
							LOG.debug("Error while execute transition("
									+ actionId + ")");
							StringBuffer sbErrorMsgs = new StringBuffer();
							for (String err : (Collection<String>) errors
									.getErrorMessages()) {
								LOG.debug("Error while execute transition("
										+ actionId + ")," + err);
								sbErrorMsgs.append(err).append("\r\n");
							}
							LOG.error("error while stopping tp: "
									+ sbErrorMsgs);
							

						}
					}
				}
			} else {
				LOG.error("TP Workflow action not found");
				return false;
			}
		} else {
			LOG.error("Can not find status " + toStatus);
			return false;
		}

		// This is reached when no available action leads to the target step, or when every
		// matching one reported errors.
		return false;
	}

}
