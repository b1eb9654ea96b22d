/*
 * Keeps an issue's test steps as one TestStepsField row, keyed by ISSUE_ID, with TestStep child
 * rows in Active Objects. storeField brings the database in line with the steps parsed from a
 * submitted value: it updates rows whose IDs match, deletes rows missing from the value and
 * creates rows for steps without an ID. The read methods find the issue's first field row and
 * re-query its steps sorted by WEIGHT, returning them as entities or as JSON.
 */
package com.zalviria.jira.plugin.synapse.ao.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.util.steps.StepBuilder;
import com.zalviria.jira.plugin.synapse.util.steps.StepsParser;
import com.zalviria.jira.plugin.synapse.ao.model.TestStep;
import com.zalviria.jira.plugin.synapse.ao.model.TestStepsField;
import com.zalviria.jira.plugin.synapse.ao.service.TestStepsFieldService;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.java.ao.Query;

public class TestStepsServiceImpl implements TestStepsFieldService {

	private final ActiveObjects ao;

	private static final Log log = JiraComponentCache.getLogger(TestStepsServiceImpl.class);

	public TestStepsServiceImpl(ActiveObjects ao) {
		this.ao = Preconditions.checkNotNull(ao);
	}

	@Override
	public TestStepsField storeField(Long issueId, String fieldValue){
		log.debug("Store Steps field for issue ");

		StepsParser parser = new StepsParser(fieldValue);
		TestStepsField tcmField = null;
		// Reuses the first field row for the issue, or creates one. If creation fails, null is
		// returned before any step is touched.
		List<TestStepsField> fields = Lists.newArrayList(ao.find(TestStepsField.class, "ISSUE_ID = ?", issueId));
		if(fields == null || fields.isEmpty()){
			tcmField = createField(issueId);
		} else {
			tcmField = fields.get(0);
		}

		if(tcmField == null){
			log.debug("Field is null, return...");
			return null;
		}

		List<StepBuilder> viewSteps = parser.getSteps();
		log.debug("Steps from view: " + viewSteps.toArray().length);

		// Check steps for deletion
		TestStep[] dbSteps = tcmField.getTestSteps();
		List<TestStep> testStepsForDelete = new ArrayList<TestStep>();
		if(dbSteps != null && dbSteps.length != 0){
			for(TestStep dbStep: dbSteps) {
				log.debug("Check AO step " + dbStep.getID());
				boolean stepForDelete = true;
				for(StepBuilder viewStep: viewSteps) {
					// Matches on ID only. View steps with a null ID never match here and are
					// handled as new steps below.
					if(viewStep.getId() != null && dbStep.getID() == viewStep.getId().intValue()) {
						log.debug("Found corresponding step, update");
						stepForDelete = false;
						viewStep.applyTo(dbStep);
						dbStep.save();
						break;
					}
				}
				// A database step with no matching view step is queued and deleted with the others
				// in a single ao.delete call after the loop.
				if(stepForDelete){
					log.debug("delete step " + dbStep.getID());
					testStepsForDelete.add(dbStep);
				}
			}
		} else {
			log.debug("Steps is null or empty");
		}
		if(!testStepsForDelete.isEmpty()) {
			log.debug("found removed steps, delete them from DB");
			ao.delete(testStepsForDelete.toArray(new TestStep[0]));
		} else {
			log.debug("No steps to delete");
		}

        // Add new steps from the view
        if (viewSteps != null) {
    		log.error("Steps from view is not null");
            for (StepBuilder step : viewSteps) {
            	log.error("Check if we need add step from view " + step.getName());
            	// Only steps without an ID are created. A view step whose ID matches no database
            	// step is neither updated nor created.
            	if (step.getId() == null){
            		log.debug("Add step");
	                TestStep testCaseStep = ao.create(TestStep.class);
	                log.debug("created step " + testCaseStep.getID() + " " + testCaseStep.getName());
	                step.applyTo(testCaseStep);
	                testCaseStep.setTestStepsField(tcmField);
	                testCaseStep.save();
            	}
            }
        } else {
    		log.debug("Steps from view is null");
        }
		
		// Looks up the issue's field row again, so the returned entity is read after the step
		// changes.
		List<TestStepsField> resultFields = Lists.newArrayList(ao.find(TestStepsField.class, "ISSUE_ID = ?", issueId));
		if(resultFields != null && !resultFields.isEmpty()){
			tcmField = resultFields.get(0);
		}
		
		return tcmField;
	}

