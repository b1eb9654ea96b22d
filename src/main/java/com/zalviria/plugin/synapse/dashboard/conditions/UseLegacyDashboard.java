/*
 * Shows its web fragment only while Synapse's legacy navigation menu setting is on; init ignores
 * its parameters.
 */
package com.zalviria.plugin.synapse.dashboard.conditions;

import com.atlassian.plugin.web.Condition;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.Map;

public class UseLegacyDashboard implements Condition {
    @Override
    public void init(Map params) {
    }

    @Override
    public boolean shouldDisplay(Map context) {
        return SynapseUtil.useLegacyNavMenu();
    }
}
