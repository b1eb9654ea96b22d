/*
 * Reads and writes a test's comment list as one JSON array text in a property set whose entity id
 * is the issue id, so saving replaces the whole list.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.jira.util.json.JSONArray;
import com.opensymphony.module.propertyset.PropertySet;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

/**
 * The comments made on a test of an issue ({author, date, text} items), kept as JSON text in the
 * issue's property set under the test's key.
 */
public class TestCommentStore {
	private static final String ENTITY = "com.zalviria.synapse.test.comments";

	/** The comments of the test, or null when it has none. */
	public static JSONArray getComments(long issueId, String testKey) {
		PropertySet ps = SynapseUtil.getPropertySetForId(Long.valueOf(issueId), ENTITY);
		// The stored text is parsed into a new array on every call; changes reach storage only
		// through saveComments.
		return ps.exists(testKey) ? new JSONArray(ps.getText(testKey)) : null;
	}

	public static void saveComments(long issueId, String testKey, JSONArray comments) {
		SynapseUtil.getPropertySetForId(Long.valueOf(issueId), ENTITY).setText(testKey, comments.toString());
	}
}
