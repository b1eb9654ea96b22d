/*
 * Active Objects entity for one field value of a test case snapshot; each row belongs to one
 * TestCaseSnapshot through ISSUE_SNAPSHOT_ID, which setIssueSnapshot sets and
 * TestCaseSnapshot.getFieldSnapshots reads back.
 */
package com.zalviria.jira.plugin.synapse.ao.model;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;

/**
 * One field of a TestCaseSnapshot: the field id, its value as JSON text and the plain value used
 * for filtering and sorting.
 */
public interface FieldSnapshot extends Entity {

	/**
	 * A custom field id such as "customfield_10010", or a system field id such as "assignee".
	 */
	@Accessor("FIELD_ID")
	public String getCFId();

	/**
	 * The accessor and the mutator both name FIELD_ID, so the pair keeps that column whatever the
	 * methods are called.
	 */
	@Mutator("FIELD_ID")
	public void setCFId(String fieldId);

	@Accessor("FIELD_VALUE")
	public String getCFValue();

	@Mutator("FIELD_VALUE")
	public void setCFValue(String value);

	@Accessor("FIELD_ORDERABLE_VALUE")
	public String getCFOrderableValue();

	@Mutator("FIELD_ORDERABLE_VALUE")
	public void setCFOrderableValue(String orderableValue);

	/**
	 * Column ISSUE_SNAPSHOT_ID.
	 */
	public void setIssueSnapshot(TestCaseSnapshot issueSnapshot);
}
