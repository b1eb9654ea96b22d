/*
 * Builds one JSON cell for a panel from an issue and a field id. A chain of checks on the id fills
 * the display text and, for some fields, a link, a tooltip or a separate sort value. After the
 * chain, null text is stored as empty, and orderableValue falls back to that text when no branch
 * set its own, so an id that matches no branch gives empty text and an empty orderable value.
 * JSONException from put is rethrown unchecked.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Turns one field of an issue (an id of SynapseUtil.getAvailableFields) into the cell a panel
 * shows: {text, link, tooltip, orderableValue}. The orderable value is what panels sort and filter
 * on: the key for the key, the user name for people, the state name for the state field.
 */
public class IssueParserService {
	/** The id SynapseUtil.getAvailableFields gives the bugs column. */
	private static final String BUGS_FIELD_ID = "111000111";

	public JSONObject parseField(Issue issue, String fieldId, CustomField testCaseField, CustomField requirementField,
			CustomField parentField, CustomField testSuiteField) {
		JSONObject cell = new JSONObject();
		try {
		String text = "";
		String orderable = null;
		if ("issue_key".equals(fieldId)) {
			text = issue.getKey();
			// Links are paths under the Jira context, e.g. /browse/SYN-7.
			cell.put("link", "/browse/" + issue.getKey());
			cell.put("tooltip", issue.getSummary());
		} else if ("summary".equals(fieldId)) {
			text = issue.getSummary();
		} else if ("description".equals(fieldId)) {
			text = issue.getDescription();
		} else if ("component".equals(fieldId)) {
			List<String> names = new ArrayList<String>();
			for (ProjectComponent component : nonNull(issue.getComponentObjects())) {
				names.add(component.getName());
			}
			text = StringUtils.join(names, ", ");
		} else if ("fix_version".equals(fieldId) || "affects_version".equals(fieldId)) {
			List<String> names = new ArrayList<String>();
			// One branch serves both version fields: the id picks getFixVersions or
			// getAffectedVersions, and a null collection gives empty text through nonNull.
			for (Version version : nonNull("fix_version".equals(fieldId) ? issue.getFixVersions() : issue.getAffectedVersions())) {
				names.add(version.getName());
			}
			text = StringUtils.join(names, ", ");
		} else if ("priority".equals(fieldId)) {
			text = issue.getPriorityObject() == null ? "" : issue.getPriorityObject().getName();
		} else if ("status".equals(fieldId)) {
			text = issue.getStatusObject().getName();
		} else if ("assignee".equals(fieldId) || "reporter".equals(fieldId)) {
			com.atlassian.crowd.embedded.api.User user = "assignee".equals(fieldId) ? issue.getAssigneeUser() : issue.getReporterUser();
			text = user == null ? "" : user.getDisplayName();
			// The cell shows the display name but sorts and filters on the user name; with no user
			// both are empty.
			orderable = user == null ? "" : user.getName();
		} else if ("creation_date".equals(fieldId) || "update_date".equals(fieldId)) {
			Date date = "creation_date".equals(fieldId) ? issue.getCreated() : issue.getUpdated();
			text = date == null ? "" : new SimpleDateFormat("dd/MMM/yy").format(date);
			// The shown dd/MMM/yy text would not sort by time, so the sort value is the
			// millisecond time padded to 19 digits: 1000 ms gives 0000000000000001000, which comes
			// before 20000 ms as 0000000000000020000.
			orderable = date == null ? "" : String.format("%019d", date.getTime());
		} else if ("last_comment".equals(fieldId)) {
			Comment last = null;
			for (Comment comment : JiraComponentCache.getCommentManager2().getComments(issue)) {
				// The latest comment is picked by creation time; on equal times the first one met
				// stays, because before is strict.
				if (last == null || last.getCreated().before(comment.getCreated())) {
					last = comment;
				}
			}
			text = last == null ? "" : last.getBody();
		} else if ("attachment".equals(fieldId)) {
			List<String> names = new ArrayList<String>();
			for (Attachment attachment : nonNull(issue.getAttachments())) {
				names.add(attachment.getFilename());
			}
			text = StringUtils.join(names, ", ");
		} else if (BUGS_FIELD_ID.equals(fieldId)) {
			List<String> keys = new ArrayList<String>();
			// Keys of the issues that BugService.getBugByTestCase returns, joined in the order it
			// gives them.
			for (Object bug : new BugService().getBugByTestCase(issue)) {
				keys.add(((Issue) bug).getKey());
			}
			text = StringUtils.join(keys, ", ");
		} else if (fieldId != null && fieldId.startsWith("customfield_")) {
			CustomField field = JiraComponentCache.getCustomFieldManager2().getCustomFieldObject(fieldId);
			Object value = field == null ? null : issue.getCustomFieldValue(field);
			// Collection values show option values for Option elements and toString text for
			// anything else, joined with ", ".
			if (value instanceof Collection) {
				List<String> values = new ArrayList<String>();
				for (Object element : (Collection) value) {
					values.add(element instanceof Option ? ((Option) element).getValue() : String.valueOf(element));
				}
				text = StringUtils.join(values, ", ");
			} else if (field != null && field.equals(SynapseUtil.getTestCaseStateField())) {
				text = SynapseUtil.getTestCaseStateForIssue(issue);
			} else if (value != null) {
				text = value.toString();
			}
			// The parent field's text is used as the key in a link, so text SYN-3 gives
			// /browse/SYN-3; blank text gets no link.
			if (field != null && field.equals(parentField) && StringUtils.isNotBlank(text)) {
				cell.put("link", "/browse/" + text);
			}
		}
		cell.put("text", StringUtils.defaultString(text));
		cell.put("orderableValue", orderable == null ? StringUtils.defaultString(text) : orderable);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return cell;
	}

	/**
	 * A null collection from the issue becomes an empty list, so the join gives empty text instead
	 * of failing in the loop.
	 */
	private static <T> Collection<T> nonNull(Collection<T> values) {
		return values == null ? new ArrayList<T>() : values;
	}
}
