/*
 * Persists each user's panel field list as a PanelConfiguration entity keyed by user name and
 * panel type. Rows owned by a reserved default user act as shared defaults. getConfigurationJSON
 * reads a user's row through getConfiguration and falls back to getDefaultConfigJSON, which falls
 * back to a built-in field list when no default row exists either. getFields turns the chosen id
 * list into full field descriptors. store picks update or insert by id.
 */
package com.zalviria.jira.plugin.synapse.ao.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.model.PanelConfiguration;
import com.zalviria.jira.plugin.synapse.ao.service.PanelConfigurationService;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

public class PanelConfigurationServiceImpl implements PanelConfigurationService {

	private final ActiveObjects ao;
	private static final Logger.Log log = JiraComponentCache
			.getLogger(PanelConfigurationService.class);

	public PanelConfigurationServiceImpl(ActiveObjects ao) {
		// A null ActiveObjects fails here with a NullPointerException rather than on the first
		// query.
		this.ao = Preconditions.checkNotNull(ao);
	}

	@Override
	public PanelConfiguration store(String user, String panelType, String fields, int id) {
		log.debug("Store configuration for user " + user + "; panel type "
				+ panelType + "; fields " + fields + "; id " + id);
		// The -1 id handed out with default configurations lands in the add branch, so saving a
		// default gives the user their own new row.
		if (id > 0) {
			return update(user, panelType, fields, id);
		} else {
			return add(user, panelType, fields);
		}
	}

	@Override
	public List list() {
		return Lists.newArrayList(ao.find(PanelConfiguration.class));
	}

	@Override
	public PanelConfiguration getConfiguration(String user, String panelType) {
		List configs;
		// Matches the user name and type exactly. No match returns null; when several rows match,
		// only a warning is logged and the first row found is used.
		if ((configs = Lists.newArrayList(ao.find(
				PanelConfiguration.class, "USER = ? AND TYPE = ?",
				new Object[] { user, panelType }))) == null || configs.isEmpty()) {
			return null;
		} else {
			if (configs.size() > 1) {
				log.warn("MORE THAN 1 PANEL CONFIGURATION FOUND FOR USER "
						+ user + " AND PANEL " + panelType);
			}
		}
		return (PanelConfiguration) configs.get(0);
	}

	@Override
	public JSONObject getConfigurationJSON(User user, String panelType,
			JSONArray errors) {
		JSONObject response = new JSONObject();

		// map panel type aliases onto the stored panel type
		if (panelType.equalsIgnoreCase("test_case_issue_panel")
				|| panelType
						.equalsIgnoreCase("test_case_coverage_issue_panel"))
			panelType = "test_case_issue_panel";
		// The checks run in sequence, so "test_plan4tcs_issue_panel" becomes
		// "test_plan_issue_panel" and "test_plan4tcs_issue_panel_subtables" becomes
		// "test_plan4tps_issue_panel".
		if (panelType.equalsIgnoreCase("test_plan_issue_panel")
				|| panelType
						.equalsIgnoreCase("test_plan4tcs_issue_panel"))
			panelType = "test_plan_issue_panel";
		if (panelType.equalsIgnoreCase("test_plan4tps_issue_panel")
				|| panelType
						.equalsIgnoreCase("test_plan4tcs_issue_panel_subtables"))
			panelType = "test_plan4tps_issue_panel";

		PanelConfiguration config;
		if ((config = getConfiguration(user.getName(), panelType)) != null) {
			log.debug("found existing configuration for user " + user.getName());
			JSONArray fieldsJSON = null;
			try {
				fieldsJSON = new JSONArray(config.getFields());
			} catch (Exception e) {
				errors.put("Wrong fields format");
			}
			// If the stored text is not a valid JSON array, only the error is recorded and an
			// empty object is returned.
			if (fieldsJSON != null) {
				response.put("user", user.getName());
				response.put("type", config.getType());
				response.put("fields", fieldsJSON);
				response.put("id", config.getID());
			}
		} else {
			log.debug("could not find configuration for user "
					+ user.getName());
			// Passing true gives the default response id -1, so a later store creates a row for
			// this user instead of touching the default row.
			response = getDefaultConfigJSON(panelType, errors, user, true);
		}

		return response;
	}
	
