/*
 * Provides a Jira searcher for a text custom field that supports JQL search, sorting and
 * statistics. `init` must run first. It builds the searcher information, renderer, input
 * transformer and JQL clause handler for one field and stores them in fields. Each getter returns
 * its stored object, or throws IllegalStateException while that object is still null. Sorting and
 * statistics both go through a new TestCaseStatisticsMapper, and the clause handler takes equality
 * operators, including EMPTY, on TEXT values with exact-text validation.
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

/**
 * A basic searcher that allows for searching a String type
 *
 */
public class TestCaseFieldSearcher extends AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher, SortableCustomFieldSearcher, CustomFieldStattable
{
	/**
	 * These are volatile so that objects assigned in `init` are visible to threads that call the
	 * getters later; a null value means `init` has not run.
	 */
	private volatile CustomFieldSearcherInformation searcherInformation;
	private volatile SearchInputTransformer searchInputTransformer;
	private volatile SearchRenderer searchRenderer;
	private volatile CustomFieldSearcherClauseHandler customFieldSearcherClauseHandler;
	private volatile ClauseNames clauseNames;

	/**
	 * Not volatile, unlike the fields above; it is set in `init` and shared by the input
	 * transformer and every statistics mapper.
	 */
	private CustomFieldInputHelper customFieldInputHelper;

	@Override
	public LuceneFieldSorter getSorter(CustomField customField)
	{
		// A StatisticsMapper is a LuceneFieldSorter, so sorting uses the same mapper and hits the
		// same uninitialised check.
		return getStatisticsMapper(customField);
	}

	@Override
	public StatisticsMapper getStatisticsMapper(CustomField customField)
	{

		// The guard is on `clauseNames` because `init` assigns it first; every call after that
		// returns a new mapper instance.
		if (clauseNames == null)
		{
			throw new IllegalStateException("Attempt to retrieve Statistics Mapper off uninitialised custom field searcher.");
		}
		return new TestCaseStatisticsMapper (this, customField, customFieldInputHelper);
	}

	@Override
	public SearcherInformation getSearchInformation()
	{
		if (searcherInformation == null)
		{
			throw new IllegalStateException("Attempt to retrieve SearcherInformation off uninitialised custom field searcher.");
		}
		return searcherInformation;
	}

	@Override
	public SearchInputTransformer getSearchInputTransformer()
	{
		if (searchInputTransformer == null)
		{
			throw new IllegalStateException("Attempt to retrieve searchInputTransformer off uninitialised custom field searcher.");
		}
		return searchInputTransformer;
	}

	@Override
	public SearchRenderer getSearchRenderer()
	{
		if (searchRenderer == null)
		{
			throw new IllegalStateException("Attempt to retrieve searchRenderer off uninitialised custom field searcher.");
		}
		return searchRenderer;
	}

	@Override
	public CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler()
	{
		if (customFieldSearcherClauseHandler == null)
		{
			throw new IllegalStateException("Attempt to retrieve customFieldSearcherClauseHandler off uninitialised custom field searcher.");
		}
		return customFieldSearcherClauseHandler;
	}

	@Override
	public void init(CustomField customField)
	{

		// The clause names are read once here and then passed to both the renderer and the input
		// transformer.
		this.clauseNames = customField.getClauseNames();
		final FieldVisibilityManager fieldVisibilityManager = JiraComponentCache.getFieldVisibilityManager();

		final JqlOperandResolver operandResolver =JiraComponentCache.getJqlOperandResolver();
		final QueryContextConverter queryContextConverter = JiraComponentCache.getQueryContextConverter();
		this.customFieldInputHelper = JiraComponentCache.getCustomFieldInputHelper();
		final MultiClauseDecoratorContextFactory.Factory multiClauseDecoratorContextFactoryFactory = JiraComponentCache.getMultiClauseDecoratorContextFactory();

		// This indexer is the only document indexer listed in the searcher information built
		// below.
		final ValueDocumentIndexer fieldSearcherInformation = new ValueDocumentIndexer(fieldVisibilityManager, customField);
		// The converter is used by the clause query factory to turn JQL operand values into the
		// terms it matches against the index.
		final SimpleIndexValueConverter indexValueConverter = new SimpleIndexValueConverter(false);
		CustomFieldParamValueProvider fieldSortHelper = new CustomFieldParamValueProvider();

		// The field is wrapped in an AtomicReference as the CustomFieldSearcherInformation
		// constructor expects; the indexer list holds just the one indexer.
		this.searcherInformation =  new CustomFieldSearcherInformation(customField.getId(), customField.getNameKey(), Collections.singletonList(fieldSearcherInformation), new AtomicReference<CustomField>(customField));
		this.searchRenderer = new TestCaseRenderer(clauseNames, getDescriptor(), customField, fieldSortHelper, fieldVisibilityManager);
		// This line depends on the order above: it reads `searcherInformation.getId()`, so
		// `searcherInformation` must already be assigned.
		this.searchInputTransformer = new CustomFieldInputTransformer(searcherInformation.getId(), clauseNames, customField, operandResolver,queryContextConverter, customFieldInputHelper);

		// The handler combines four parts. It validates exact text through a
		// component-factory-built validator, queries actual values under the field id, and derives
		// query context from a field context factory wrapped by the multi-clause decorator. It
		// allows only equality operators plus EMPTY.
		this.customFieldSearcherClauseHandler = new SimpleCustomFieldClauseContextHandler(
               (ClauseValidator) JiraComponentCache.getComponentFactory().createObject(ExactTextCustomFieldValidator.class, customField),
                new ActualValueCustomFieldClauseQueryFactory(customField.getId(), operandResolver, indexValueConverter, false),
                multiClauseDecoratorContextFactoryFactory.create(
                        (ClauseContextFactory) JiraComponentCache.getComponentFactory().createObject(CustomFieldClauseContextFactory.class, customField), false),
                OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY, JiraDataTypes.TEXT);
	}


}
