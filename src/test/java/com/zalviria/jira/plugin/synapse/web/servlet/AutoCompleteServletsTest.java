/*
 * Drives the autoComplete and issueAutoComplete servlets over HTTP against one host, started once
 * for the class, with a test case and a bug created there. Each answer is compared as exact text,
 * so any change to snippet length, separators or line endings must be matched here.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import static com.zalviria.jira.plugin.synapse.SynapseTestHost.create;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.get;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.servlet;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.testCaseType;
import static org.junit.Assert.assertEquals;

import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.SynapseTestHost;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issues offered by key, summary and description, each context with its own issue types. */
public class AutoCompleteServletsTest {
	private static String testCase;
	private static String bug;

	@BeforeClass
	public static void start() throws Exception {
		SynapseTestHost.startWithServletData();
		testCase = create(testCaseType(), "Checkout with a voucher", "description", "Pay the basket with a gift voucher");
		bug = create("1", "Voucher refused at checkout");
	}

	/**
	 * The query goes into the URL without encoding, so callers pass single words.
	 */
	private static String complete(String query, String context) throws Exception {
		return get(servlet + "autoComplete?os_username=admin&q=" + query + "&contextOf=" + context);
	}

	@Test
	public void issuesAreOfferedBySummaryDescriptionAndKeyInTheirContext() throws Exception {
		// A summary snippet starts at the matched word and keeps at most 20 characters before the
		// dots: "Checkout with a vouc" is 20 long, while the shorter "refused at checkout" stays
		// whole.
		assertEquals(testCase + "|Summary: ... Checkout with a vouc...\r\n", complete("Checkout", "testcase"));
		assertEquals(testCase + "|Description: ... gift voucher...\r\n", complete("gift", "testcase"));
		assertEquals(bug + "|Summary: ... refused at checkout...\r\n", complete("refused", "defectcoverage"));
		// Key matches use the ~!~Key: suffix instead of a label; "Logout everywhere" has 17
		// characters, so it gets no dots.
		assertEquals("DEMO-1|Login with a passwor...~!~Key: DEMO-1\r\nDEMO-2|Logout everywhere~!~Key: DEMO-2\r\n", complete("DEMO-", "requirement"));
		// The bug matches "refused" but is not offered in the testcase context. An empty result is
		// the bare No Match line, with no line break.
		assertEquals("|No Match", complete("refused", "testcase"));
		// The licence is restored in finally so that later tests on the shared host are not left
		// unlicensed.
		SynapseTestHost.license(false);
		try {
			assertEquals("", complete("Checkout", "testcase"));
		} finally {
			SynapseTestHost.license(true);
		}
	}

	@Test
	public void issuesOfAContextArePagedFromAnIndex() throws Exception {
		JSONObject first = new JSONObject(get(servlet + "issueAutoComplete?os_username=admin&contextOf=parentRequirement&first=true&index=1"));
		assertEquals(1, first.getInt("index"));
		assertEquals("[{\"key\":\"DEMO-2\",\"summary\":\"Logout everywhere\"}]", first.getJSONArray("issues").toString());
		JSONObject next = new JSONObject(get(servlet + "issueAutoComplete?os_username=admin&contextOf=defectcoverage&first=false&index=0"));
		assertEquals(0, next.getInt("index"));
		assertEquals(0, next.getJSONArray("issues").length());
		// Without os_username the body is empty.
		assertEquals("", get(servlet + "issueAutoComplete?contextOf=testcase&first=true&index=0"));
	}
}
