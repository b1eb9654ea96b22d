/*
 * Active Objects entity grouping one issue's TestStep rows; getTestSteps follows their
 * TEST_STEPS_FIELD_ID back to this row.
 */
package com.zalviria.jira.plugin.synapse.ao.model;

import net.java.ao.Entity;
import net.java.ao.OneToMany;

/**
 * The steps field of one issue; the row is found by ISSUE_ID.
 */
public interface TestStepsField extends Entity {

	public Long getIssueId();

	/**
	 * The TestStep rows whose TEST_STEPS_FIELD_ID is this field's ID.
	 */
	@OneToMany
	public TestStep[] getTestSteps();
}
