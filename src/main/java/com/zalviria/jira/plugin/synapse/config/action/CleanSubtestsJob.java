/*
 * Operation that the queue runs to clean subtests: run passes this job itself to the
 * SubtestCleaner it was built with, so the cleaner works against this operation.
 */
package com.zalviria.jira.plugin.synapse.config.action;

import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.SubtestCleaner;

final class CleanSubtestsJob extends Operation {

    private SubtestCleaner cleanSubtestService;
    private CleanSubtestsAction action;

    CleanSubtestsJob(CleanSubtestsAction action, String name, SubtestCleaner cleanSubtestService) {

        super(name);
        this.cleanSubtestService = cleanSubtestService;
    }

    @Override
    public final void run() {

        cleanSubtestService.cleanSubtests(this);
    }
}
