/*
 * Supplies search, sort and statistics support for a text custom field, building every helper in
 * init from the field and from components fetched through JiraComponentCache. Until init has run,
 * each getter throws IllegalStateException instead of returning null, so the searcher must be
 * initialised for its field before use. The clause handler built in init validates values as exact
 * text, queries the actual stored values, and accepts the equality operators plus EMPTY on the
 * TEXT data type. Sorting and statistics both go through a FieldStatisticsMapper created on each
 * request.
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

@SuppressWarnings({ "unused" })

public class ReqFieldSearcher extends AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher, SortableCustomFieldSearcher, CustomFieldStattable
{

    // Written by init and read by the getters, possibly from other threads; volatile makes the
    // assigned references visible to those readers.
    private volatile CustomFieldSearcherInformation searcherInformation;
    private volatile SearchInputTransformer searchInputTransformer;
    private volatile SearchRenderer searchRenderer;
    private volatile CustomFieldSearcherClauseHandler customFieldSearcherClauseHandler;
    private volatile ClauseNames clauseNames;
    // Unlike the fields above, this one is not volatile. It is set in init and handed to the input
    // transformer and to every FieldStatisticsMapper.
    private CustomFieldInputHelper customFieldInputHelper;
    

    public ReqFieldSearcher()
    {
    }

    // Reuses the statistics mapper as the sorter, so the same initialisation check applies.
    public LuceneFieldSorter getSorter(CustomField customfield)
    {
        return getStatisticsMapper(customfield);
    }

    public StatisticsMapper getStatisticsMapper(CustomField customField)
    {
        // clauseNames serves as the sign that init ran, since it is the first field init assigns.
        if (clauseNames == null)
        {
            throw new IllegalStateException("Attempt to retrieve Statistics Mapper off uninitialised custom field searcher.");
        }
        return new FieldStatisticsMapper(this, customField, customFieldInputHelper);
    }

    public SearcherInformation getSearchInformation()
    {
        // Each getter refuses to return null and fails fast with a message naming the missing
        // piece.
        if (searcherInformation == null)
        {
            throw new IllegalStateException("Attempt to retrieve SearcherInformation off uninitialised custom field searcher.");
        }

        return searcherInformation;
    }

    public SearchInputTransformer getSearchInputTransformer()
    {
        if (searchInputTransformer == null)
        {
            throw new IllegalStateException("Attempt to retrieve searchInputTransformer off uninitialised custom field searcher.");
        }

        return searchInputTransformer;
    }

    public SearchRenderer getSearchRenderer()
    {
        if (searchRenderer == null)
        {
            throw new IllegalStateException("Attempt to retrieve searchRenderer off uninitialised custom field searcher.");
        }
        else
        {
            return searchRenderer;
        }
    }

    public CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler()
    {
        if (customFieldSearcherClauseHandler == null)
        {
            throw new IllegalStateException("Attempt to retrieve customFieldSearcherClauseHandler off uninitialised custom field searcher.");
        }
        else
        {
            return customFieldSearcherClauseHandler;
        }
    }

    // searcherInformation must be built before searchInputTransformer, because the transformer
    // takes its id.
    @Override
    public void init(CustomField customField)
    {
        clauseNames = customField.getClauseNames();
        FieldVisibilityManager fieldVisibilityManager = JiraComponentCache.getFieldVisibilityManager();
        JqlOperandResolver operandResolver = JiraComponentCache.getJqlOperandResolver();
        QueryContextConverter queryContextConverter = JiraComponentCache.getQueryContextConverter();
        customFieldInputHelper = JiraComponentCache.getCustomFieldInputHelper();
        MultiClauseDecoratorContextFactory.Factory clauseContextFactoryFactory = JiraComponentCache.getMultiClauseDecoratorContextFactory();
        // ValueDocumentIndexer is the only indexer registered for this searcher, passed as a
        // singleton list.
        ValueDocumentIndexer fieldSearcherInformation = new ValueDocumentIndexer(fieldVisibilityManager, customField);
        SimpleIndexValueConverter indexValueConverter = new SimpleIndexValueConverter(false);
        CustomFieldParamValueProvider fieldSortHelper = new CustomFieldParamValueProvider();

        // The AtomicReference carries the field that this searcher information describes.
        searcherInformation = new CustomFieldSearcherInformation(customField.getId(), customField.getNameKey(), Collections.singletonList(fieldSearcherInformation), new AtomicReference<CustomField>(customField));
        // The renderer gets the plugin descriptor and a CustomFieldParamValueProvider alongside
        // the clause names and field.
        searchRenderer = new RequirementSearchRenderer(clauseNames, this.getDescriptor(), customField, fieldSortHelper, fieldVisibilityManager);
        searchInputTransformer = new CustomFieldInputTransformer(searcherInformation.getId(), clauseNames, customField, operandResolver, queryContextConverter, customFieldInputHelper);
        // The validator and the context factory are created through the component factory, with
        // the field as their sole constructor argument. The context factory is then wrapped by the
        // multi-clause decorator factory before being passed in.
        customFieldSearcherClauseHandler = new SimpleCustomFieldClauseContextHandler(
                (ClauseValidator) JiraComponentCache.getComponentFactory().createObject(ExactTextCustomFieldValidator.class,
                    new Object[] {customField}),
                 new ActualValueCustomFieldClauseQueryFactory(customField.getId(), operandResolver, indexValueConverter, false),
                 clauseContextFactoryFactory.create((ClauseContextFactory) JiraComponentCache.getComponentFactory().createObject(CustomFieldClauseContextFactory.class,
                    new Object[] {customField}), false),
                 OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY, JiraDataTypes.TEXT);
    }







}