	/**
	 * ISSUE_ID goes into the create map, so the row is inserted with it set. Any exception is
	 * logged and null returned.
	 */
	private TestStepsField createField(Long issueId){
		log.debug("Create Steps field " + issueId);
		
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("ISSUE_ID", issueId);
		try {
            return ao.create(TestStepsField.class, values);
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	@Override
	public void createSteps(TestStepsField field, JSONArray value){
		
		log.debug("Create steps " + value);
		
		for(int i = 0; i < value.length(); i++){
			try {
				JSONObject stepObject = value.getJSONObject(i);
				TestStep step = ao.create(TestStep.class);
				step.setName(stepObject.getString("name"));
				step.setDescription(stepObject.getString("description"));
				step.setExpected(stepObject.getString("expected"));
				step.setTestStepsField(field);
				step.save();
			} catch (JSONException e) {
				log.error(e);
			}
		}
	}

	@Override
	public TestStepsField getField(Long issueId){
		log.debug("Get Steps field for issue " + issueId);

		List<TestStepsField> tcmFields = Lists.newArrayList(ao.find(TestStepsField.class, "ISSUE_ID = ?", issueId));
		// Several rows for one issue only trigger a warning; the first one found is returned.
		if(tcmFields != null && !tcmFields.isEmpty()) {
			if(tcmFields.size() > 1){
				log.warn("MORE THAN 1 PANEL TEST STEPS FIELD FOUND FOR ISSUE " + issueId);
			}
			return tcmFields.get(0);
		}
		return null;
	}

	@Override
	public JSONObject getFieldJSON(Long issueId){
		JSONObject result = new JSONObject(); 
		
		TestStepsField tcmField = this.getField(issueId);
		
		if(tcmField == null){
			return result;
		}
		
		try {
			result.put("id", tcmField.getID());
			
			TestStep[] tcmSteps = tcmField.getTestSteps();
			String stepsString = "";
			for(TestStep step : tcmSteps){
				if(stepsString.length() > 0){
					stepsString = stepsString + ", ";
				}
				stepsString = stepsString + step.getID();
			}
			
			if(stepsString.trim().length() > 0){
				// Re-queries the field's steps by ID so they come back sorted by WEIGHT,
				// ascending.
				Query query = Query.select().where("ID IN (" + stepsString + ")").order("WEIGHT ASC");
				TestStep[] steps = ao.find(TestStep.class, query);
				
				if(steps == null){
					return result;
				}
				JSONArray stepsArray = new JSONArray();
				for(TestStep step : steps){
					JSONObject stepObject = new JSONObject();
					stepObject.put("id", step.getID());
					stepObject.put("name", step.getName());
					stepObject.put("description", step.getDescription());
					stepObject.put("expected", step.getExpected());
					stepObject.put("actual", step.getActual());
					stepObject.put("state", step.getState());
					stepObject.put("weight", step.getWeight());
					stepsArray.put(stepObject);
				}
				result.put("steps", stepsArray);
			}
		} catch (JSONException e) {
			log.error(e);
		}
		
		return result;
	}

	@Override
	public TestStep[] getSteps(Long issueId){
		TestStepsField tcmField = this.getField(issueId);

		if(tcmField == null){
			return null;
		}
		
		TestStep[] tcmSteps = tcmField.getTestSteps();
		String stepsString = "";
		for(TestStep step : tcmSteps){
			if(stepsString.length() > 0){
				stepsString = stepsString + ", ";
			}
			stepsString = stepsString + step.getID();
		}
		
		if(stepsString.trim().length() > 0){
			Query query = Query.select().where("ID IN (" + stepsString + ")").order("WEIGHT ASC");
			TestStep[] steps = ao.find(TestStep.class, query);
			
			return steps;
		}
		return null;
	}
}
