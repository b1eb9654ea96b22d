/*
 * Gathers string keys shared by the dashboard code: the plugin key, two dashboard identifiers, one
 * cookie name per search filter field, and property keys for the width and height of release
 * dashboard panels.
 */
package com.zalviria.plugin.synapse.dashboard.model;

public class DashboardConstants {
    
    public final static String DASHBOARD_PLUGIN_KEY = "com.zalviria.jira.plugin.synapse";
    public final static String DASHBOARD_TRACEABILITY = "trc";
    public final static String DASHBOARD_RELEASE_PLANNING = "pln";
    
    /**
     * Cookie names share the g2g.dashboard prefix and end in .cookie; category has no matching
     * field in SearchFilterItem.
     */
    public final static String PROJECT_COOKIE_NAME = "g2g.dashboard.project.cookie";
    public final static String RELEASE_COOKIE_NAME = "g2g.dashboard.release.cookie";
    public final static String COMPONENT_COOKIE_NAME = "g2g.dashboard.component.cookie";
    public final static String CATEGORY_COOKIE_NAME = "g2g.dashboard.category.cookie";
    public final static String ASSIGNEE_COOKIE_NAME = "g2g.dashboard.assignee.cookie";
    public final static String REPORTER_COOKIE_NAME = "g2g.dashboard.reporter.cookie";
    public final static String TEXT_COOKIE_NAME = "g2g.dashboard.text.cookie";
    public final static String TEST_SUITE_COOKIE_NAME = "g2g.dashboard.testSuite.cookie";
    
    /**
     * Width and height keys come in pairs for the panels named req, tc and cb.
     */
    public final static String RELEASE_DASHBOARD_REQ_WIDTH_KEY = "g2g.release.dashboard.req.width";
    public final static String RELEASE_DASHBOARD_REQ_HEIGHT_KEY = "g2g.release.dashboard.req.height";
    public final static String RELEASE_DASHBOARD_TC_WIDTH_KEY = "g2g.release.dashboard.tc.width";
    public final static String RELEASE_DASHBOARD_TC_HEIGHT_KEY = "g2g.release.dashboard.tc.height";
    public final static String RELEASE_DASHBOARD_CB_WIDTH_KEY = "g2g.release.dashboard.cb.width";
    public final static String RELEASE_DASHBOARD_CB_HEIGHT_KEY = "g2g.release.dashboard.cb.height";

}
