/*
 * Posts the admin's configuration form to a host started without a data file, then reads what it
 * left behind straight from the plugin's accessors in the same JVM: issue type ids and the Parent
 * link type id stored as application properties under P, plus the plugin's custom fields. The
 * class configures the host once in its setup, and every test builds on that saved state. No
 * licence is given, so creating an issue works, but its page shows the licence message instead of
 * the fields.
 */
package com.zalviria.jira.plugin.synapse.config.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.zalviria.jira.plugin.synapse.service.FisheyeService;
import com.zalviria.plugin.synapse.dashboard.conditions.DashboardAllowedCondition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The configuration page and its advanced settings, without a licence. */
public class SynapseConfigActionSupportTest {
	/**
	 * Keys are this prefix plus a suffix such as requirement.name, whose value is an issue type
	 * id, not a name.
	 */
	private static final String P = "com.zalviria.jira.plugin.synapse.";

	@BeforeClass
	public static void start() throws Exception {
		SynapseTestHost.start(null);
		SynapseTestHost.configure();
	}

	@Test
	public void savingTheConfigurationCreatesTypesLinkTypeAndFields() throws Exception {
		ApplicationProperties properties = JiraComponentCache.getApplicationProperties2();
		Map<String, String> types = new HashMap<String, String>();
		// Maps each issue type's name to its id, so each stored property can be checked against
		// the type of the name the form asked for; if a name occurs twice, the last id wins.
		for (IssueType type : JiraComponentCache.getConstantsManager2().getAllIssueTypeObjects()) {
			types.put(type.getName(), type.getId());
		}
		assertEquals(types.get("Requirement"), properties.getString(P + "requirement.name"));
		assertEquals(types.get("Test Case"), properties.getString(P + "testcase.name"));
		assertEquals(types.get("Test Plan"), properties.getString(P + "testrun.name"));
		// CONFIG picks bugId=1 with no name, so this also checks that type 1 is the one named Bug.
		assertEquals(types.get("Bug"), properties.getString(P + "bug.name"));
		assertEquals(types.get("SubRequirement"), properties.getString(P + "subrequirement.name"));
		assertEquals(types.get("SubTest"), properties.getString(P + "subtest.name"));
		assertTrue(JiraComponentCache.getConstantsManager2().getIssueTypeObject(types.get("SubTest")).isSubTask());

		// Takes the first link type named Parent; its outward text comes from
		// issueLinkTypeOutwards, and its id is stored as text.
		IssueLinkType parent = JiraComponentCache.getIssueLinkTypeManager().getIssueLinkTypesByName("Parent").iterator().next();
		assertEquals("is Parent of", parent.getOutward());
		assertEquals(parent.getId().toString(), properties.getString(P + "issuelinktype.id"));

		Set<String> fields = new HashSet<String>();
		for (CustomField field : JiraComponentCache.getCustomFieldManager2().getCustomFieldObjects()) {
			// Each field is recorded as its type's simple class name and its own name, so the set
			// comparison fails on a missing, extra or retyped field.
			fields.add(field.getCustomFieldType().getClass().getSimpleName() + ":" + field.getName());
		}
		assertEquals(new HashSet<String>(Arrays.asList("RequirementField:Requirement", "TestCaseField:Test Case",
				"TestSuiteField:Test Suite", "ParentRequirementField:Parent", "TestCaseStateField:Test Case State",
				"TestCaseStepsField:Test Case Steps", "TestRunStateField:Test Plan State",
				"TestCaseResultsField:Test Case Results")), fields);
		assertTrue(SynapseUtil.isSynapseConfigured());
		// The saved test case type must come back as the selected option when the page is shown
		// again.
		assertTrue(SynapseTestHost.get("/secure/SYNAPSEConfig.jspa").contains("selected>Test Case</option>"));
	}

	@Test
	public void advancedSettingsAreStored() throws Exception {
		// selectedGroups is sent twice with the same group, and the stored list holds it once.
		// configuration is URL-encoded JSON that maps project DEMO to the repo demo-repo.
		SynapseTestHost.saveSettings("useSubtests=on&deleteSubtests=off"
				+ "&allowCrossProjectIssues=on&useLegacyNavMenu=off&fisheye=yes&fisheyeLink=http://127.0.0.1:1/fisheye"
				+ "&fisheyeLogin=fe&fisheyePassword=pw&selectedGroups=jira-users&selectedGroups=jira-users"
				+ "&configuration=%7B%22repoConfig%22:%5B%7B%22key%22:%22DEMO%22,%22repo%22:%22demo-repo%22%7D%5D%7D");
		assertEquals("on", SynapseUtil.getPropertyUseSubtests());
		assertEquals("off", SynapseUtil.getPropertyDeleteSubtests());
		assertTrue(SynapseUtil.allowCrossProjectCustomFields());
		// The navigation-menu flag has no getter here, so it is read as the raw property.
		assertEquals("off", JiraComponentCache.getApplicationProperties2().getString(P + "use.legacy.navmenu"));
		assertTrue(DashboardConfig.isFisheyeEnabled());
		assertEquals("http://127.0.0.1:1/fisheye", FisheyeService.getRestLink());
		assertEquals("fe", FisheyeService.getLogin());
		assertEquals("demo-repo", FisheyeService.getAllProjectRepos().get("DEMO").toString());
		assertEquals(Arrays.asList("jira-users"), DashboardAllowedCondition.getSelectedGroups());
	}

	@Test
	public void refusedNamesAreToldInWords() throws Exception {
		// Starts from CONFIG with three changes: an empty name for the new test case type, the
		// link type name Parent2, and an empty inward name.
		String page = SynapseTestHost.post("/secure/SYNAPSEConfig.jspa", SynapseTestHost.CONFIG.replace("tcName=Test+Case", "tcName=")
				.replace("issueLinkTypeName=Parent", "issueLinkTypeName=Parent2").replace("issueLinkTypeInwards=is+Child+of", "issueLinkTypeInwards="));
		// The page answers 200 and states both refusals in words, one naming the field tcId and
		// one listing the missing Inwards name.
		assertTrue(page, page.contains("tcId: A new issue type needs a name.") && page.contains("needs these names: Inwards"));
		// The text com.zalviria.synapse.config.operation must not appear, so the errors are not
		// shown as that raw text.
		assertFalse(page, page.contains("com.zalviria.synapse.config.operation"));
	}

	@Test
	public void theStoredRequirementTypesAreShownSoThatSavingThePageKeepsThem() throws Exception {
		// Posts only requirementsselect=2; the page then lists 2 and the default requirement type
		// id, joined by a comma, e.g. 2,10 if that type's id were 10.
		SynapseTestHost.configure("requirementsselect=2");
		String page = SynapseTestHost.get("/secure/SYNAPSEConfig.jspa");
		assertEquals("2," + SynapseUtil.getRequirementDefaultIssueType().getId(), SynapseTestHost.find(page, "name=\"requirementsselect\" value=\"([^\"]*)\""));
	}

	@Test
	public void withoutALicenceTheFieldsShowTheLicenceMessage() throws Exception {
		// The issue is created without a licence. Only its page shows the licence message, and the
		// not-configured message is absent because the setup configured the host.
		String key = SynapseTestHost.create(SynapseUtil.getRequirementDefaultIssueType().getId(), "Login");
		String page = SynapseTestHost.get("/browse/" + key);
		assertTrue(page.contains("You do not have license key!"));
		assertNotNull(SynapseTestHost.issue(key));
		assertFalse(page.contains("Synapse is not configured yet"));
	}
}
