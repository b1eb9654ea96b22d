package com.zalviria.jira.plugin.synapse;

import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.OperationService;

/**
 * Operation whose execution is delegated to an {@link OperationService}.
 */
final class ServiceOperation extends Operation {
    private OperationService service;
    private SynapseSetup context;
    
    /**
     * The service is not checked for null here, so a null service fails only when run is called.
     */
    ServiceOperation(final SynapseSetup jiraContext, final String name, final OperationService op) {
        super(name);
        this.service = op;
    }
    
    /* (non-Javadoc)
     * @see com.zalviria.jira.plugin.synapse.model.Operation#run()
     */
    @Override
    public final void run() {
        // The service receives this operation itself and does the actual work.
        service.execute(this);
    }
}
