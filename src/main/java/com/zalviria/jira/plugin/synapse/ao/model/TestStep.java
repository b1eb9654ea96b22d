/*
 * Active Objects entity for one step, with its name, description, expected and actual text and its
 * state; each row points to its TestStepsField through TEST_STEPS_FIELD_ID, and WEIGHT gives its
 * place among that field's steps.
 */
package com.zalviria.jira.plugin.synapse.ao.model;

import net.java.ao.Entity;

/**
 * One step of a TestStepsField. Steps are listed by WEIGHT ascending.
 */
public interface TestStep extends Entity {

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	public String getExpected();

	public void setExpected(String expected);

	public String getActual();

	public void setActual(String actual);

	public String getState();

	public void setState(String state);

	public int getWeight();

	public void setWeight(int weight);

	/**
	 * Column TEST_STEPS_FIELD_ID.
	 */
	public void setTestStepsField(TestStepsField field);
}
