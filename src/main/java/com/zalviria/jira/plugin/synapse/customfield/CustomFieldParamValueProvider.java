/*
 * Reads a custom field's value from submitted form values by converting the raw parameters through
 * the field's type. It reduces a list result to its first element. getStringValue delegates to
 * getValue, so both return the same object.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.transport.FieldValuesHolder;

import java.util.List;

public final class CustomFieldParamValueProvider implements CustomFieldValueProvider
{

    public final Object getStringValue(CustomField customField, FieldValuesHolder fieldValuesHolder)
    {
        return getValue(customField, fieldValuesHolder);
    }

    public final Object getValue(CustomField customField, FieldValuesHolder fieldValuesHolder)
    {
        CustomFieldParams customFieldParams = customField.getCustomFieldValues(fieldValuesHolder);
        final Object stringValueFromCustomFieldParams = customField.getCustomFieldType().getStringValueFromCustomFieldParams(customFieldParams);
        // A list such as ["A", "B"] yields "A" and an empty list yields null; any non-list result,
        // including null, is returned unchanged.
        if (stringValueFromCustomFieldParams instanceof List)
        {
            final List list = (List) stringValueFromCustomFieldParams;
            return !list.isEmpty() ? list.get(0) : null;
        }
        return stringValueFromCustomFieldParams;
    }
}
