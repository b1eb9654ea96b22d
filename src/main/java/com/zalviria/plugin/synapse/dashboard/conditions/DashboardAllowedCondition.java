/*
 * Decides whether a web fragment is shown. It is shown only to a logged-in user, only while
 * Synapse is configured and the legacy navigation menu is in use, and then to administrators or to
 * members of any selected group. The selected group names are kept as one text value in the Jira
 * application properties. saveSelectedGroups writes that value, getSelectedGroups reads it back,
 * and shouldDisplay consults it.
 */
package com.zalviria.plugin.synapse.dashboard.conditions;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractJiraCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.Permissions;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DashboardAllowedCondition extends AbstractJiraCondition{

    public static final String SYNAPSE_DASHBOARD_GROUP_KEY = "com.zalviria.jira.plugin.synapse.dashboard.config.groups";
    /**
     * Separator placed between group names in the stored text; getSelectedGroups passes it to
     * split, which reads it as a regular expression.
     */
    public static final String SYNAPSE_DASHBOARD_GROUP_DIVIDER = ";\n;";
    private static ApplicationProperties properties = JiraComponentCache.getApplicationProperties2();
    
    /**
     * Null and empty entries are skipped, so ["dev", null, "", "qa"] is stored as dev, the
     * divider, then qa. A list with nothing left stores an empty string. Each element is cast to
     * String.
     */
    public static void saveSelectedGroups(List selectedGroups){
        String groupAsString = "";
        boolean first = true;
        for (Object o : selectedGroups){
            String s = "";
            if (o != null)
                s = (String)o;
            if (!StringUtils.isEmpty(s)){
                if (first)
                    first = false;
                else 
                    groupAsString += SYNAPSE_DASHBOARD_GROUP_DIVIDER;
                groupAsString += s;
            }
        }
        properties.setText(SYNAPSE_DASHBOARD_GROUP_KEY, groupAsString);
    }
    
    public static List getSelectedGroups(){
        String groupAsString = properties.getText(SYNAPSE_DASHBOARD_GROUP_KEY);
        String[] groupArray;
        
        // Unset or empty text gives an empty list, so only administrators pass shouldDisplay.
        if (StringUtils.isEmpty(groupAsString))
            groupArray = new String[0];
        else 
            groupArray = groupAsString.split(SYNAPSE_DASHBOARD_GROUP_DIVIDER);
        
        List groupList = new ArrayList();
        for (String s : groupArray)
            groupList.add(s);
        return groupList;
    }
    
    @Override
    public boolean shouldDisplay(User user, JiraHelper jiraHelper) {
        if (user == null) return false;
        if (!SynapseUtil.isSynapseConfigured()) return false;
        if (!SynapseUtil.useLegacyNavMenu()) return false;
        // Administrators are let through before the group lookup, even when no groups are
        // selected.
        if (JiraComponentCache.getPermissionManager2().hasPermission(Permissions.ADMINISTER, user))
            return true;
        List selectedGroups = getSelectedGroups();
        Set userGroups = JiraComponentCache.getUserUtil2().getGroupNamesForUser(user.getName());
        for (Object group : selectedGroups){
            if (userGroups.contains((String)group))
                return true;
        }
        return false;
    }
    

}
