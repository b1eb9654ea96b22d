/*
 * Holds a JSON object together with the key and name constants used for orderable values.
 */
package com.zalviria.jira.plugin.synapse.ao.service.orderable;

import com.atlassian.jira.util.json.JSONObject;

public final class OrderableValues {

	private JSONObject json;
	private final static String ORDERABLE_VALUE_KEY = "orderableValue";
	private final static String ORDERABLE_VALUE_NAME = "orderableValue";

	public OrderableValues() {

		new JSONObject();

	}
}
