/*
 * Scheduled Jira service that imports Bonfire test sessions. Each run asks ServiceState whether
 * the import is enabled and due, then fetches sessions grouped by issue id from
 * BonfireSessionFetcher and saves each issue's sessions through TestSessionService. It then calls
 * afterImport with the previous run time and records the new run time in ServiceState.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.configurable.ObjectConfiguration;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.service.AbstractService;
import com.atlassian.jira.util.json.JSONException;
import com.zalviria.jira.plugin.synapse.ServiceState;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AutoCheckingTestSessionService extends AbstractService {
    
    public static final String SERVICE_NAME = "Synapse Bonfire Service";

    private static Logger.Log log = Logger.getInstance(AutoCheckingTestSessionService.class);

    private BonfireSessionFetcher bonfireStorageParser = new BonfireSessionFetcher();

    private TestSessionService testSessionService = new TestSessionService();

    @Override
    public ObjectConfiguration getObjectConfiguration() {
        // Service configuration comes from the named XML resource.
        return getObjectConfiguration("AUTOCHECKINGTESTSESSIONSERVICE",
         "com/zalviria/jira/plugin/AutoCheckingTestSessionService.xml", null);
    }

    /**
     * Stores the parsed Bonfire sessions per issue and records the time of the run.
     */
    @Override
    public void run() {
        if (ServiceState.isEnabled() && ServiceState.isDue()) {
            Map issueWithSessions = null;
            try {
                // If parsing or reading fails, the run returns before setLastRun, so the last run
                // time stays unchanged.
                issueWithSessions = bonfireStorageParser.parseSessions();
            } catch (JSONException e) {
                log.error("Failed to parse Bonfire sessions", e);
                return;
            } catch (ParserConfigurationException | SAXException | IOException e) {
                log.error("Failed to read Bonfire sessions", e);
                return;
            }
            
            if (issueWithSessions != null && !issueWithSessions.isEmpty()) {
                log.debug("Found issues to contain session: " + issueWithSessions.size());
                Set<Long> keySet = issueWithSessions.keySet();
                for (Long issueId : keySet) {
                    List testSessions = (List) issueWithSessions.get(issueId);
                    // A failure for one issue is logged and the loop moves on to the remaining
                    // issues.
                    try {
                        testSessionService.saveSessions(issueId, testSessions);
                    } catch (Exception ie) {
                        log.error("Failed to save sessions for issue " + issueId, ie);
                    }
                }
                // Runs after all saves and receives the last run time from before this run, since
                // setLastRun is only called below.
                testSessionService.afterImport(ServiceState.getLastRun());
            }
            // Updated whenever parsing succeeded, even when no sessions were found.
            ServiceState.setLastRun(new Date());    
        }
    }
}
