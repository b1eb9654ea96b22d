/*
 * Custom field searcher for the test-suite field. In init it assembles the renderer, input
 * transformer, searcher information and JQL clause handler from the field and from components
 * looked up through JiraComponentCache. Each getter throws IllegalStateException until init has
 * run. Sorting and statistics both go through a fresh TestSuiteStatisticsMapper. Clauses accept
 * equality operators plus EMPTY on text values, are validated as exact text, and are queried
 * against the field's actual indexed value.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.QueryContextConverter;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.SortableCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.AbstractInitializationCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldClauseContextHandler;
import com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.statistics.CustomFieldStattable;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.jql.context.ClauseContextFactory;
import com.atlassian.jira.jql.context.CustomFieldClauseContextFactory;
import com.atlassian.jira.jql.context.MultiClauseDecoratorContextFactory;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.query.ActualValueCustomFieldClauseQueryFactory;
import com.atlassian.jira.jql.util.SimpleIndexValueConverter;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.validator.ExactTextCustomFieldValidator;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class TestSuiteFieldSearcher extends AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher,
		SortableCustomFieldSearcher, CustomFieldStattable {
	/**
	 * These references are written once in init and read by the getters, possibly on other
	 * threads; volatile makes the assigned values visible there.
	 */
	private volatile CustomFieldSearcherInformation searcherInformation;
	private volatile SearchInputTransformer searchInputTransformer;
	private volatile SearchRenderer searchRenderer;
	private volatile CustomFieldSearcherClauseHandler customFieldSearcherClauseHandler;
	private volatile ClauseNames clauseNames;
	/**
	 * Set in init and passed to the input transformer and to every statistics mapper.
	 */
	private CustomFieldInputHelper customFieldInputHelper;

	/**
	 * The statistics mapper also serves as the sorter, so this call carries the same
	 * initialisation check.
	 */
	public LuceneFieldSorter getSorter(CustomField field) {
		return getStatisticsMapper(field);
	}

	/**
	 * Only clauseNames is checked, and a new mapper is created on every call.
	 */
	public StatisticsMapper getStatisticsMapper(CustomField field) {
		if (this.clauseNames == null) {
			throw new IllegalStateException(
					"Attempt to retrieve Statistics Mapper off uninitialised custom field searcher.");
		}
		return new TestSuiteStatisticsMapper(this, field, this.customFieldInputHelper);
	}

	public SearcherInformation getSearchInformation() {
		if (this.searcherInformation == null) {
			throw new IllegalStateException(
					"Attempt to retrieve SearcherInformation off uninitialised custom field searcher.");
		}
		return this.searcherInformation;
	}

	public SearchInputTransformer getSearchInputTransformer() {
		if (this.searchInputTransformer == null) {
			throw new IllegalStateException(
					"Attempt to retrieve searchInputTransformer off uninitialised custom field searcher.");
		}
		return this.searchInputTransformer;
	}

	public SearchRenderer getSearchRenderer() {
		if (this.searchRenderer == null) {
			throw new IllegalStateException(
					"Attempt to retrieve searchRenderer off uninitialised custom field searcher.");
		}
		return this.searchRenderer;
	}

	public CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler() {
		if (this.customFieldSearcherClauseHandler == null) {
			throw new IllegalStateException(
					"Attempt to retrieve customFieldSearcherClauseHandler off uninitialised custom field searcher.");
		}
		return this.customFieldSearcherClauseHandler;
	}

	@Override
	public void init(CustomField field) {
		// Assigned first in init; getStatisticsMapper treats it as the sign that init has run.
		this.clauseNames = field.getClauseNames();
		FieldVisibilityManager fieldVisibilityManager = JiraComponentCache.getFieldVisibilityManager();
		JqlOperandResolver jqlOperandResolver = JiraComponentCache.getJqlOperandResolver();
		QueryContextConverter queryContextConverter = JiraComponentCache.getQueryContextConverter();
		this.customFieldInputHelper = JiraComponentCache.getCustomFieldInputHelper();

		MultiClauseDecoratorContextFactory.Factory multiClauseDecoratorContextFactoryFactory = JiraComponentCache
				.getMultiClauseDecoratorContextFactory();

		// The only indexer handed to the searcher information for this field.
		ValueDocumentIndexer nameSearcher = new ValueDocumentIndexer(fieldVisibilityManager, field);
		SimpleIndexValueConverter indexValueConverter = new SimpleIndexValueConverter(false);
		CustomFieldParamValueProvider sortHelper = new CustomFieldParamValueProvider();
		// The field is wrapped in an AtomicReference, as the searcher information constructor
		// expects.
		this.searcherInformation = new CustomFieldSearcherInformation(field.getId(), field.getNameKey(),
				Collections.singletonList(nameSearcher), new AtomicReference(field));
		// The renderer gets a CustomFieldParamValueProvider as its value provider. The transformer
		// is built after the searcher information because it takes that object's id.
		this.searchRenderer = new TestSuiteRenderer(this.clauseNames, getDescriptor(), field, sortHelper,
				fieldVisibilityManager);
		this.searchInputTransformer = new CustomFieldInputTransformer(this.searcherInformation.getId(),
				this.clauseNames, field, jqlOperandResolver, queryContextConverter, this.customFieldInputHelper);

		// The validator and the per-field clause context factory are created through the component
		// factory, with the field supplied as a constructor argument.
		ClauseValidator clauseValidator = (ClauseValidator) JiraComponentCache.getComponentFactory()
				.createObject(ExactTextCustomFieldValidator.class, new Object[] { field });
		ActualValueCustomFieldClauseQueryFactory clauseQueryFactory = new ActualValueCustomFieldClauseQueryFactory(
				field.getId(), jqlOperandResolver, indexValueConverter, false);
		ClauseContextFactory multiClauseDecoratorFactory = multiClauseDecoratorContextFactoryFactory.create(
				(ClauseContextFactory) JiraComponentCache.getComponentFactory().createObject(
						CustomFieldClauseContextFactory.class, new Object[] { field }), false);
		// Ties the exact-text validator, the actual-value query factory and the decorated context
		// factory together into one text-typed clause handler.
		this.customFieldSearcherClauseHandler = new SimpleCustomFieldClauseContextHandler(clauseValidator,
				clauseQueryFactory, multiClauseDecoratorFactory, OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY,
				JiraDataTypes.TEXT);
	}
}
