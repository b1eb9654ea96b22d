/*
 * Declares storage for an issue's test steps field as a raw string value, readable as an entity,
 * as JSON or as step entities.
 */
package com.zalviria.jira.plugin.synapse.ao.service;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.ao.model.TestStep;
import com.zalviria.jira.plugin.synapse.ao.model.TestStepsField;

public interface TestStepsFieldService {

	public TestStepsField storeField(Long issueId, String value);
	
    public TestStepsField getField(Long issueId);    
       
    public JSONObject getFieldJSON(Long issueId);

    /**
     * Creates step entities under the given field from a JSON array.
     */
    public void createSteps(TestStepsField field, JSONArray steps);
    
    public TestStep[] getSteps(Long issueId);
    
}
