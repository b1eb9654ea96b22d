/*
 * Moves a searcher's chosen values between three forms: request parameters, the FieldValuesHolder
 * entry under urlParameter, and a JQL clause. populateFromParams and populateFromQuery both fill
 * the holder through putValues, validateParams checks the held values against the field's options,
 * and getSearchClause builds the clause from them. Both sides use the null key of
 * CustomFieldParams, and an empty list removes the holder entry instead of storing an empty one.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.search.QueryContextConverter;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.transport.ActionParams;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Search input of the requirement, test case and test suite searchers. The form parameter named
 * by the searcher id carries option values (issue keys or suite names), and "-1" stands for an
 * empty field. The values become the clause "cf[N] = value", "cf[N] in (values)" or
 * "cf[N] is EMPTY" (ORed when values and "-1" are both chosen), and such clauses become form
 * values again.
 */
public class CustomFieldInputTransformer implements SearchInputTransformer
{
	/** The form value that stands for an empty field. */
	private static final String NONE = "-1";

	private final String urlParameter;
	private final ClauseNames clauseNames;
	private final CustomField customField;

	public CustomFieldInputTransformer(String urlParameter, ClauseNames clauseNames, CustomField customField,
			JqlOperandResolver operandResolver, QueryContextConverter queryContextConverter,
			CustomFieldInputHelper customFieldInputHelper)
	{
		this.urlParameter = urlParameter;
		this.clauseNames = clauseNames;
		this.customField = customField;
	}

	public void populateFromParams(User user, FieldValuesHolder fieldValuesHolder, ActionParams actionParams)
	{
		List<String> values = new ArrayList<String>();
		// Blank parameters are dropped and the rest trimmed, so " -1 " still counts as the empty
		// marker and " " adds nothing.
		String[] params = actionParams.getValuesForKey(urlParameter);
		if (params != null)
		{
			for (String param : params)
			{
				if (StringUtils.isNotBlank(param))
				{
					values.add(param.trim());
				}
			}
		}
		putValues(fieldValuesHolder, values);
	}

	/**
	 * Every chosen value other than "-1" must be the value of an option of the field; an unknown
	 * one (a mistyped key, say) is an error on the searcher's parameter.
	 */
	public void validateParams(User user, SearchContext searchContext, FieldValuesHolder fieldValuesHolder,
			I18nHelper i18nHelper, ErrorCollection errors)
	{
		// Each value other than -1 is looked up through getOptionForValue over every configuration
		// of the field, so a key held in any context passes.
		for (String value : customField.getCustomFieldValues(fieldValuesHolder).getValuesForNullKey())
		{
			if (!NONE.equals(value) && getOptionForValue(customField, value) == null)
			{
				errors.addError(urlParameter, i18nHelper.getText("com.zalviria.plugin.synapse.customfield.search.value.unknown",
						value, customField.getName()));
			}
		}
	}

	/** Takes the values of the "=", "in" and "is EMPTY" clauses on this field out of the query. */
	public void populateFromQuery(User user, FieldValuesHolder fieldValuesHolder, Query query, SearchContext searchContext)
	{
		List<String> values = new ArrayList<String>();
		// A null query or one with no where clause gives an empty list, and putValues then removes
		// the holder entry.
		if (query != null && query.getWhereClause() != null)
		{
			collectValues(query.getWhereClause(), values);
		}
		putValues(fieldValuesHolder, values);
	}

	public Clause getSearchClause(User user, FieldValuesHolder fieldValuesHolder)
	{
		List<String> values = new ArrayList<String>();
		boolean none = false;
		for (String value : customField.getCustomFieldValues(fieldValuesHolder).getValuesForNullKey())
		{
			// The -1 marker only sets the flag and blank values are skipped, so values ends up
			// with real option values only.
			if (NONE.equals(value))
			{
				none = true;
			}
			else if (StringUtils.isNotBlank(value))
			{
				values.add(value);
			}
		}
		// With nothing chosen the method returns null, so the searcher adds no clause to the
		// query.
		if (values.isEmpty() && !none)
		{
			return null;
		}
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		if (!values.isEmpty())
		{
			// All real values go into one in clause on the field's numeric id; chosen SYN-1 and
			// SYN-2 give a single clause with both.
			builder.where().customField(customField.getIdAsLong()).in(values.toArray(new String[values.size()]));
		}
		if (none)
		{
			// The or is added only when the in clause exists, so -1 alone gives just the is EMPTY
			// clause, and -1 with SYN-1 gives the in clause ORed with is EMPTY.
			if (!values.isEmpty())
			{
				builder.where().or();
			}
			builder.where().customField(customField.getIdAsLong()).isEmpty();
		}
		return builder.buildQuery().getWhereClause();
	}

	/** The option of the field, in any of its configurations, that has this value; null when none has. */
	static Option getOptionForValue(CustomField customField, String value)
	{
		// Schemes and their configs are walked in the order the field returns them and the first
		// match wins, so when two contexts hold an option with the same value the earlier one is
		// returned; the null parent id asks for a top-level option.
		for (FieldConfigScheme scheme : customField.getConfigurationSchemes())
		{
			for (FieldConfig config : scheme.getConfigs().values())
			{
				Option option = JiraComponentCache.getOptionsManager().getOptions(config).getOptionForValue(value, null);
				if (option != null)
				{
					return option;
				}
			}
		}
		return null;
	}

	private void putValues(FieldValuesHolder fieldValuesHolder, List<String> values)
	{
		// Removing the entry means the holder has nothing for this searcher when nothing was
		// chosen.
		if (values.isEmpty())
		{
			fieldValuesHolder.remove(urlParameter);
			return;
		}
		CustomFieldParams params = new CustomFieldParams(customField);
		// Values go under the null key, the one validateParams and getSearchClause read back with
		// getValuesForNullKey.
		params.put(null, values);
		fieldValuesHolder.put(urlParameter, params);
	}

	private void collectValues(Clause clause, List<String> values)
	{
		// A terminal clause on this field ends the descent: = and in give their values, an is
		// clause with no values gives -1, and any other operator on the field adds nothing; every
		// other clause has its sub-clauses searched.
		if (clause instanceof TerminalClause && isThisField(clause.getName()))
		{
			TerminalClause terminal = (TerminalClause) clause;
			if (terminal.getOperator() == Operator.EQUALS || terminal.getOperator() == Operator.IN)
			{
				// Values are added as they come, so cf[N] in (A, B) and cf[N] = C together give A,
				// B, C, and a value named twice is kept twice.
				for (Object value : terminal.getValues())
				{
					values.add(String.valueOf(value));
				}
			}
			else if (terminal.getOperator() == Operator.IS && terminal.getValues().isEmpty())
			{
				values.add(NONE);
			}
			return;
		}
		for (Clause sub : clause.getClauses())
		{
			collectValues(sub, values);
		}
	}

	private boolean isThisField(String name)
	{
		for (String fieldName : clauseNames.getJqlFieldNames())
		{
			// Names are compared ignoring case and surrounding spaces, so a clause name " Tests "
			// matches a field name "tests".
			if (fieldName.equalsIgnoreCase(StringUtils.trimToEmpty(name)))
			{
				return true;
			}
		}
		return false;
	}
}
