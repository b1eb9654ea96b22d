/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

/** Worklog parameters, made with issue(..).startDate(..).timeSpent(..).comment(..).buildNewEstimate(). */
public class WorklogInputParametersImpl implements WorklogNewEstimateInputParameters {
	private final Issue issue;
	private final Date startDate;
	private final String timeSpent;
	private final String comment;
	private final String newEstimate;

	private WorklogInputParametersImpl(Builder builder) {
		this.issue = builder.issue;
		this.startDate = builder.startDate;
		this.timeSpent = builder.timeSpent;
		this.comment = builder.comment;
		this.newEstimate = builder.newEstimate;
	}

	public static Builder issue(Issue issue) {
		return new Builder(issue);
	}

	public Issue getIssue() {
		return issue;
	}

	public Date getStartDate() {
		return startDate;
	}

	public String getTimeSpent() {
		return timeSpent;
	}

	public String getComment() {
		return comment;
	}

	public String getNewEstimate() {
		return newEstimate;
	}

	public static class Builder {
		private final Issue issue;
		private Date startDate;
		private String timeSpent;
		private String comment;
		private String newEstimate;

		Builder(Issue issue) {
			this.issue = issue;
		}

		public Builder startDate(Date startDate) {
			this.startDate = startDate;
			return this;
		}

		public Builder timeSpent(String timeSpent) {
			this.timeSpent = timeSpent;
			return this;
		}

		public Builder comment(String comment) {
			this.comment = comment;
			return this;
		}

		public Builder newEstimate(String newEstimate) {
			this.newEstimate = newEstimate;
			return this;
		}

		/**
		 * This is the only build method here; Jira's builder also has build() and builders for its
		 * other estimate modes.
		 */
		public WorklogNewEstimateInputParameters buildNewEstimate() {
			return new WorklogInputParametersImpl(this);
		}
	}
}
