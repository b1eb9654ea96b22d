/*
 * Adapts a SynapseUpgrader into an Operation. The constructor stores the upgrader along with the
 * given name. run then passes this operation back to the upgrader's upgrade method, with both
 * boolean flags set to false.
 */
package com.zalviria.jira.plugin.synapse;

import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.SynapseUpgrader;

/**
 * Operation whose execution is delegated to a {@link SynapseUpgrader}.
 */
final class ServiceOperation extends Operation {
    private SynapseUpgrader service;
    private SynapseSetup context;
    
    ServiceOperation(final SynapseSetup jiraContext, final String name, final SynapseUpgrader op) {
        super(name);
        this.service = op;
    }
    
    /* (non-Javadoc)
     * @see com.zalviria.jira.plugin.synapse.model.Operation#run()
     */
    @Override
    public final void run() {
        service.upgrade(this, false, false);
    }
}
