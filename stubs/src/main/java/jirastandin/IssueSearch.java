/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.util.JqlCustomFieldId;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;

/**
 * Searching: evaluates a query's clause tree over the stored issues the user may browse (anonymous
 * users see none), orders the matches (issue id as the last, stable key), counts them, then cuts
 * the page. Also the saved filters (SearchRequestService).
 * <p>
 * Fields: project, issuetype, issue/key, status, priority, resolution, fixVersion, affectedVersion,
 * component (id or name; key for projects and issues), assignee, reporter (user name), category
 * (the project's category, id or name), parent, summary/description/environment/text (~: every
 * word of the text, "*" a wildcard), created/updated/duedate (dates), cf[N] (CustomField.getValue:
 * a String, or any element of a collection, options by Option.getValue(); exact match).
 * System field values match ignoring case. "!=" and "not in" never match an empty field.
 */
public class IssueSearch implements SearchService, SearchProvider, SearchRequestService {
	/** The system fields the stand-in searches (lower case); custom fields are "cf[N]". */
	static final java.util.Set<String> FIELDS = new java.util.HashSet<String>(Arrays.asList("project", "issuetype", "type", "issue", "key",
			"issuekey", "id", "parent", "status", "priority", "resolution", "fixversion", "fixforversion", "affectedversion", "component",
			"assignee", "reporter", "category", "summary", "description", "environment", "text", "created", "updated", "duedate"));
	private final IssueStore issues;
	private final PermissionManager permissions;

	public IssueSearch(IssueStore issues, PermissionManager permissions) {
		this.issues = issues;
		this.permissions = permissions;
	}

	public SearchResults search(User searcher, Query query, PagerFilter pager) {
		List<Issue> matches = find(searcher, query);
		PagerFilter page = pager == null ? PagerFilter.getUnlimitedFilter() : pager;
		int from = Math.min(page.getStart(), matches.size());
		int to = Math.max(from, Math.min(page.getEnd(), matches.size()));
		return new SearchResults(matches.subList(from, to), matches.size(), page);
	}

	public SearchResults search(Query query, User searcher, PagerFilter pager) {
		return search(searcher, query, pager);
	}

	public long searchCount(User searcher, Query query) {
		return find(searcher, query).size();
	}

	public long searchCount(Query query, User searcher) {
		return searchCount(searcher, query);
	}

	/** Every issue the user may browse that matches, in the query's order. */
	public List<Issue> find(User searcher, Query query) {
		List<Issue> matches = new ArrayList<Issue>();
		// An anonymous searcher gets no issues in this stub, whereas Jira searches as the
		// anonymous user and returns the issues that anyone may browse.
		if (searcher == null) {
			return matches;
		}
		Clause where = query == null ? null : query.getWhereClause();
		Map<Long, CustomField> fields = new HashMap<Long, CustomField>();
		for (StandInIssue issue : issues.getAllIssues()) {
			if (permissions.hasPermission(Permissions.BROWSE, issue, searcher) && (where == null || matches(where, issue, fields))) {
				matches.add(issue);
			}
		}
		if (query != null) {
			matches.sort(order(query.getOrderByClause().getSearchSorts(), fields));
		}
		return matches;
	}

	// ---- WHERE

	private boolean matches(Clause clause, Issue issue, Map<Long, CustomField> fields) {
		if (clause instanceof AndClause) {
			for (Clause sub : clause.getClauses()) {
				if (!matches(sub, issue, fields)) {
					return false;
				}
			}
			return true;
		}
		if (clause instanceof OrClause) {
			for (Clause sub : clause.getClauses()) {
				if (matches(sub, issue, fields)) {
					return true;
				}
			}
			return false;
		}
		if (clause instanceof TerminalClause) {
			return matches((TerminalClause) clause, issue, fields);
		}
		// Any other clause type, such as a NOT clause, throws here, unlike Jira, which evaluates
		// NOT by negating the clause inside it.
		throw new IllegalArgumentException("cannot evaluate " + clause);
	}