	@Override
	public void flush(String panelType) {
		PanelConfiguration[] configs;
		// Deletes every row of this panel type except the default user's, so all users fall back
		// to the defaults.
		if ((configs = (PanelConfiguration[]) ao.find(
				PanelConfiguration.class, "USER != ? AND TYPE = ?",
				new Object[] { "com.zalviria.jira.plugin.synapse.default.user", panelType })) != null) {
			ao.delete((RawEntity[]) (Object[]) configs);
		}
	}	
	
	@Override
	public void restoreDefault(String user) {
		// Passes the default user as the owner and this method's argument as the panel type, so
		// only default rows of that type are deleted.
		restoreDefault("com.zalviria.jira.plugin.synapse.default.user",user);
	}	

	@Override
	public void restoreDefault(String user, String panelType) {
		log.debug("Restore defaults...");
		PanelConfiguration[] configs;
		// Deleting the row makes later reads for this user and type fall through to the defaults.
		// The loop only logs the removed field lists.
		if ((configs = (PanelConfiguration[]) ao.find(
				PanelConfiguration.class, "USER = ? AND TYPE = ?",
				new Object[] { user, panelType })) != null) {
			log.debug("found config: user " + user + ", type " + panelType);
			for (PanelConfiguration config : configs) {
				log.debug("config " + config.getFields());
			}
			ao.delete((RawEntity[]) (Object[]) configs);
		} else {
			log.debug("configuration for user " + user + ", type " + panelType + " not found");
		}
	}

	@Override
	public JSONObject getDefaultConfigJSON(String panelType, JSONArray errors,
			User user, boolean assignDeafultId) {
		
		JSONObject response = new JSONObject();

		PanelConfiguration config;
		// A default-user row overrides the built-in list below.
		if ((config = getConfiguration("com.zalviria.jira.plugin.synapse.default.user", panelType)) != null) {
			log.debug("found existing configuration for user com.zalviria.jira.plugin.synapse.default.user");
			JSONArray fieldsJSON = null;
			try {
				fieldsJSON = new JSONArray(config.getFields());
			} catch (Exception e) {
				errors.put("Wrong fields format");
			}
			if (fieldsJSON != null) {
				// The response carries the requesting user's name, not the default user's.
				response.put("user", user.getName());
				response.put("type", config.getType());
				response.put("fields", fieldsJSON);
				// With false, the default row's own id is returned. Storing with it passes
				// update's owner check only when the caller passes the default user name.
				if (assignDeafultId)
					response.put("id", -1);
				else
					response.put("id", config.getID());
			}
		} else {
			log.debug("could not find configuration for user com.zalviria.jira.plugin.synapse.default.user");

			// default fields
			JSONArray fields = new JSONArray();

			JSONObject status = new JSONObject();
			status.put("id", "status");
			JSONObject widget = new JSONObject();
			widget.put("id", "com.zalviria.jira.plugin.synapse.widget");
			JSONObject fixedIn = new JSONObject();
			fixedIn.put("id", "111000111");
			JSONObject addReq = new JSONObject();
			addReq.put("id", SynapseUtil.getRequirementField().getId());
			JSONObject parentReq = new JSONObject();
			parentReq.put("id", SynapseUtil.getParentRequirementField().getId());

			JSONObject assignee = new JSONObject();
			assignee.put("id", "assignee");
			JSONObject comments = new JSONObject();
			comments.put("id", "last_comment");
			JSONObject reporter = new JSONObject();
			reporter.put("id", "reporter");

			JSONObject change = new JSONObject();
			change.put("id", "component");

			JSONObject fixVersion = new JSONObject();
			fixVersion.put("id", "fix_version");

			JSONObject result = new JSONObject();
			result.put("id", SynapseUtil.getTestRunStateField().getId());
			JSONObject state = new JSONObject();
			state.put("id", SynapseUtil.getTestCaseStateField().getId());

			// Example: "requirement_issue_panel" yields widget, parent requirement, fix version,
			// status, assignee, reporter and fixed-in. "test_plan_issue_panel" skips the parent
			// requirement and adds requirement, fixed-in and run state.
			fields.put(widget);
			if (!panelType.equalsIgnoreCase("test_plan_issue_panel"))
				fields.put(parentReq);
			fields.put(fixVersion);
			fields.put(status);
			fields.put(assignee);
			fields.put(reporter);
			if (panelType.equalsIgnoreCase("requirement_issue_panel"))
				fields.put(fixedIn);
			if (panelType.equalsIgnoreCase("defect_coverage_issue_panel"))
				fields.put(addReq);
			if (panelType.equalsIgnoreCase("test_case_issue_panel")|| panelType.equalsIgnoreCase("test_plan4tcs_issue_panel_subtables") || panelType.equalsIgnoreCase("test_suite_issue_panel") || panelType.equalsIgnoreCase("test_case_coverage_issue_panel")) {
				fields.put(addReq);
				fields.put(state);
			}
			if (panelType.equalsIgnoreCase("test_plan_issue_panel")|| panelType.equalsIgnoreCase("test_plan4tcs_issue_panel")) {
				fields.put(addReq);
				fields.put(fixedIn);
				fields.put(result);				
			}
			if (panelType.equalsIgnoreCase("test_plan4tps_issue_panel")|| panelType.equalsIgnoreCase("test_plan4tcs_issue_panel_subtables")) {
				fields.put(addReq);
				fields.put(fixedIn);
				fields.put(state);				
			}					

			response.put("user", user.getName());
			response.put("type", panelType);
			response.put("fields", fields);
			// No stored row exists on this path, so the id is -1 whatever assignDeafultId says.
			response.put("id", -1);
		}

		return response;
	}

