/*
 * Holds one step's fields and turns them into the steps field's JSON object or copies them onto a
 * stored TestStep. StepsParser, in the same package, fills id and weight through the
 * package-private setters.
 */
package com.zalviria.jira.plugin.synapse.util.steps;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.Constants;
import com.zalviria.jira.plugin.synapse.ao.model.TestStep;

/**
 * One test step as the steps field edits it: built from the field's JSON or from a description,
 * turned back into JSON with build(), or copied onto a stored TestStep with applyTo(). The id is
 * null for a step that is not stored yet.
 */
public class StepBuilder {
	private Integer id;
	private String name;
	private String description;
	private String expected;
	private String actual;
	private String state;
	/**
	 * Weight is 0 until set; StepsParser always sets it, either to the given value or to the
	 * step's position.
	 */
	private int weight;

	public Integer getId() {
		return id;
	}

	void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExpected(String expected) {
		this.expected = expected;
	}

	public void setActual(String actual) {
		this.actual = actual;
	}

	public void setState(String state) {
		this.state = state;
	}

	void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * A JSONException from put is rethrown as IllegalStateException, so callers of build need no
	 * checked handling.
	 */
	public JSONObject build() {
		JSONObject step = new JSONObject();
		try {
		step.put(Constants.AO_STEPS_ID, id);
		step.put(Constants.AO_STEPS_NAME, name);
		step.put(Constants.AO_STEPS_DESCRIPTION, description);
		step.put(Constants.AO_STEPS_EXPECTED, expected);
		step.put(Constants.AO_STEPS_ACTUAL, actual);
		step.put(Constants.AO_STEPS_STATE, state);
		step.put(Constants.AO_STEPS_WEIGHT, weight);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return step;
	}

	/**
	 * The id is not copied, so the stored TestStep keeps its own; name, the texts, state and
	 * weight are overwritten.
	 */
	public void applyTo(TestStep step) {
		step.setName(name);
		step.setDescription(description);
		step.setExpected(expected);
		step.setActual(actual);
		step.setState(state);
		step.setWeight(weight);
	}
}
