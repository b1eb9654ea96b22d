/*
 * Groups search results by the requirement field for statistics. SelectStatisticsMapper does the
 * grouping with the select converter and the current user's context, and this class only changes
 * how an indexed term turns back into an Option. That lookup is the same getOptionForValue the
 * search transformer uses, so statistics and search resolve a key to the same option.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.statistics.SelectStatisticsMapper;
import com.atlassian.jira.issue.fields.CustomField;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;

/**
 * Statistics mapper for the requirement field, built on the select converter and the current
 * authentication context. The field is indexed by option value (a requirement key), so an indexed
 * value maps back to the field's option with that value.
 */
public class FieldStatisticsMapper extends SelectStatisticsMapper {

	private final Logger.Log log = JiraComponentCache.getLogger(FieldStatisticsMapper.class);
	private final CustomField customField;

	public FieldStatisticsMapper(ReqFieldSearcher searcher, CustomField customField,
			CustomFieldInputHelper customFieldInputHelper) {
		super(customField, JiraComponentCache.getSelectConverter(),
				JiraComponentCache.getJiraAuthenticationContext2(), customFieldInputHelper);
		this.customField = customField;
	}

	@Override
	public Option getValueFromLuceneField(String key) {
		log.debug("get lucene value from " + key);
		// A term that no configuration of the field holds as an option value gives null.
		return CustomFieldInputTransformer.getOptionForValue(customField, key);
	}
}
