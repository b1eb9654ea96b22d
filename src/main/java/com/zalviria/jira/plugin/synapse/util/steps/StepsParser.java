/*
 * Parses the steps field's JSON text into StepBuilders and keeps the list; getSteps parses on
 * first use and returns the same list afterwards.
 */
package com.zalviria.jira.plugin.synapse.util.steps;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the steps field's value, {"steps": [{id, name, description, expected, actual, state,
 * weight}]}, into StepBuilders in the order given. A value that is not such JSON has no steps; a
 * step without a weight takes its position.
 */
public class StepsParser {
	private final String value;
	private List<StepBuilder> steps;

	public StepsParser(String value) {
		this.value = value;
	}

	public List parse() {
		// Each call starts a new list, so a second parse discards the builders from an earlier
		// one.
		steps = new ArrayList<StepBuilder>();
		try {
			JSONObject field = new JSONObject(value);
			if (!field.has(Constants.AO_STEPS_STEPS)) {
				return steps;
			}
			JSONArray array = field.getJSONArray(Constants.AO_STEPS_STEPS);
			for (int i = 0; i < array.length(); i++) {
				JSONObject step = array.getJSONObject(i);
				StepBuilder builder = new StepBuilder();
				// The id is read only when present and non-empty; an id that is not a number fails
				// through the catches below.
				if (step.has(Constants.AO_STEPS_ID) && !step.getString(Constants.AO_STEPS_ID).isEmpty()) {
					builder.setId(Integer.valueOf(step.getInt(Constants.AO_STEPS_ID)));
				}
				builder.setName(text(step, Constants.AO_STEPS_NAME));
				builder.setDescription(text(step, Constants.AO_STEPS_DESCRIPTION));
				builder.setExpected(text(step, Constants.AO_STEPS_EXPECTED));
				builder.setActual(text(step, Constants.AO_STEPS_ACTUAL));
				builder.setState(text(step, Constants.AO_STEPS_STATE));
				// A missing weight becomes the array index, so the third step without one gets 2.
				builder.setWeight(step.has(Constants.AO_STEPS_WEIGHT) ? step.getInt(Constants.AO_STEPS_WEIGHT) : i);
				steps.add(builder);
			}
		} catch (JSONException e) {
			// Any bad step empties the whole list, so the result is either all steps or none.
			steps.clear();
		} catch (NumberFormatException e) {
			steps.clear();
		}
		return steps;
	}

	public List<StepBuilder> getSteps() {
		if (steps == null) {
			parse();
		}
		return steps;
	}

	private static String text(JSONObject step, String key) {
		try {
			// A missing key gives null rather than an empty string.
			return step.has(key) ? step.getString(key) : null;
		} catch (JSONException e) {
			return null;
		}
	}
}
