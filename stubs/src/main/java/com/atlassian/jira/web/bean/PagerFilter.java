/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.web.bean;

/** A page of search results: the index of the first result and the most to return. */
public class PagerFilter {
	private int start;
	private int max;

	public PagerFilter() {
		this(0, 20);
	}

	public PagerFilter(int max) {
		this(0, max);
	}

	public PagerFilter(int start, int max) {
		this.start = Math.max(0, start);
		this.max = max;
	}

	public static PagerFilter getUnlimitedFilter() {
		return new PagerFilter(0, Integer.MAX_VALUE);
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = Math.max(0, start);
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	/** The index after the last result of the page. */
	public int getEnd() {
		return max < 0 || (long) start + max > Integer.MAX_VALUE ? Integer.MAX_VALUE : start + max;
	}
}
