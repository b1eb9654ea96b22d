/*
 * Declares the Active Objects-backed store for each user's panel field configuration. Its
 * operations save, find, reset and flush stored rows, and build the JSON views and field lists for
 * a panel type. The @Transactional annotation runs each call inside an Active Objects transaction.
 */
package com.zalviria.jira.plugin.synapse.ao.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.ao.model.PanelConfiguration;

import java.util.List;

@Transactional
public interface PanelConfigurationService {
    /**
     * An id above zero names an existing row to update, while any other id creates a new row.
     */
    public PanelConfiguration store(String user, String panelType, String fields, int id);

    public List list();    

    public void restoreDefault(String user);
    
    public PanelConfiguration getConfiguration(String user, String panelType);    

	void flush(String panelType);

	void restoreDefault(String user, String panelType);

	JSONObject getDefaultConfigJSON(String panelType, JSONArray log, User current, boolean value);

	JSONObject getConfigurationJSON(User current, String paneltype, JSONArray log);

	JSONArray getFields(User remoteUser, String panelType, JSONObject jsonObject);
}
