/*
 * Stores or clears a user's dashboard panel sizes in their preferences. doService checks the
 * dashboard condition, then reads height, width and type. For type "req", "tc" or "cb" it writes
 * each non-empty size under that panel's height or width key. Any other type, including a missing
 * one, clears all six keys. setValue removes an existing value before writing the new one through
 * filterSQL, while resetValue only removes. No response body is written in any case, and
 * preference errors are logged as warnings.
 */
package com.zalviria.plugin.synapse.dashboard.servlet;

import com.atlassian.core.AtlassianCoreException;
import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.extras.common.log.Logger.Log;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.plugin.synapse.dashboard.conditions.DashboardAllowedCondition;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class PreferencesKeeper extends HttpServlet {

    private static final long serialVersionUID = -3547001384571662056L;

    private static Log log = JiraComponentCache.getLogger(PreferencesKeeper.class);

    private DashboardAllowedCondition allowedCondition = new DashboardAllowedCondition();

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        doService(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        doService(request, response);
    }

    public void doService(HttpServletRequest request, HttpServletResponse response) {
        // A refused user gets an empty response, and no preference is touched.
        if (!allowedCondition.shouldDisplay(JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser(), null)) {
			log.error( "No permission!");
			return;
        }

        String height = request.getParameter("height");
        String width = request.getParameter("width");
        String type = request.getParameter("type");
        log.debug("[PreferencesKeeper] user change height to:" + height);
        log.debug("[PreferencesKeeper] user change width to:" + width);
        log.debug("[PreferencesKeeper] issue type:" + type);
        // The preferences belong to the logged-in user, so each user keeps their own panel sizes.
        Preferences prefs = JiraComponentCache.getUserPreferencesManager2().getPreferences(JiraComponentCache.getJiraAuthenticationContext2()
                .getLoggedInUser());
        // An empty or missing height or width leaves that stored value unchanged. For example,
        // type "tc" with width "300" and no height writes only the tc width key.
        if ("req".equals(type)) {
            if (StringUtils.isNotEmpty(height)) {
                setValue(prefs, "g2g.release.dashboard.req.height", height);
            }
            if (StringUtils.isNotEmpty(width)) {
                setValue(prefs, "g2g.release.dashboard.req.width", width);
            }
        } else if ("tc".equals(type)) {
            if (StringUtils.isNotEmpty(height)) {
                setValue(prefs, "g2g.release.dashboard.tc.height", height);
            }
            if (StringUtils.isNotEmpty(width)) {
                setValue(prefs, "g2g.release.dashboard.tc.width", width);
            }
        } else if ("cb".equals(type)) {
            if (StringUtils.isNotEmpty(height)) {
                setValue(prefs, "g2g.release.dashboard.cb.height", height);
            }
            if (StringUtils.isNotEmpty(width)) {
                setValue(prefs, "g2g.release.dashboard.cb.width", width);
            }
        } else {
            // Any type other than the three panel names clears all six keys, so a request without
            // a type resets the layout.
            log.debug("[PreferencesKeeper] reset all preferences");
            resetValue(prefs, "g2g.release.dashboard.req.height");
            resetValue(prefs, "g2g.release.dashboard.req.width");
            resetValue(prefs, "g2g.release.dashboard.tc.height");
            resetValue(prefs, "g2g.release.dashboard.tc.width");
            resetValue(prefs, "g2g.release.dashboard.cb.height");
            resetValue(prefs, "g2g.release.dashboard.cb.width");
        }
    }

    private void setValue(Preferences prefs, String key, String value) {
        try {
            // An existing non-empty value is removed before the new one is set; an empty or absent
            // one is simply overwritten.
            if (StringUtils.isNotEmpty(prefs.getString(key))) {
                prefs.remove(key);
            }
            prefs.setString(key, SynapseUtil.filterSQL(value));
        } catch (NumberFormatException e) {
            log.warn(e);
        } catch (AtlassianCoreException e) {
            log.warn(e);
        }
    }

    /**
     * Removes the key only when it holds a non-empty value, so resetting an unset key does
     * nothing.
     */
    private void resetValue(Preferences prefs, String key) {
        try {
            if (StringUtils.isNotEmpty(prefs.getString(key))) {
                prefs.remove(key);
            }
        } catch (NumberFormatException e) {
            log.warn(e);
        } catch (AtlassianCoreException e) {
            log.warn(e);
        }
    }
}
