/*
 * Text-area field that holds a pipe-separated list of test identifiers. Values are passed through
 * SynapseUtil.removeBadSymbols before they are saved on create or update, and changelog text is
 * suppressed. For display, the template receives the issue id, the raw value and the list of
 * cleaned identifiers.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.service.TestCommentStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TestField extends TextAreaCFType {
	private Logger.Log log = JiraComponentCache.getLogger(TestField.class);
	private TestCommentStore testManager = new TestCommentStore();

	public TestField(CustomFieldValuePersister customFieldValuePersister,
			GenericConfigManager genericConfigManager) {
		super(customFieldValuePersister, genericConfigManager);
		
	}  
	@Override
	public boolean isRenderable() {
		return false;
	}

	@Override
	public String getChangelogString(CustomField field, String value) {
		return "";
	}

	@Override
	public String getChangelogValue(CustomField field, String value) {
		return "";
	}

	/**
	 * The pipe is escaped because a bare "|" in a regex is an empty alternation that would split
	 * between every character. "A-1|A-2" gives ["A-1", "A-2"]. A blank input returns null, not an
	 * empty list.
	 */
	private List splitValue(String cfTestValue) {
		if (StringUtils.isNotBlank(cfTestValue))
			return Arrays.asList(cfTestValue.split("\\|"));
		else 
			return null;
	}

	@Override
	public void createValue(CustomField field, Issue issue, String value) {
		value = SynapseUtil.removeBadSymbols(value);
		log.debug("create value: '"+value+"'");
		super.createValue(field, issue, value);
	}
	
	@Override
	public void updateValue(CustomField field, Issue issue, String value) {
		value = SynapseUtil.removeBadSymbols(value);
		log.debug("update value: '"+value+"'");
		super.updateValue(field, issue, value);
	}

	@Override
	public Map getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
		Map params = super.getVelocityParameters(issue, field, fieldLayoutItem);

		params.put("issueId", issue.getId());

		// When the issue has no value for this field, neither "tests" nor "value" is put into the
		// params.
		Object value = issue.getCustomFieldValue(field);
		if (value != null)
		{
			log.debug("cfValue: '"+value+"'"); 
			List vals = new ArrayList();

			List tests = splitValue(value.toString());
			// A null list from splitValue is replaced by an empty iterator, so "tests" is then an
			// empty list.
			Iterator i = (tests == null) ? new ArrayList().iterator() : tests.iterator();
			while ( i.hasNext()) {
				String idString = (String)i.next();    
				idString = SynapseUtil.removeBadSymbols(idString);
				vals.add(idString); 
			}

			params.put("tests", vals);  
			params.put("value", value.toString());
		}

		return params;
	}

}
