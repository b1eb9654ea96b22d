/*
 * Holds the data of one test session: its id, name and status, the ids of its related issue and
 * project, a history map, a list of raised issues and a flag for updates made after completion.
 * Apart from plain get and set methods, getLastChange derives the latest date from the history
 * values.
 */
package com.zalviria.jira.plugin.synapse.model;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class TestSessionModel {
	private Long id;
	private String name;
	private String status;
	private Long relatedIssue;
	private Long relatedProject;
	/**
	 * Read by getLastChange, which expects every value to be a Date.
	 */
	private Map history;
	
	private List raisedIssues;
	
	private boolean updatedAfterComplete;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public Long getRelatedIssue() {
		return relatedIssue;
	}
	public void setRelatedIssue(Long relatedIssue) {
		this.relatedIssue = relatedIssue;
	}
	public Long getRelatedProject() {
		return relatedProject;
	}
	public void setRelatedProject(Long relatedProject) {
		this.relatedProject = relatedProject;
	}
	public Map getHistory() {
		return history;
	}
	public void setHistory(Map history) {
		this.history = history;
	}
	/**
	 * Keeps the latest Date among the history values and ignores the keys. Returns null for an
	 * empty history. It throws a NullPointerException if no history was ever set, and a
	 * ClassCastException on a value that is not a Date.
	 */
	public Date getLastChange(){
		Date last = null;
		for(Iterator i = history.entrySet().iterator();i.hasNext();){
			Map.Entry me = (Entry)i.next();
			if(last == null || last.before((Date)me.getValue())){
				last = (Date)me.getValue();
			}
		}
		return last;
	}
	public List getRaisedIssues() {
		return raisedIssues;
	}
	public void setRaisedIssues(List raisedIssues) {
		this.raisedIssues = raisedIssues;
	}
	
	public void setUpdatedAfterComplete(boolean updatedAfterComplete) {
		this.updatedAfterComplete = updatedAfterComplete;
	}
	public boolean isUpdatedAfterComplete() {
		return updatedAfterComplete;
	}
	@Override
	public final String toString() {
		return "TestSessionModel [id=" + id + ", name=" + name + ", status="
				+ status + ", relatedIssue=" + relatedIssue
				+ ", relatedProject=" + relatedProject + ", history=" + history
				+ ", raisedIssues=" + raisedIssues + ", updatedAfterComplete="
				+ updatedAfterComplete + "]";
	}
}
