/*
 * Checks the licence servlet on a host started with no data. It covers what an administrator sees,
 * that a posted licence is refused, that an empty one removes the stored licence, and that other
 * users are turned away. A non-administrator user is added for that last check.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import static com.zalviria.jira.plugin.synapse.SynapseTestHost.get;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseTestHost;

import jirastandin.Components;

import org.junit.BeforeClass;
import org.junit.Test;

/** The licence page as the start registers it. */
public class LicenseServletTest {
	private static String page;

	@BeforeClass
	public static void start() throws Exception {
		// null means no data file is loaded.
		SynapseTestHost.start(null);
		SynapseTestHost.host.getStore().addUser("jdoe", "John Doe", "jdoe@localhost", "jira-users");
		page = SynapseTestHost.servlet + "license";
	}

	@Test
	public void adminSeesNoLicenceAndAPostedLicenceIsRefused() throws Exception {
		assertTrue(get(page + "?os_username=admin").contains("No licence is installed."));
		String answer = post(page + "?os_username=admin", "license=AAAB-some-licence-text");
		assertTrue(answer.contains("The licence is not valid and was not stored."));
		assertTrue(answer.contains("No licence is installed."));
	}

	@Test
	public void anEmptyLicenceRemovesTheInstalledOne() throws Exception {
		SynapseTestHost.license(true);
		assertFalse(get(page + "?os_username=admin").contains("No licence is installed."));
		String answer = post(page + "?os_username=admin", "license=");
		assertTrue(answer.contains("The licence was removed."));
		// The removal is checked in the licence storage itself, not only in the page text. It also
		// leaves the host unlicensed, as the first test expects, whichever of the two tests runs
		// first.
		assertFalse(Components.get(ThirdPartyPluginLicenseStorageManager.class).getLicense().isDefined());
	}

	@Test
	public void onlyAdministratorsManageTheLicence() throws Exception {
		String answer = post(page + "?os_username=jdoe", "license=");
		assertTrue(answer.contains("You must be an administrator to manage the licence."));
		// No form is shown to a non-administrator.
		assertFalse(answer.contains("<form"));

		SynapseTestHost.Reply anonymous = SynapseTestHost.send(page, null);
		// Without any user, the servlet redirects to the login page and passes a destination.
		assertEquals(302, anonymous.code);
		assertTrue(anonymous.location().contains("/jira/login.jsp?os_destination="));
	}
}
