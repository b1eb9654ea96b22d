/*
 * Statistics mapper for the test-suite searcher, built on Jira's select mapper with the select
 * converter and authentication context from JiraComponentCache. TestSuiteFieldSearcher uses it for
 * both sorting and statistics.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.statistics.SelectStatisticsMapper;
import com.atlassian.jira.issue.fields.CustomField;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;

import java.util.ArrayList;

public class TestSuiteStatisticsMapper extends SelectStatisticsMapper {

	private final Logger.Log log = JiraComponentCache.getLogger(TestSuiteStatisticsMapper.class);
	private TestSuiteFieldSearcher searcher;

	public TestSuiteStatisticsMapper(TestSuiteFieldSearcher searcher, CustomField customField,
			CustomFieldInputHelper customFieldInputHelper) {
		super(customField, JiraComponentCache.getSelectConverter(),
				JiraComponentCache.getJiraAuthenticationContext2(), customFieldInputHelper);
	}

	/**
	 * Returns null for every key after logging it at debug level, so no indexed value is resolved
	 * to an Option here.
	 */
	@Override
	public Option getValueFromLuceneField(String key) {
		log.debug("get lucene value from " + key);
		ArrayList<String> list = new ArrayList();
		list.add(key);
		return null;
	}
}
