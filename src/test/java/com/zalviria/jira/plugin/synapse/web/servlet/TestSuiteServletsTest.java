/*
 * Drives the suite servlets against one shared host and checks the results through
 * TestSuiteService as well as through the replies. Suites live in containers of type Project,
 * Category or Global. The Copy and Merge actions list the possible targets, and the Do action
 * carries out the copy or move. The export writes all stored suites as XML, which
 * TestSuiteContainers reads back.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import static com.zalviria.jira.plugin.synapse.SynapseTestHost.get;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.read;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.send;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.servlet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.jira.plugin.synapse.model.TestSuiteContainers;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;

import org.junit.BeforeClass;
import org.junit.Test;

/** Project suites created, renamed and deleted, suites copied and moved between containers, the export. */
public class TestSuiteServletsTest {
	/**
	 * The service used to read and create suites directly, bypassing the servlets.
	 */
	private static TestSuiteService suites;

	@BeforeClass
	public static void start() throws Exception {
		SynapseTestHost.startWithServletData();
		suites = ServiceFactory.getInstance().getTestSuiteService();
	}

	private static String manage(String user, String query, int status) throws Exception {
		// Every call targets DEMO, and the expected HTTP status is handed on to read.
		return read(servlet + "manageTestSuites?os_username=" + user + "&projectKey=DEMO&" + query, status);
	}

	@Test
	public void aProjectSuiteIsCreatedRenamedAndDeletedAndADuplicateNameRefused() throws Exception {
		assertTrue(manage("admin", "action=create&testSuiteName=Login", 200).contains("<success>Login</success>"));
		// Creating a second suite with the same name in the project is refused with 403.
		assertTrue(manage("admin", "action=create&testSuiteName=Login", 403).contains("<error type=\"duplicate\">"));
		// The plus in the query is a URL-encoded space.
		assertTrue(manage("admin", "action=update&testSuiteName=Login&newTestSuiteName=Sign+in", 200).contains("<success>Sign in</success>"));
		assertEquals("[Sign in]", suites.getTestSuitesByProject("DEMO").toString());
		// A non-administrator gets 403 noperm, and an unlicensed host gets 403 license.
		assertTrue(manage("jdoe", "action=delete&testSuiteName=Sign+in", 403).contains("noperm"));
		SynapseTestHost.license(false);
		try {
			assertTrue(manage("admin", "action=delete&testSuiteName=Sign+in", 403).contains("license"));
		} finally {
			SynapseTestHost.license(true);
		}
		assertTrue(manage("admin", "action=delete&testSuiteName=Sign+in", 200).contains("<success>Sign in</success>"));
		assertEquals("[]", suites.getTestSuitesByProject("DEMO").toString());
		// Deleting a suite that is already gone gives 404 nots, and an unknown action gives 400
		// wrongaction.
		assertTrue(manage("admin", "action=delete&testSuiteName=Sign+in", 404).contains("nots"));
		assertTrue(manage("admin", "action=rename&testSuiteName=x", 400).contains("wrongaction"));
	}

	@Test
	public void aSuiteIsCopiedToAnotherProjectAndMovedUpToItsCategoryAndToGlobal() throws Exception {
		suites.createTestSuite("Smoke", TestSuiteContainers.PROJECT, "DEMO");
		String action = servlet + "testSuiteAction?os_username=admin&testSuite=Smoke&";
		// Copy offers the other project, SHOP, as its target.
		assertEquals("{\"containers\":[{\"type\":\"Project\",\"value\":[\"SHOP\"]}]}", get(action + "action=Copy&fromContainer=Project&fromIdentifier=DEMO"));
		get(action + "action=Do&fromContainer=Project&fromIdentifier=DEMO&toContainer=Project&toIdentifier=SHOP");
		// A copy keeps the DEMO container and adds SHOP.
		assertEquals("[{identifier=DEMO, type=Project}, {identifier=SHOP, type=Project}]", suites.getContainerByTestSuite("Smoke").toString());

		assertEquals("{\"containers\":[{\"type\":\"Global\"},{\"type\":\"Category\"}]}", get(action + "action=Merge&fromContainer=Project&fromIdentifier=DEMO"));
		get(action + "action=Do&fromContainer=Project&fromIdentifier=DEMO&toContainer=Category");
		// Moving up to Category replaces both project containers with the single category
		// container, Apps.
		assertEquals("[{identifier=Apps, type=Category}]", suites.getContainerByTestSuite("Smoke").toString());
		get(action + "action=Do&fromContainer=Category&fromIdentifier=Apps&toContainer=Global");
		// The Global container has an empty identifier.
		assertEquals("[{identifier=, type=Global}]", suites.getContainerByTestSuite("Smoke").toString());

		// A non-administrator gets an empty JSON object.
		assertEquals("{}", get(servlet + "testSuiteAction?os_username=jdoe&testSuite=Smoke&action=Merge&fromContainer=Project&fromIdentifier=DEMO"));
	}

	@Test
	public void administratorsDownloadTheStoredSuites() throws Exception {
		read(servlet + "manageTestSuites?os_username=admin&projectKey=SHOP&action=create&testSuiteName=Checkout", 200);
		SynapseTestHost.Reply export = send(servlet + "exportTestSuites?os_username=admin", null);
		assertEquals(200, export.code);
		// The export is sent as a file attachment.
		assertEquals("attachment; filename=\"g2g-test-suites.xml\"", export.connection.getHeaderField("Content-Disposition"));
		TestSuiteContainers containers = new TestSuiteContainers();
		containers.convertFromXML(export.body);
		assertTrue(containers.getProjectContainerByIdentifier("SHOP").getTestSuites().contains("Checkout"));
		// A non-administrator gets an empty body.
		assertEquals("", get(servlet + "exportTestSuites?os_username=jdoe"));
	}
}
