/*
 * Collects, in a background thread, every test case below a parent issue that the user may see,
 * level by level, and turns each one into an option id of the test case custom field. The edit
 * servlet starts the thread with the operation id as its thread name. While it runs, the servlet
 * finds it again by that name to read getProgress. When the walk ends, the thread stores its list
 * of ids in the servlet's shared pendingResults map under the same name, where the servlet picks
 * it up.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import static com.zalviria.jira.plugin.synapse.SynapseUtil.createOption;
import static com.zalviria.jira.plugin.synapse.SynapseUtil.getOption;
import static com.zalviria.jira.plugin.synapse.SynapseUtil.getTestCaseField;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;

import java.util.ArrayList;
import java.util.List;

class TcCfThread extends Thread {
	
	private final Logger.Log log = JiraComponentCache.getLogger(TcCfThread.class);
	private String parentKey;
	private User user; 
	private String issueKey;
	private Project project;
	private IssueType issueType;
	/**
	 * Counts the issues checked for children during the walk; the request thread reads it while
	 * this thread is still running.
	 */
	private long progress;
	private TestCaseEditServlet servlet;
	
	public TcCfThread(final TestCaseEditServlet servlet, String operationId, String parentKey, User user, String issueKey, Project project, IssueType issueType){
		super(operationId);
		this.parentKey = parentKey;
		this.user = user;
		this.issueKey = issueKey;
		this.project = project;
		this.issueType = issueType;
		progress = 0;
		
	}
	@Override
	public void run(){
		TestCaseSearcher tcs = new TestCaseSearcher();
		MutableIssue parent = null;
		List tcs_list = new ArrayList();
		log.debug("parent tc " + parentKey);
		List ids = new ArrayList();
		// With a blank parent key nothing is walked and no result is ever stored.
		if(isNotBlank(parentKey)){
			parent = JiraComponentCache.getIssueManager2().getIssueObject(parentKey);
			try {
				if(tcs.isExistsChildsByUser(parent, null, user)){
					log.debug("has childs");
					List tcs_level = tcs.getTestCasesOfIssue(parent, user);
					tcs_list.addAll(tcs_level);
					if(tcs_level != null && !tcs_level.isEmpty()){
						boolean hasChilds = true;
						// Breadth-first: each pass asks every issue of the current level for its
						// children, and those children become the next level; the loop stops after
						// a pass that finds none. A parent with two children, one of which holds
						// three, gives passes of 2 and 3 issues, progress 5 and a list of 5 test
						// cases.
						while(hasChilds){
							List _tcs_level = new ArrayList();
							hasChilds = false;
							for(Object obj : tcs_level){
								log.debug("issues count " + tcs_level.size());
								Issue iss = (Issue)obj;
								if(tcs.isExistsChildsByUser(iss, null, user)){
									log.debug("tc " + iss.getKey() + " has children");
									List childs = tcs.getTestCasesOfIssue(iss, user);
									if(childs != null && !childs.isEmpty()){
										log.debug("children count " + childs.size());
										hasChilds = true;
										_tcs_level.addAll(childs);
									}
								}
								progress++;
							}
							tcs_level = new ArrayList();
							tcs_level.addAll(_tcs_level);
							tcs_list.addAll(_tcs_level);
						}
					}
					MutableIssue mi = null;
					if(isNotBlank(issueKey)){
						mi = JiraComponentCache.getIssueManager2().getIssueObject(issueKey);
					}
					// Options are made against the edited issue when issueKey names one, else
					// against project and issue type; with neither, a test case adds no id.
					for(Issue loopIssue : (List<Issue>) tcs_list){
						Option option = null;
						if(mi != null){
							log.debug("mutable not null");
							if(createOption(getTestCaseField(), mi, loopIssue.getKey())){
								option = getOption(getTestCaseField(), mi, loopIssue.getKey());
								if(option != null){
									ids.add(option.getOptionId().toString());
								}
							}
						}
						else if(project!=null && issueType!=null){
							log.debug("mutable null");
							if(createOption(getTestCaseField(), project, issueType, loopIssue.getKey())){
								option = getOption(getTestCaseField(), project, issueType, loopIssue.getKey());
								if(option != null){
									ids.add(option.getOptionId().toString());
								}
							}
						}
					}
				}
				log.debug("operation finished, publicing result: " + ids.toString());
				// Stored even when the parent has no children, so the poll then gets an empty
				// list; after an exception nothing is stored.
				TestCaseEditServlet.pendingResults.put(getName(), ids);
				
				
			} catch (Exception e) {
				log.error("Error while query all childs of tc " + parentKey + ": ", e);
			}
		}
	}
	public long getProgress(){
		return progress;
	}
}
