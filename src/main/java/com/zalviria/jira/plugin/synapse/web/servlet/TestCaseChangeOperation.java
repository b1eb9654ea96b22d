/*
 * Packages one bulk test-case change as an Operation: the constructor stores its inputs and run
 * passes them, with the operation itself, to TestCaseBulkUpdater.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.jira.project.Project;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.TestCaseBulkUpdater;

import java.util.List;

final class TestCaseChangeOperation extends Operation {

	private TestCaseServlet servlet;

	private final TestCaseBulkUpdater updater;

	private final Project project;

	private final String testSuiteName;

	private final List testCases;

	private final String status;

	private final String state;

	TestCaseChangeOperation(final TestCaseServlet servlet, final String id, final TestCaseBulkUpdater updater2,
					final Project project, final String testSuiteName,
					final List testCases, final String state, final String status) {
		super(id);
		this.updater = updater2;
		this.project = project;
		this.testSuiteName = testSuiteName;
		this.testCases = testCases;
		this.state = state;
		this.status = status;
	}

	@Override
	public final void run() {
		try {
			// Only the project key, not the Project, reaches the updater; a null project or
			// updater surfaces here as the NullPointerException caught below.
			this.updater.updateTestCases(this.project.getKey(),
							this.testSuiteName, this.testCases, this.state,
							this.status, this);
		} catch (final NullPointerException e) {
			// Logs the exception through the servlet's shared logger, so run returns normally.
			TestCaseServlet.log.error(e);
		}
	}
}
