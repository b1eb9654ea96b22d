/*
 * Holds an identifier, a type and an ordered list of test suite names that can only be changed
 * through its add, remove and change methods.
 */
package com.zalviria.jira.plugin.synapse.model;

import java.util.ArrayList;
import java.util.List;

public class TestSuiteContainer {
	private String identifier;
	private String type;
	
	private List testSuites = new ArrayList();
	
	public TestSuiteContainer(){
		// The no-argument constructor starts both fields as empty strings, while the two-argument
		// one stores whatever it is given, null included.
		identifier="";
		type="";
	}
	
	public TestSuiteContainer(String identifier, String type){
		this.identifier = identifier;
		this.type = type;
	}
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public List getTestSuites() {
		// Returns a copy, so changes made by the caller never reach the stored list.
		return new ArrayList(testSuites);
	}
	public void addTestSuite(String testSuite){
		// Duplicates are allowed. removeTestSuite removes only the first matching entry.
		testSuites.add(testSuite);
	}
	public void removeTestSuite(String testSuite){
		testSuites.remove(testSuite);
	}
	/**
	 * Rejects null for either name. It replaces only the first match in place and keeps its
	 * position, so [a, b, a] changing a to c gives [c, b, a]. If the old name is absent, nothing
	 * changes.
	 */
	public void changeTestSuite(String oldTestSuite, String newTestSuite){
		if(oldTestSuite == null)
			throw new NullPointerException("Old TS is NULL");
			
		if(newTestSuite == null)
			throw new NullPointerException("New TS is NULL");
			
		int index;
		if((index = testSuites.indexOf(oldTestSuite)) > -1){
			testSuites.set(index, newTestSuite);
		}
	}	
}