	private boolean matches(TerminalClause clause, Issue issue, Map<Long, CustomField> fields) {
		String field = clause.getName().trim().toLowerCase(Locale.ROOT);
		List<Object> values = clause.getValues();
		switch (clause.getOperator()) {
		case IS:
			return values(field, issue, fields).isEmpty();
		case IS_NOT:
			return !values(field, issue, fields).isEmpty();
		case EQUALS:
		case IN:
			return anyEquals(field, issue, fields, values);
		case NOT_EQUALS:
		case NOT_IN:
			return !values(field, issue, fields).isEmpty() && !anyEquals(field, issue, fields, values);
		case LIKE:
			// Text search here matches whole words, with "*" and "?" wildcards only, while Jira's
			// text index also stems words and drops stop words, so a term can match there but not
			// in this stub.
			return like(text(field, issue, fields), values);
		default:
			return compare(clause, field, issue, fields);
		}
	}

	private boolean anyEquals(String field, Issue issue, Map<Long, CustomField> fields, List<Object> wanted) {
		boolean exact = field.startsWith("cf[");
		for (String[] element : values(field, issue, fields)) {
			for (String name : element) {
				for (Object value : wanted) {
					if (value != null && name != null && (exact ? name.equals(value.toString()) : name.equalsIgnoreCase(value.toString().trim()))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** The field's elements on the issue, each with the names it matches by; none when the field is empty. */
	private List<String[]> values(String field, Issue issue, Map<Long, CustomField> fields) {
		List<String[]> elements = new ArrayList<String[]>();
		if (field.startsWith("cf[")) {
			Object value = customFieldValue(field, issue, fields);
			Collection<?> all = value instanceof Collection ? (Collection<?>) value : value == null ? new ArrayList<Object>() : Arrays.asList(value);
			for (Object element : all) {
				String text = elementText(element);
				if (text != null && !text.isEmpty()) {
					elements.add(new String[] { text });
				}
			}
			return elements;
		}
		switch (field) {
		case "project":
			Project project = issue.getProjectObject();
			add(elements, project == null ? null : new String[] { String.valueOf(project.getId()), project.getKey(), project.getName() });
			break;
		case "issuetype":
		case "type":
			IssueType type = issue.getIssueTypeObject();
			add(elements, type == null ? null : new String[] { type.getId(), type.getName() });
			break;
		case "issue":
		case "key":
		case "issuekey":
		case "id":
			add(elements, new String[] { issue.getKey(), String.valueOf(issue.getId()) });
			break;
		case "parent":
			Issue parent = issue.getParentObject();
			add(elements, parent == null ? null : new String[] { parent.getKey(), String.valueOf(parent.getId()) });
			break;
		case "status":
			Status status = issue.getStatusObject();
			add(elements, status == null ? null : new String[] { status.getId(), status.getName() });
			break;
		case "priority":
			Priority priority = issue.getPriorityObject();
			add(elements, priority == null ? null : new String[] { priority.getId(), priority.getName() });
			break;
		case "resolution":
			IssueStore.Resolution resolution = issues.getResolution(issue.getResolutionId());
			add(elements, resolution == null ? null : new String[] { resolution.id, resolution.name });
			break;
		case "fixversion":
		case "fixforversion":
			for (Version version : issue.getFixVersions()) {
				add(elements, new String[] { String.valueOf(version.getId()), version.getName() });
			}
			break;
		case "affectedversion":
			for (Version version : issue.getAffectedVersions()) {
				add(elements, new String[] { String.valueOf(version.getId()), version.getName() });
			}
			break;
		case "component":
			for (ProjectComponent component : issue.getComponentObjects()) {
				add(elements, new String[] { String.valueOf(component.getId()), component.getName() });
			}
			break;
		case "assignee":
			add(elements, issue.getAssigneeId() == null ? null : new String[] { issue.getAssigneeId() });
			break;
		case "reporter":
			add(elements, issue.getReporterId() == null ? null : new String[] { issue.getReporterId() });
			break;
		case "category":
			Project p = issue.getProjectObject();
			ProjectCategory category = p == null ? null : p.getProjectCategoryObject();
			add(elements, category == null ? null : new String[] { String.valueOf(category.getId()), category.getName() });
			break;
		case "summary":
		case "description":
		case "environment":
		case "text":
			String text = text(field, issue, fields);
			add(elements, text == null || text.trim().isEmpty() ? null : new String[] { text });
			break;
		case "created":
		case "updated":
		case "duedate":
			Date date = date(field, issue);
			add(elements, date == null ? null : new String[] { String.valueOf(date.getTime()) });
			break;
		default:
			throw new IllegalArgumentException("the stand-in cannot search the field " + field);
		}
		return elements;
	}

	private static void add(List<String[]> elements, String[] element) {
		if (element != null) {
			elements.add(element);
		}
	}

	private Object customFieldValue(String field, Issue issue, Map<Long, CustomField> fields) {
		Long id = JqlCustomFieldId.parseId(field);
		if (id == null) {
			throw new IllegalArgumentException("not a custom field: " + field);
		}
		CustomField customField = fields.get(id);
		if (customField == null && !fields.containsKey(id)) {
			CustomFieldManager manager = Components.get(CustomFieldManager.class);
			customField = manager == null ? null : manager.getCustomFieldObject(id);
			fields.put(id, customField);
		}
		if (customField == null) {
			return null;
		}
		CustomFieldSearcher searcher = customField.getCustomFieldSearcher();
		return searcher == null ? customField.getValue(issue) : indexed(searcher, customField, issue);
	}

	/** The searchable values that the searcher's indexers put into the issue's document under the field id. */
	private static List<String> indexed(CustomFieldSearcher searcher, CustomField customField, Issue issue) {
		Document document = new Document();
		for (FieldIndexer indexer : searcher.getSearchInformation().getRelatedIndexers()) {
			indexer.addIndex(document, issue);
		}
		List<String> values = new ArrayList<String>();
		for (Fieldable field : document.getFieldables(customField.getId())) {
			if (field.isIndexed()) {
				values.add(field.stringValue());
			}
		}
		return values;
	}

	/** The text an element of a custom field value matches by: an option's value, an issue's key, else toString(). */
	static String elementText(Object element) {
		if (element == null) {
			return null;
		}
		if (element instanceof Option) {
			return ((Option) element).getValue();
		}
		if (element instanceof Issue) {
			return ((Issue) element).getKey();
		}
		if (element instanceof User) {
			return ((User) element).getName();
		}
		return element.toString();
	}

	private String text(String field, Issue issue, Map<Long, CustomField> fields) {
		if (field.startsWith("cf[")) {
			StringBuilder text = new StringBuilder();
			for (String[] element : values(field, issue, fields)) {
				text.append(element[0]).append(' ');
			}
			return text.toString();
		}
		switch (field) {
		case "summary":
			return issue.getSummary();
		case "description":
			return issue.getDescription();
		case "environment":
			return issue.getEnvironment();
		case "text":
			return issue.getSummary() + " " + (issue.getDescription() == null ? "" : issue.getDescription()) + " "
					+ (issue.getEnvironment() == null ? "" : issue.getEnvironment());
		default:
			throw new IllegalArgumentException("the stand-in cannot text-search the field " + field);
		}
	}

	/** Every word of the wanted text is a word of the field's text (ignoring case); "*" and "?" are wildcards. */
	static boolean like(String text, List<Object> wanted) {
		if (text == null || wanted.isEmpty() || wanted.get(0) == null) {
			return false;
		}
		List<String> words = Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
		boolean any = false;
		for (String term : wanted.get(0).toString().toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}*?]+")) {
			if (term.isEmpty() || term.replace("*", "").replace("?", "").isEmpty()) {
				continue;
			}
			any = true;
			Pattern pattern = Pattern.compile(Pattern.quote(term).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
			boolean found = false;
			for (String word : words) {
				if (pattern.matcher(word).matches()) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return any;
	}

	private static Date date(String field, Issue issue) {
		switch (field) {
		case "created":
			return issue.getCreated();
		case "updated":
			return issue.getUpdated();
		case "duedate":
			return issue.getDueDate();
		default:
			return null;
		}
	}

	private boolean compare(TerminalClause clause, String field, Issue issue, Map<Long, CustomField> fields) {
		Object wanted = clause.getValues().isEmpty() ? null : clause.getValues().get(0);
		Comparable<Object> actual = sortValue(field, issue, fields);
		if (wanted == null || actual == null) {
			return false;
		}
		Object bound = wanted;
		Object kind = actual;
		if (kind instanceof Date && !(wanted instanceof Date)) {
			bound = JqlParser.date(wanted.toString());
		} else if (kind instanceof Long && !(wanted instanceof Long)) {
			bound = numberOrText(wanted.toString());
		} else if (kind instanceof String) {
			bound = wanted.toString().toLowerCase(Locale.ROOT);
		}
		if (bound == null) {
			return false;
		}
		int c = actual.getClass() == bound.getClass() ? actual.compareTo(bound) : actual.toString().compareTo(bound.toString());
		switch (clause.getOperator()) {
		case LESS_THAN:
			return c < 0;
		case LESS_THAN_EQUALS:
			return c <= 0;
		case GREATER_THAN:
			return c > 0;
		case GREATER_THAN_EQUALS:
			return c >= 0;
		default:
			throw new IllegalArgumentException("cannot evaluate " + clause);
		}
	}

	// ---- ORDER BY

	private Comparator<Issue> order(List<SearchSort> sorts, Map<Long, CustomField> fields) {
		Comparator<Issue> order = (a, b) -> 0;
		for (SearchSort sort : sorts) {
			String field = sort.getField().trim().toLowerCase(Locale.ROOT);
			Comparator<Issue> byField = (a, b) -> {
				Comparable<Object> x = sortValue(field, a, fields);
				Comparable<Object> y = sortValue(field, b, fields);
				if (x == null || y == null) {
					return x == null ? (y == null ? 0 : 1) : -1;
				}
				return x.getClass() == y.getClass() ? x.compareTo(y) : x.toString().compareTo(y.toString());
			};
			order = order.thenComparing(sort.getSortOrder() == SortOrder.DESC ? byField.reversed() : byField);
		}
		return order.thenComparing((a, b) -> a.getId().compareTo(b.getId()));
	}

	/** What the field sorts by on the issue: a String (lower case), a Long or a Date; null when empty. */
	@SuppressWarnings("unchecked")
	private Comparable<Object> sortValue(String field, Issue issue, Map<Long, CustomField> fields) {
		Object value;
		switch (field) {
		case "key":
		case "issuekey":
		case "issue":
			value = String.format("%s-%019d", issue.getProjectObject() == null ? "" : issue.getProjectObject().getKey().toLowerCase(Locale.ROOT),
					issue.getNumber());
			break;
		case "id":
			value = issue.getId();
			break;
		case "created":
		case "updated":
		case "duedate":
			Date date = date(field, issue);
			value = date == null ? null : new Date(date.getTime());
			break;
		case "status":
			IssueStore.StandInStatus status = issues.getStatus(issue.getStatusId());
			value = status == null ? null : status.getSequence();
			break;
		case "priority":
			Priority priority = issue.getPriorityObject();
			value = priority == null ? null : numberOrText(priority.getId());
			break;
		case "assignee":
		case "reporter":
			User user = "assignee".equals(field) ? issue.getAssignee() : issue.getReporter();
			String name = "assignee".equals(field) ? issue.getAssigneeId() : issue.getReporterId();
			value = user != null ? user.getDisplayName() : name;
			break;
		default:
			List<String[]> elements = values(field, issue, fields);
			if (elements.isEmpty()) {
				value = null;
			} else {
				String[] first = elements.get(0);
				value = field.startsWith("cf[") || field.equals("summary") || field.equals("description") || field.equals("environment")
						? numberOrText(first[0]) : first[first.length - 1];
			}
		}
		if (value instanceof String) {
			value = ((String) value).toLowerCase(Locale.ROOT);
		}
		return (Comparable<Object>) value;
	}

	private static Object numberOrText(String text) {
		try {
			return Long.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return text;
		}
	}

	// ---- saved filters

	public Collection<SearchRequest> getFavouriteFilters(User user) {
		return user == null ? new ArrayList<SearchRequest>() : issues.getFavouriteFilters(user.getName());
	}

	public SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId) {
		User user = serviceContext.getLoggedInUser();
		SearchRequest filter = issues.getFilter(filterId, user == null ? null : user.getName());
		if (filter == null) {
			serviceContext.getErrorCollection().addErrorMessage("The filter with id '" + filterId + "' does not exist, or you may not see it.");
		}
		return filter;
	}
}
