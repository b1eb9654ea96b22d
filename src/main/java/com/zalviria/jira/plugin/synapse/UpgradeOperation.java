/*
 * Wraps one call of SynapseUpgrader.upgrade as an Operation with an id. The two flags are fixed at
 * construction, and run passes them on together with the operation itself, so the upgrader works
 * with the same object the caller registered under that id.
 */
package com.zalviria.jira.plugin.synapse;

import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.SynapseUpgrader;

/**
 * The installer's "upgrade" operation: runs the upgrader over all issues, creating the sample
 * project first when asked.
 */
final class UpgradeOperation extends Operation {
    private final SynapseUpgrader upgrader;
    private final boolean createWorkflows;
    private final boolean forceAddTestSuite;

    UpgradeOperation(final SynapseInstaller installer, final String id, final SynapseUpgrader upgrader,
            final boolean createWorkflows, final boolean forceAddTestSuite) {
        super(id);
        this.upgrader = upgrader;
        this.createWorkflows = createWorkflows;
        this.forceAddTestSuite = forceAddTestSuite;
    }

    @Override
    public final void run() {
        upgrader.upgrade(this, createWorkflows, forceAddTestSuite);
    }
}