	/**
	 * Looks the row up by primary key. An owner mismatch, compared case-insensitively, returns
	 * null without saving. A missing id falls back to add, so the returned entity carries a new id
	 * instead of the requested one.
	 */
	private PanelConfiguration update(String user, String panelType,
			String fields, int id) {
		PanelConfiguration config;
		if ((config = (PanelConfiguration) ao.get(PanelConfiguration.class, id)) != null) {
			if (!user.equalsIgnoreCase(config.getUser())) {
				log.error("Catched attempt to save configuration for another user: "
						+ user + " instead of assigned to config: " + config.getUser());
				return null;
			}
			config.setType(panelType);
			config.setFields(fields);
			config.save();
		} else {
			config = add(user, panelType, fields);
		}
		return config;
	}

	private PanelConfiguration add(String user, String panelType, String fields) {
		PanelConfiguration config = (PanelConfiguration) this.ao
				.create(PanelConfiguration.class, new DBParam[0]);
		config.setUser(user);
		config.setType(panelType);
		config.setFields(fields);
		config.save();
		return config;
	}

	@Override
	public JSONArray getFields(User user, String panelType, JSONObject response) {
		// The panel type is used as given, with none of the alias mapping done in
		// getConfigurationJSON.
		PanelConfiguration config = getConfiguration(user.getName(), panelType);
		List<String> fields = null;
		JSONArray fieldsJSON = null;
		if (config != null) {
			log.debug("found existing configuration for user "
					+ user.getName());
			try {
				fieldsJSON = new JSONArray(config.getFields());
			} catch (Exception e) {
				// The response must already hold an "errors" array; otherwise getJSONArray throws.
				response.getJSONArray("errors").put("Wrong fields format");
			}
		} else {
			fieldsJSON = getDefaultConfigJSON(panelType, new JSONArray(), user, true)
					.getJSONArray("fields");
		}

		if (fieldsJSON != null) {
			fields = new ArrayList();
			// Entries without an "id" are skipped, and the fisheye field is dropped while fisheye
			// is disabled.
			for (int i = 0; i < fieldsJSON.length(); i++) {
				if (fieldsJSON.getJSONObject(i).has("id")) {
					String id = fieldsJSON.getJSONObject(i).getString("id");
					if (!DashboardConfig.isFisheyeEnabled() && "com.zalviria.jira.plugin.synapse.fisheye".equalsIgnoreCase(id))
						continue;
					fields.add(id);
				}
			}
		}
		// The outer loop runs over configured ids, so output follows configuration order. Ids
		// matching no available field drop out, and an id is emitted once for each
		// case-insensitive match.
		List<?> list = SynapseUtil.getAvailableFields();
		JSONArray json = new JSONArray();
		if (fields != null) {
			for (String id : fields) {
				for (Object obj : list) {
					Map map = (Map) obj;
					if (id.equalsIgnoreCase((String) map.get("id"))) {
						json.put(new JSONObject(map));
					}
				}

			}
		}
		return json;
	}

}
