/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.bc.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

/**
 * Validated issue changes. validateUpdate applies the parameters to a fresh copy of the issue
 * (custom field strings through the field's type); update stores that copy.
 */
public interface IssueService {
	IssueInputParameters newIssueInputParameters();

	IssueResult getIssue(User user, Long issueId);

	IssueResult getIssue(User user, String key);

	UpdateValidationResult validateUpdate(User user, Long issueId, IssueInputParameters parameters);

	IssueResult update(User user, UpdateValidationResult result);

	CreateValidationResult validateCreate(User user, IssueInputParameters parameters);

	IssueResult create(User user, CreateValidationResult result);

	/** An issue, or the errors that kept it from being read or changed. */
	class IssueResult {
		private final MutableIssue issue;
		private final ErrorCollection errors;

		public IssueResult(MutableIssue issue, ErrorCollection errors) {
			this.issue = issue;
			this.errors = errors == null ? new SimpleErrorCollection() : errors;
		}

		public MutableIssue getIssue() {
			return issue;
		}

		public ErrorCollection getErrorCollection() {
			return errors;
		}

		public boolean isValid() {
			return !errors.hasAnyErrors();
		}
	}

	class UpdateValidationResult extends IssueResult {
		public UpdateValidationResult(MutableIssue issue, ErrorCollection errors) {
			super(issue, errors);
		}
	}

	class CreateValidationResult extends IssueResult {
		public CreateValidationResult(MutableIssue issue, ErrorCollection errors) {
			super(issue, errors);
		}
	}
}
