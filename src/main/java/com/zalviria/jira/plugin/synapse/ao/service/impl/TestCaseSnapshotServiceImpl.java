/*
 * Saves what a test case's fields held at the time it was added to a test run, and reads those
 * snapshots back. store writes one TestCaseSnapshot row, keyed by the case issue and the plan
 * issue, then one FieldSnapshot child row per available field; each child holds the parsed JSON
 * and a sortable string. The query methods start from the snapshots of one run (TEST_PLAN_ID).
 * They narrow that set by joining FieldSnapshot rows on field ID and orderable value, and pass
 * snapshot IDs from one step to the next as comma-joined SQL lists. replaceParentByTestRunAndKeys
 * rewrites the snapshots that have a parent requirement, swaps the matching test-case options on
 * the run issue and reports its progress to an Operation.
 */
package com.zalviria.jira.plugin.synapse.ao.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.model.FieldSnapshot;
import com.zalviria.jira.plugin.synapse.ao.model.TestCaseSnapshot;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.IssueParserService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;

public class TestCaseSnapshotServiceImpl implements TestCaseSnapshotService {
    
	private final ActiveObjects ao;
    private static final Log log = JiraComponentCache.getLogger(TestCaseSnapshotService.class);
    
    /**
     * Preconditions.checkNotNull throws NullPointerException at construction when no ActiveObjects
     * is given.
     */
    public TestCaseSnapshotServiceImpl(ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    /**
     * Returns null when caseIssue is null. planIssue is read without a check, so it must be
     * non-null; its ID becomes the snapshot's test plan ID.
     */
    @Override
    public TestCaseSnapshot store(Issue caseIssue, Issue planIssue) {
    	log.debug("Store issue");
    	if(caseIssue != null){
    		log.debug("Issue key "+caseIssue.getKey());
    		IssueParserService issueParserService = ServiceFactory.getInstance().getIssueParserService();
        
    		TestCaseSnapshot issueSnapshot = ao.create(TestCaseSnapshot.class);
    		Project project = caseIssue.getProjectObject();
    		issueSnapshot.setIssueId(caseIssue.getId());
    		issueSnapshot.setTestPlanId(planIssue.getId());
    		
    		issueSnapshot.setProjectKey(project.getKey());
    		// The issue number is the long parsed from whatever SynapseUtil.filterNonDigits leaves
    		// of the issue key.
    		issueSnapshot.setIssueNum(Long.parseLong(SynapseUtil.filterNonDigits(caseIssue.getKey())));
    		// Persists the parent row's values before any FieldSnapshot row is linked to it.
    		issueSnapshot.save();
        
    		List<Map<String, String>> snapshotFields = SynapseUtil.getAvailableFields();
        
    		CustomField cfTestCaseField = SynapseUtil.getTestCaseField();
    		SynapseUtil.getTestCaseStateField();
    		CustomField cfRequirementField = SynapseUtil.getRequirementField();
    		CustomField cfParentRequirementField = SynapseUtil.getParentRequirementField();
    		CustomField cfTestSuiteField = SynapseUtil.getTestSuiteField();
        
    		// Each field is parsed in its own try block, so a failure on one field is logged and
    		// skipped. The snapshot is still returned with the other fields.
    		for (Map<String, String> tcfField : snapshotFields) {
    		    try {
    		       JSONObject value = issueParserService.parseField(caseIssue, tcfField.get("id").toString(), cfTestCaseField, cfRequirementField, cfParentRequirementField, cfTestSuiteField);
    		       // create AO object
    		       FieldSnapshot modelField = ao.create(FieldSnapshot.class);
    		       modelField.setCFId(tcfField.get("id").toString());
    		       // The orderable value is the string that sorting and the FIELD_ORDERABLE_VALUE
    		       // filters compare. Fields without one get "", so they compare as empty.
    		       if (value.has("orderableValue")) {
        			   modelField.setCFOrderableValue(value.getString("orderableValue"));
    		       } else {
        			   modelField.setCFOrderableValue("");
    		       }
    		       // The complete parsed JSON is kept alongside the orderable value;
    		       // replaceParentByTestRunAndKeys reads it back later, for example to get the
    		       // parent's "text".
    		       modelField.setCFValue(value.toString());
        		   modelField.setIssueSnapshot(issueSnapshot);
        		   log.debug("Saving snapshot for field "+tcfField.get("id"));
        		   modelField.save();
        		   log.debug("saved");
    		   } catch (Exception e) {
    		       log.error("Error parsing field "+tcfField.get("id")+" from issue: ", e);
    		   }
    		}
    		return issueSnapshot;
    	}
        return null;
    }

    @Override
    public List list() {
        // Returns the snapshots of every run, not filtered by plan or issue.
        return Lists.newArrayList(ao.find(TestCaseSnapshot.class));
    }

    @Override
    public List getByTestRunAndIds(Long testRunId, List issueIds) {
    	try{
    		log.debug("----> getByTestRunAndIds");
    		log.debug("TestRun id: " + testRunId);
    		log.debug("TC ids: " + issueIds);
    		String ids = "";
    		// Joins the IDs with ", ", so [5, 9] becomes "ISSUE_ID IN (5, 9)". Any exception in
    		// this method is logged, and null is returned instead of a list.
    		for (Long id: (List<Long>) issueIds) {
    			if (ids.length() > 0) {
    				ids += ", ";
    			}
    			ids += id;
    		}
    		Query query = Query.select().where("TEST_PLAN_ID = ? AND ISSUE_ID IN (" + ids + ")", testRunId);
    		log.debug("Searching test case snapshots: " + query.getWhereClause());
    		List<TestCaseSnapshot> dbsnapshots = Lists.newArrayList(ao.find(TestCaseSnapshot.class, query));
    		return dbsnapshots;
    	}  catch (Exception e) {
    		log.error("Error: ", e);
    	}
    	return null;
   }

    @Override
    public Map getByTestRunAndKeys(Long testRunId, String term, String condition, String assignee, String state, int page, int pageSize) {
    	Map result = new HashMap();
    	List<TestCaseSnapshot> dbsnapshots = new ArrayList();
    	Long totalCount = null;
    	try{
    		log.debug("----> getByTestRunAnKeys");
    		log.debug("test run id: " + testRunId);
    		log.debug("orderBy: " + term);
    		log.debug("orderType: " + condition);
    		log.debug("assignee: " + assignee);
    		log.debug("state: " + state);
    		String ids = null;
    		Query query = Query.select().alias(TestCaseSnapshot.class, "TC").where("TC.TEST_PLAN_ID = ?", testRunId);
    		List<TestCaseSnapshot> snapshots = new ArrayList();
    		// Starts as the size of the whole run; it is overwritten when an assignee or state
    		// filter is applied.
    		totalCount = new Long(ao.count(TestCaseSnapshot.class, query));
    		// With a filter set, all rows of the run are fetched unpaged, because the filter step
    		// narrows them by ID afterwards. Only the rows of the last query applied are sorted
    		// and paged. Pages are zero-based: page 2 with pageSize 20 gives offset 40.
    		if (StringUtils.isNotBlank(assignee) || StringUtils.isNotBlank(state)) {
    			snapshots = Lists.newArrayList(ao.find(TestCaseSnapshot.class, query));
    		} else {
    			snapshots = sortedPage(query, term, condition, page, pageSize);
    		}
    		// Keeps only the snapshots whose 'assignee' field row has exactly the given orderable
    		// value.
    		if (StringUtils.isNotBlank(assignee) && !snapshots.isEmpty()) {
    			ids = "";
    			for (TestCaseSnapshot snapshot: snapshots) {
    				if (ids.length() > 0) {
    					ids += ", ";
    				}
    				ids += snapshot.getID();
    			}
    	        query = Query.select().
    	          join(FieldSnapshot.class, "TC.ID = F.ISSUE_SNAPSHOT_ID").
    		      alias(TestCaseSnapshot.class, "TC").
    		      alias(FieldSnapshot.class, "F").
    		      where(
    		          "TC.ID IN (" + ids + ")" +
    		          " AND F.FIELD_ID = 'assignee'" +
    		          " AND F.FIELD_ORDERABLE_VALUE = ?",
    		          assignee
    		       );
	            totalCount = new Long(ao.count(TestCaseSnapshot.class, query));
	    		// Paging happens here only when no state filter follows; otherwise every matched
	    		// row is passed on to the state step.
	    		if (StringUtils.isBlank(state)) {
	    			snapshots = sortedPage(query, term, condition, page, pageSize);
	    		} else {
	    			snapshots = Lists.newArrayList(ao.find(TestCaseSnapshot.class, query));
	    		}
    		}
    		// The state step matches on the ID of SynapseUtil's test case state field and can
    		// follow the assignee step, so both filters then apply.
    		if (StringUtils.isNotBlank(state) && !snapshots.isEmpty()) {
    			ids = "";
    			for (TestCaseSnapshot snapshot: snapshots) {
    				if (ids.length() > 0) {
    					ids += ", ";
    				}
    				ids += snapshot.getID();
    			}
    	        query = Query.select().
    	          join(FieldSnapshot.class, "TC.ID = F.ISSUE_SNAPSHOT_ID").
    		      alias(TestCaseSnapshot.class, "TC").
    		      alias(FieldSnapshot.class, "F").
    		      where(
    		          "TC.ID IN (" + ids + ")" +
    		          " AND F.FIELD_ID = '" + SynapseUtil.getTestCaseStateField().getId() + "'" +
    		          " AND F.FIELD_ORDERABLE_VALUE = ?",
    		          state
    		       );
	            totalCount = new Long(ao.count(TestCaseSnapshot.class, query));
	    		snapshots = sortedPage(query, term, condition, page, pageSize);
    		}
    	    log.debug("totalCount: " + totalCount);
    	    // Rounds up: 45 rows with pageSize 20 gives 2 full pages plus a remainder of 5, so 3
    	    // pages. A pageSize of 0 throws ArithmeticException, which the catch logs, and the map
    	    // comes back without snapshots.
    	    int pages = (int)(totalCount/pageSize);
    	    if (totalCount%pageSize > 0) {
    	      pages++;
    	    }
    	    log.debug("pages: " + pages);
    	    if (pages > 1) {
    	      result.put("pages", pages);
    	    }
    		result.put("snapshots", snapshots);
    	}  catch (Exception e) {
    		log.error("Error: ", e);
    	}
    	log.debug("result: " + result);
   	
    	return result;
    }

    /**
     * One page of the query's rows, sorted by the orderable value of the field term, ASC or DESC in
     * any case; without a field, or with another direction, the database pages them unsorted.
     */
    private List<TestCaseSnapshot> sortedPage(Query query, String term, String condition, int page, int pageSize) {
    	// A blank term, or a condition such as "up", falls through to plain database paging
    	// without any sort order.
    	if (StringUtils.isBlank(term) || !("ASC".equalsIgnoreCase(condition) || "DESC".equalsIgnoreCase(condition))) {
    		return Lists.newArrayList(ao.find(TestCaseSnapshot.class, query.offset(page*pageSize).limit(pageSize)));
    	}
    	// The sort key lives in child rows, so every matching row is loaded and sorted and paged
    	// in memory.
    	List<TestCaseSnapshot> rows = Lists.newArrayList(ao.find(TestCaseSnapshot.class, query));
    	final Map<TestCaseSnapshot, String> values = new HashMap<TestCaseSnapshot, String>();
    	for (TestCaseSnapshot snapshot : rows) {
    		// Snapshots without the term field keep "", so they come first when sorting ascending.
    		// If the field appears more than once, the last match wins.
    		values.put(snapshot, "");
    		for (FieldSnapshot field : snapshot.getFieldSnapshots()) {
    			if (term.equals(field.getCFId())) {
    				values.put(snapshot, StringUtils.defaultString(field.getCFOrderableValue()));
    			}
    		}
    	}
    	Comparator<TestCaseSnapshot> byValue = new Comparator<TestCaseSnapshot>() {
    		public int compare(TestCaseSnapshot a, TestCaseSnapshot b) {
    			// Uses String ordering, which is case-sensitive and lexicographic, so "10" sorts
    			// before "9".
    			return values.get(a).compareTo(values.get(b));
    		}
    	};
    	Collections.sort(rows, "DESC".equalsIgnoreCase(condition) ? Collections.reverseOrder(byValue) : byValue);
    	// Both bounds are clamped to the size. With 45 rows and pageSize 20, page 2 yields rows
    	// 40–44 and page 3 yields an empty list.
    	return new ArrayList<TestCaseSnapshot>(rows.subList(Math.min(page * pageSize, rows.size()), Math.min((page + 1) * pageSize, rows.size())));
    }

    @Override
    public int getCountByTestRunAndKeysAndFieldValue(Long testRunId, String fieldId, String fieldValue) {
    	HashMap result = new HashMap();
    	List<TestCaseSnapshot> dbsnapshots = new ArrayList();
    	try{
    		log.debug("----> getCountByTestRunAndKeysAndFieldValue");
    		log.debug("test run id: " + testRunId);
    		String ids = null;
    		Query query = Query.select().alias(TestCaseSnapshot.class, "TC").where("TC.TEST_PLAN_ID = ?", testRunId);
        	List<TestCaseSnapshot> snapshots = Lists.newArrayList(ao.find(TestCaseSnapshot.class, query));
	    	ids = "";
	    	for (TestCaseSnapshot snapshot: snapshots) {
	    		if (ids.length() > 0) {
	    			ids += ", ";
	    		}
	    		ids += snapshot.getID();
	    	}
	    	String idFilter = "";
	    	if (ids.length() > 0) {
	    	  idFilter = "TC.ID IN (" + ids + ") AND "; 
	    	} else {
	    	  return 0;
	    	}
	        query = Query.select().
	          join(FieldSnapshot.class, "TC.ID = F.ISSUE_SNAPSHOT_ID").
		      alias(TestCaseSnapshot.class, "TC").
		      alias(FieldSnapshot.class, "F").
		      where(
		    		  idFilter +
		          "F.FIELD_ID = ?" +
		          " AND F.FIELD_ORDERABLE_VALUE = ?",
		          fieldId, fieldValue
		       );
	    	int totalCount = ao.count(TestCaseSnapshot.class, query);
	    	return totalCount;

    	}  catch (Exception e) {
    		log.error("Error: ", e);
    	}

    	log.debug("result: " + result);
    	return -1;
    }

    @Override
    public Map replaceParentByTestRunAndKeys(Issue testRunIssue, Operation operation) {
    	CustomField parentRequirementCF = SynapseUtil.getParentRequirementField();
        CustomField testCaseCF = SynapseUtil.getTestCaseField();
 
    	IssueManager im = JiraComponentCache.getIssueManager2();
    	
    	// prepare result
    	Map result = new HashMap();
    	List<MutableIssue> removedIssues = new ArrayList<MutableIssue>();
    	List addedIssues = new ArrayList();
    	
    	log.debug("----> replaceParentByTestRunAndKeys");
		log.debug("test run id: " + testRunIssue.getId());
		String ids = null;
		Query query = Query.select().alias(TestCaseSnapshot.class, "TC").where("TC.TEST_PLAN_ID = ?", testRunIssue.getId());
		List<TestCaseSnapshot> snapshots = new ArrayList();
		Long totalCount = new Long(ao.count(TestCaseSnapshot.class, query));
		snapshots = Lists.newArrayList(ao.find(TestCaseSnapshot.class, query));
		// Written into a cleared parent field; it has the orderable value "" and nothing else.
		JSONObject emptyValue = new JSONObject();
		try {
			emptyValue.put("orderableValue", "");
		} catch (JSONException e) {
			log.error("Unable to create empty field object: ", e);
		}
		log.debug("totalCount: " + totalCount);
		// Progress uses long integer division. With 8 snapshots, total is 10: the first pass
		// reports 1*100/10/2 = 5 and the last reports 40, so this method stays below 50.
		Long total = totalCount+2L;
		Long index = 0L;
		for (TestCaseSnapshot snapshot: snapshots) {
			log.debug("Modify snapshot " + snapshot.getID() + " " + snapshot.getIssueId() + ": " + snapshot.toString());
			boolean needReplace = false;
			FieldSnapshot[] fieldSnapshots = snapshot.getFieldSnapshots();
			// Restore field model from ORM 
			String parentKey = null;
	        String subtestKey = null;
	        FieldSnapshot parentFieldSnapshot = null;

			// Stops at the first parent field whose JSON parses. The cleared values are saved only
			// further down, and only if an issue_key field is also found.
			for(FieldSnapshot f : fieldSnapshots) {
				
				log.debug("check field snapshot " + f.getCFValue());
				if (f.getCFId().equalsIgnoreCase(parentRequirementCF.getId())) {
					try{
						JSONObject value = new JSONObject(f.getCFValue());
						parentKey = value.getString("text");
						log.debug("found parent " + parentKey);
						f.setCFValue(emptyValue.toString());
						f.setCFOrderableValue("");
						parentFieldSnapshot = f;
						break;
					}catch(JSONException e){
						log.error("Unable to restore field model from snapshot", e);
					}
				}
			}
			if (StringUtils.isNotBlank(parentKey)) {
				for(FieldSnapshot f : fieldSnapshots){
					log.debug("subtest check field snapshot " + f.getCFValue());
					// The issue_key field's orderable value is the subtest's key. The field is
					// rewritten with the parent's text, link, optional tooltip and orderable
					// value.
					if (f.getCFId().equalsIgnoreCase("issue_key")) {
						try{
							subtestKey = f.getCFOrderableValue();
							log.debug("found subtest " + subtestKey);
							JSONObject value = new JSONObject();
							value.put("text", parentKey);
							value.put("link", "/browse/"+parentKey);
							MutableIssue parentIssue = im.getIssueObject(parentKey);
							// A tooltip is added only when the parent key resolves to an issue.
							if (parentIssue != null) {
								value.put("tooltip", parentIssue.getSummary());
							}
							value.put("orderableValue", parentKey);
							f.setCFValue(value.toString());
							f.setCFOrderableValue(parentKey);
							f.save();
							parentFieldSnapshot.save();
							needReplace = true;
							break;
						}catch(Exception e){
							log.error("Unable to update test case snapshot :", e);
						}
					}
				}
			}
			if (needReplace) {
				log.debug("Add parent " + parentKey + " instead of " + subtestKey);
				// The subtest issue goes into the "delete" list only if it resolves. The option is
				// removed and the parent's option created in either case.
				MutableIssue subtestIssue = im.getIssueObject(subtestKey);
				log.debug("Delete subtest " + subtestKey);
				if (subtestIssue != null) {
					removedIssues.add(subtestIssue);
				} 
				SynapseUtil.removeOption(testCaseCF, testRunIssue, subtestKey);
				SynapseUtil.createOption(testCaseCF, testRunIssue, parentKey);
				addedIssues.add(SynapseUtil.getOption(testCaseCF, testRunIssue, parentKey));
			} else {
				// Also reached when no parent was found; subtestKey is then null.
				log.debug("Subtest " + subtestKey + "will stay in the field");
			}
			index++;
			double percent = index*100/total/2;
			log.debug("Set operation percent " + percent);
			operation.setPercent(percent);
		}
		result.put("delete", removedIssues);
		result.put("update", addedIssues);

    	return result;
    }
    
}
