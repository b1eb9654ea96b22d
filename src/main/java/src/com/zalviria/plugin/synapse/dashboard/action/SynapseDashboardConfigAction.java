/*
 * Backs the plugin's dashboard configuration page in Jira. The default execution loads stored
 * display limits, issue-type colors and on/off toggles into fields for the view. The other do*
 * commands take request parameters through the setters, check them and write them back: limits go
 * to DashboardConfig, toggles to Jira application properties, and issue-panel layouts to the
 * injected PanelConfigurationService. Every command begins with the same permission check, and all
 * but the default execution end by redirecting to /secure/DashboardMgt.jspa, so the page is
 * rebuilt from storage rather than from this action's fields.
 */
package com.zalviria.plugin.synapse.dashboard.action;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.service.PanelConfigurationService;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Raw Map, List and Collection types are used for the issue-type data, which is why the raw-type
 * warning is suppressed. The framework fills fields through the setters before a command method
 * runs, so each command sees only the parameters its own form sent.
 */
@SuppressWarnings("rawtypes")
public class SynapseDashboardConfigAction extends JiraWebActionSupport {

        /**
         * Display limits are kept as strings because they arrive as form text.
         * doSaveDisplayLimitParams checks that each one parses to a long greater than zero, then
         * stores the original text unchanged.
         */
        private String limitRequirementTraceability;
        private String limitTestCaseTraceability;
        private String limitRequirementReleasePlanning;
        private String limitTestCaseReleasePlanning;
        private String limitField;
        private String limitPanel;
        private String limitTestRunProjectTab;
        /**
         * Keyed by issue-type id; a type counts as selected exactly when its id is a key here. It
         * is filled only by setDashboardTableParams, so it is null during the save and panel
         * commands.
         */
        private Map issueTypesColorMap;
        private String defaultColor;
        /**
         * Built together by setDashboardTableParams as a split of allIssueTypes: each type lands
         * in exactly one of the two lists.
         */
        private List selectedIssueTypes;
        private List allOtherIssueTypes;
        private Collection allIssueTypes;

        /**
         * Toggle fields hold "on" or "off" when a form sends them. The initial empty string means
         * "not changed" and is skipped on save. On load they take whatever the application
         * property holds, which may be null.
         */
        private String showTcInfo = "";
        private String showTestPlans = "";
        private String useSubtests = "";
        private String hideTestCasesOnTCCoverage = "";
        private String customDesign = "";
        /**
         * Raw JSON text from the request, parsed separately by doChangeColor and
         * doIssuePanelsSave. Unlike the other string parameters, it is stored without any
         * filtering.
         */
        private String configuration = "";
        /**
         * Filtered through SynapseUtil.removeBadSymbols on set. It names the panel that flush and
         * restore act on, and it stays the empty string when the request sends none.
         */
        private String panelType = "";

        /**
         * Resolved once when the action is constructed; used for both reading and writing the four
         * saved toggles.
         */
        private ApplicationProperties properties = JiraComponentCache.getApplicationProperties2();
        private PanelConfigurationService panelConfigurationService;
        
        private static final long serialVersionUID = -7881901025973453242L;
        /**
         * Preconditions.checkNotNull throws NullPointerException when no service is supplied, so
         * an action never exists without one and the panel commands need no null check.
         */
        public SynapseDashboardConfigAction ( PanelConfigurationService  panelConfigurationService ) {
            this.panelConfigurationService = Preconditions.checkNotNull(panelConfigurationService);
        }
    
        /**
         * Pulls every value the configuration form shows into fields, mostly through the same
         * setters the form uses. If DashboardConfig.getValue returns null for a key,
         * String.valueOf turns it into the four-letter text "null", not a null field.
         */
        private void setDashboardTableParams() {
            setLimitRequirementTraceability(String.valueOf(DashboardConfig.getValue("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement")));
            setLimitTestCaseTraceability(String.valueOf(DashboardConfig.getValue("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.testCase")));
            setLimitField(String.valueOf(DashboardConfig.getValue("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field")));
            setLimitPanel(String.valueOf(DashboardConfig.getValue("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel")));
            setLimitTestRunProjectTab(String.valueOf(DashboardConfig.getValue("com.zalviria.jira.plugin.synapse.dashboard.config.limit.test.run.project.tab")));
            setLimitRequirementReleasePlanning(String.valueOf(DashboardConfig.getValue("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.requirement")));
            setLimitTestCaseReleasePlanning(String.valueOf(DashboardConfig.getValue("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.testCase")));
            
            // The color map must be loaded before the loop below, which tests each issue type's id
            // against its keys.
            issueTypesColorMap = DashboardConfig.getIssueTypesColorMap();
            defaultColor = DashboardConfig.getDefaultColor();

            allIssueTypes = JiraComponentCache.getConstantsManager2().getAllIssueTypeObjects();

            selectedIssueTypes = new ArrayList();
            allOtherIssueTypes = new ArrayList();

            // For example, if the constants manager returns types with ids 1, 2 and 3 and the
            // color map has keys 1 and 3, then selectedIssueTypes gets types 1 and 3 in that order
            // and allOtherIssueTypes gets type 2.
            for (Iterator iterator = allIssueTypes.iterator(); iterator.hasNext();) {
                IssueType type = (IssueType) iterator.next();
                if (issueTypesColorMap.containsKey(type.getId())) {
                    selectedIssueTypes.add(type);
                } else {
                    allOtherIssueTypes.add(type);
                }
            }

            // The toggles are read straight into the fields, bypassing the filtering setters.
            // Their getters filter them when the view asks for them.
            showTcInfo = properties.getString("com.zalviria.jira.plugin.synapse.testsuite.linked.tcs.show.info");
            log.debug("Get property com.zalviria.jira.plugin.synapse.testsuite.linked.tcs.show.info : " + showTcInfo);
            showTestPlans = properties.getString("com.zalviria.jira.plugin.synapse.testcase.show.linked.testplans.on.edit");
            log.debug("Get property com.zalviria.jira.plugin.synapse.testcase.show.linked.testplans.on.edit : " + showTestPlans);
            useSubtests = properties.getString("com.zalviria.jira.plugin.synapse.testplan.use.subtests.instead.testcases");
            log.debug("Get property com.zalviria.jira.plugin.synapse.testplan.use.subtests.instead.testcases : " + useSubtests);
            hideTestCasesOnTCCoverage = properties.getString("com.zalviria.jira.plugin.synapse.testplan.hide.testcases.on.tc.coverage");
            log.debug("Get property com.zalviria.jira.plugin.synapse.testplan.hide.testcases.on.tc.coverage : " + hideTestCasesOnTCCoverage);
            customDesign = properties.getString("com.zalviria.jira.plugin.synapse.custom.design");
            log.debug("Get property com.zalviria.jira.plugin.synapse.custom.design : " + customDesign);
        }
        
        /**
         * On a failed permission check it returns ERROR without loading anything. Otherwise it
         * fills the fields and returns INPUT so the form renders the current stored values.
         */
        protected String doExecute() {
            if (!this.isHasPermission(0)) {
                log.error("No permission to configure the SYNAPSE plugin");
                return ERROR;
            }
            setDashboardTableParams();
            return INPUT;
        }
 
        /**
         * Two passes over the seven limits: first every one must be non-empty, then every one must
         * parse as a positive long. The first failing check adds one message and redirects, so
         * nothing is stored unless all seven pass. The traceability and release-planning limits
         * share the same requirement and test-case message keys.
         */
        public String doSaveDisplayLimitParams() {
            if (!this.isHasPermission(0)) {
                log.error("No permission to configure the SYNAPSE plugin");
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            }
            I18nHelper i18nBean = this.getJiraServiceContext().getI18nBean();
            if (StringUtils.isEmpty(limitRequirementTraceability)){
                addErrorMessage(i18nBean.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.noRequirement"));
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            }
            if (StringUtils.isEmpty(limitTestCaseTraceability)){
                addErrorMessage(i18nBean.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.noTestCase"));
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            }
            if (StringUtils.isEmpty(limitRequirementReleasePlanning)){
                addErrorMessage(i18nBean.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.noRequirement"));
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            }
            if (StringUtils.isEmpty(limitTestCaseReleasePlanning)){
                addErrorMessage(i18nBean.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.noTestCase"));
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            }
            if (StringUtils.isEmpty(limitField)){
                addErrorMessage(i18nBean.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.noField"));
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            }
            if (StringUtils.isEmpty(limitTestRunProjectTab)){
                addErrorMessage(i18nBean.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.noTRtab"));
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            }
            if (StringUtils.isEmpty(limitPanel)){
                addErrorMessage(i18nBean.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.noPanel"));
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            } try {
                long longvalue = Long.parseLong(limitRequirementTraceability);
                if (longvalue <= 0){
                    throw new NumberFormatException("Negative value");
                }
            } catch (NumberFormatException e) {
                addErrorMessage(i18nBean.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.incorrectRequirement"));
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            } try {
                long longvalue = Long.parseLong(limitTestCaseTraceability);
                if (longvalue <= 0){
                    throw new NumberFormatException("Negative value");
                }
            } catch (NumberFormatException e) {
                addErrorMessage(i18nBean.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.incorrectTestCase"));
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            } try {
                long longvalue = Long.parseLong(limitRequirementReleasePlanning);
                if (longvalue <= 0){
                    throw new NumberFormatException("Negative value");
                }
            } catch (NumberFormatException e) {
                addErrorMessage(i18nBean.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.incorrectRequirement"));
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            } try {
                long longvalue = Long.parseLong(limitTestCaseReleasePlanning);
                if (longvalue <= 0){
                    throw new NumberFormatException("Negative value");
                }
            } catch (NumberFormatException e) {
                addErrorMessage(i18nBean.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.incorrectTestCase"));
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            }
            try {
                long longvalue = Long.parseLong(limitField);
                if (longvalue <= 0){
                    throw new NumberFormatException("Negative value");
                }
            } catch (NumberFormatException e) {
                addErrorMessage(i18nBean.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.incorrectField"));
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            }
            try {
                long longvalue = Long.parseLong(limitTestRunProjectTab);
                if (longvalue <= 0){
                    throw new NumberFormatException("Negative value");
                }
            } catch (NumberFormatException e) {
                addErrorMessage(i18nBean.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.incorrectTRtab"));
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            } try {
                long longvalue = Long.parseLong(limitPanel);
                if (longvalue <= 0){
                    throw new NumberFormatException("Negative value");
                }
            } catch (NumberFormatException e) {
                addErrorMessage(i18nBean.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.incorrectPanel"));
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            } 
            
            // The validated text is stored as sent, not the parsed number: "007" passes parsing as
            // 7 but is saved as "007".
            DashboardConfig.setValue("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement", limitRequirementTraceability);
            DashboardConfig.setValue("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.testCase", limitTestCaseTraceability);
            DashboardConfig.setValue("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field", limitField);
            DashboardConfig.setValue("com.zalviria.jira.plugin.synapse.dashboard.config.limit.test.run.project.tab", limitTestRunProjectTab);
            DashboardConfig.setValue("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel", limitPanel);
            DashboardConfig.setValue("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.requirement", limitRequirementReleasePlanning);
            DashboardConfig.setValue("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.testCase", limitTestCaseReleasePlanning);
            
            // Each toggle is written only when its value is exactly "on" or "off". Null, empty or
            // any other text leaves the stored property as it was, which lets a form omit a toggle
            // it did not change.
            log.debug("show tc info from request: " + showTcInfo);
            if(showTcInfo != null) {
                if(!showTcInfo.isEmpty()) { //if property was changed, checked or unchecked
                    if(showTcInfo.equals("on")) {
                        properties.setString("com.zalviria.jira.plugin.synapse.testsuite.linked.tcs.show.info", "on");
                    } else if(showTcInfo.equals("off")) {
                        properties.setString("com.zalviria.jira.plugin.synapse.testsuite.linked.tcs.show.info", "off");
                    }
                }
            }
            
            log.debug("show linked test plans from request: " + showTestPlans);
            if(showTestPlans != null) {
                if(!showTestPlans.isEmpty()) { //if property was changed, checked or unchecked
                    if(showTestPlans.equals("on")) {
                        properties.setString("com.zalviria.jira.plugin.synapse.testcase.show.linked.testplans.on.edit", "on");
                    } else if(showTestPlans.equals("off")) {
                        properties.setString("com.zalviria.jira.plugin.synapse.testcase.show.linked.testplans.on.edit", "off");
                    }
                }
            }
            
            log.debug("hide test cases on tc cioverage if subtests enabled from request: " + hideTestCasesOnTCCoverage);
            if(hideTestCasesOnTCCoverage != null) {
                if(!hideTestCasesOnTCCoverage.isEmpty()) { //if property was changed, checked or unchecked
                    if(hideTestCasesOnTCCoverage.equals("on")) {
                        properties.setString("com.zalviria.jira.plugin.synapse.testplan.hide.testcases.on.tc.coverage", "on");
                    } else if(hideTestCasesOnTCCoverage.equals("off")) {
                        properties.setString("com.zalviria.jira.plugin.synapse.testplan.hide.testcases.on.tc.coverage", "off");
                    }
                }
            }
            
            log.debug("use custom design: " + customDesign);
            if(customDesign != null) {
                if(!customDesign.isEmpty()) { //if property was changed, checked or unchecked
                    if(customDesign.equals("on")) {
                        properties.setString("com.zalviria.jira.plugin.synapse.custom.design", "on");
                    } else if(customDesign.equals("off")) {
                        properties.setString("com.zalviria.jira.plugin.synapse.custom.design", "off");
                    }
                }
            }
            
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }
        
        /**
         * Expects JSON of the form {"colors":[{"id":..,"color":..},...],"default":{"color":..}}.
         * Any parse or lookup problem is logged and that part is skipped; the request still ends
         * in the usual redirect.
         */
        public String doChangeColor() {
            if (!this.isHasPermission(0)) {
                log.error("No permission to configure the SYNAPSE plugin");
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            }

            log.debug("Saving colors configuration " + configuration);
            log.debug(configuration);

            JSONArray errors = new JSONArray();

            // If the text does not parse, config stays an empty object, so the lookups below
            // throw, are logged, and no color is changed.
            JSONObject config = new JSONObject();
            try{
                config = new JSONObject(configuration);
            }catch(Exception e){
                errors.put("Configuration format invalid");
            }

            JSONArray colors = null;
            JSONObject defaultObject = null;
            // Both lookups share one try block, so when "colors" is missing the exception skips
            // reading "default" as well, and neither is stored.
            try {
                colors = config.getJSONArray("colors");
                defaultObject = config.getJSONObject("default");
            } catch (JSONException e) {
                log.error(e);
            }
            
            // Stored colors are cleared only once a "colors" array exists, so a malformed request
            // cannot wipe them. Entries are read one at a time: with
            // [{"id":"10000","color":"#f00"},{"id":"10001"}], the first is stored and the second,
            // lacking "color", is logged and skipped.
            if(colors != null){
            	DashboardConfig.clearColors();
                for(int index = 0; index<colors.length(); index++){
                    try {
                        JSONObject jsonObject = colors.getJSONObject(index);
                        DashboardConfig.setColor(jsonObject.getString("id"), jsonObject.getString("color"));
                    } catch (JSONException e) {
                        log.error(e);
                    }
                }
            }
            if(defaultObject != null){
                try {
                    // The default color goes through the same setColor call as issue types, under
                    // the id "0", and is what getDefaultColor later shows.
                    DashboardConfig.setColor("0", defaultObject.getString("color"));
                } catch (JSONException e) {
                    log.error(e);
                }
            }
            
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }
        
        /**
         * Expects JSON of the form {"type":..,"fields":[...],"id":n}. Every problem is collected
         * before deciding, and the panel is stored only when none was found. A key that is present
         * but of the wrong kind makes getString, getJSONArray or getInt throw JSONException out of
         * the method.
         */
        public String doIssuePanelsSave() throws JSONException {
            if (!this.isHasPermission(0)) {
                log.error("No permission to configure the SYNAPSE plugin");
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            }
            log.debug("Saving issue panel configuration " + panelType);
            log.debug(configuration);

            JSONArray errors = new JSONArray();

            // After a parse failure, config is empty, so the has() checks below add "Panel type
            // not set", "Fields not set" and "Configuration not set" to the logged errors.
            JSONObject config = new JSONObject();
            try{
                config = new JSONObject(configuration);
            }catch(Exception e){
                errors.put("Configuration format invalid");
            }

            String type = null;
            JSONArray fields = null;
            
            if(config.has("type")){
                type = config.getString("type");
            }else{
                errors.put("Panel type not set");
            }
            
            if(config.has("fields")){
                fields = config.getJSONArray("fields");
            }else{
                errors.put("Fields not set");
            }
            
            // The -1 default never reaches store: a missing id also adds an error, which blocks
            // storing.
            int id = -1;
            if(config.has("id")){
                id = config.getInt("id");
            }else{
                errors.put("Configuration not set");
            }
            
            // Runs even when type is still null because "type" was absent; whatever it returns,
            // the absence has already added an error.
            if(!SynapseUtil.validatePanelType(type)){
                errors.put("Wrong panel type in configuration");
            }
            
            if((fields == null) || (fields.length() == 0)){
                errors.put("Fields undefined");
            }
            
            // An empty errors list means "fields" was present and non-empty, so fields.toString()
            // cannot be called on null here. Everything is stored under the key
            // "com.zalviria.jira.plugin.synapse.default.user".
            if(errors.length() == 0){
                panelConfigurationService.store("com.zalviria.jira.plugin.synapse.default.user", type, fields.toString(), id);
            }else{
                log.error(errors);
            }
            
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }
        
        /**
         * Hands the filtered panelType to the service's flush. If the request sent no panelType,
         * the empty string is passed.
         */
        public String doIssuePanelsFlush(){
            if (!this.isHasPermission(0)) {
                log.error("No permission to configure the SYNAPSE plugin");
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            }
            log.debug("Flushing issue panels data " + panelType);
            panelConfigurationService.flush(panelType);
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }

        /**
         * Same shape as the flush command, but asks the service to restore that panel type's
         * default layout.
         */
        public String doIssuePanelsRestore(){
            if (!this.isHasPermission(0)) {
                log.error("No permission to configure the SYNAPSE plugin");
                return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
            }
            log.debug("Restore issue panels default " + panelType);
            panelConfigurationService.restoreDefault(panelType);
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }

        /**
         * The limit accessors bind the form fields of the same names. setDashboardTableParams also
         * fills them through these setters.
         */
        public String getLimitRequirementTraceability() {
                return limitRequirementTraceability;
        }
        public void setLimitRequirementTraceability(String limitRequirementTraceability) {
                this.limitRequirementTraceability = limitRequirementTraceability;
        }
        public String getLimitTestCaseTraceability() {
                return limitTestCaseTraceability;
        }
        public void setLimitTestCaseTraceability(String limitTestCaseTraceability) {
                this.limitTestCaseTraceability = limitTestCaseTraceability;
        }
        public String getLimitField() {
                return limitField;
        }
        public void setLimitField(String limitField) {
                this.limitField = limitField;
        }
        public String getLimitPanel() {
                return limitPanel;
        }
        public void setLimitPanel(String limitPanel) {
                this.limitPanel = limitPanel;
        }
        
        public void setLimitTestRunProjectTab(String limitTestRunProjectTab) {
            this.limitTestRunProjectTab = limitTestRunProjectTab;
        }
        
        public String getLimitTestRunProjectTab() {
            return limitTestRunProjectTab;
        }
        
		public String getLimitRequirementReleasePlanning() {
			return limitRequirementReleasePlanning;
		}

		public void setLimitRequirementReleasePlanning(
				String limitRequirementReleasePlanning) {
			this.limitRequirementReleasePlanning = limitRequirementReleasePlanning;
		}

		public String getLimitTestCaseReleasePlanning() {
			return limitTestCaseReleasePlanning;
		}

		public void setLimitTestCaseReleasePlanning(String limitTestCaseReleasePlanning) {
			this.limitTestCaseReleasePlanning = limitTestCaseReleasePlanning;
		}
		
		/**
		 * Issue-type getters return the action's own collections, built in setDashboardTableParams
		 * and null before it runs.
		 */
		public Map getIssueTypesColorMap() {
			return issueTypesColorMap;
		}

		public String getDefaultColor() {
			return defaultColor;
		}

		public List getSelectedIssueTypes() {
			return selectedIssueTypes;
		}
		public List getAllOtherIssueTypes() {
			return allOtherIssueTypes;
		}
		public Collection getAllIssueTypes() {
			return allIssueTypes;
		}
		
		/**
		 * Each toggle getter filters the field again with removeBadSymbolsLimit and writes the
		 * result back. Values loaded from properties, which skip the setter, are therefore
		 * filtered before the view reads them.
		 */
		public String getShowTcInfo() {
			showTcInfo = SynapseUtil.removeBadSymbolsLimit(showTcInfo);
			return showTcInfo;
		}
		
		/**
		 * Request values are filtered on the way in, so the on/off comparisons in
		 * doSaveDisplayLimitParams see the filtered text.
		 */
		public void setShowTcInfo(String value) {
			showTcInfo = SynapseUtil.removeBadSymbolsLimit(value);
		}

		public String getShowTestPlans() {
			showTestPlans = SynapseUtil.removeBadSymbolsLimit(showTestPlans);
			return showTestPlans;
		}
		
		public void setShowTestPlans(String value) {
			showTestPlans = SynapseUtil.removeBadSymbolsLimit(value);
		}
		
		public String getUseSubtests() {
			useSubtests = SynapseUtil.removeBadSymbolsLimit(useSubtests);
			return useSubtests;
		}
		
		public String getHideTestCasesOnTCCoverage() {
			hideTestCasesOnTCCoverage = SynapseUtil.removeBadSymbolsLimit(hideTestCasesOnTCCoverage);
			return hideTestCasesOnTCCoverage;
		}
		
		public void setUseSubtests(String value) {
			useSubtests = SynapseUtil.removeBadSymbolsLimit(value);
		}
		
		public void setHideTestCasesOnTCCoverage(String value) {
			hideTestCasesOnTCCoverage = SynapseUtil.removeBadSymbolsLimit(value);
		}
		
		public String getCustomDesign() {
			customDesign = SynapseUtil.removeBadSymbolsLimit(customDesign);
			return customDesign;
		}
		
		public void setCustomDesign(String value) {
			customDesign = SynapseUtil.removeBadSymbolsLimit(value);
		}
		
        /**
         * A fixed value the view can read to tell which configuration section this action serves.
         */
        public String getActionType(){
            return "dashboard";
        }

        /**
         * Kept raw because it is parsed as JSON later; filtering it could break the JSON syntax
         * before parsing.
         */
        public void setConfiguration(String configuration){
            this.configuration = configuration;
        }
        
        /**
         * Uses removeBadSymbols, a different helper from the removeBadSymbolsLimit applied to the
         * toggles.
         */
        public void setPanelType(String value){
            this.panelType = SynapseUtil.removeBadSymbols(value);
        }
        
        /**
         * Fixed panel key strings exposed to the view. The returned text, not the getter name, is
         * the key; for example, getIssuePanelTR4TCTPSKey returns "test_plan_issue_panel".
         */
        public String getIssuePanelTCCoverageKey(){
            return "test_case_coverage_issue_panel";
        }
        public String getIssuePanelTCKey(){
            return "test_case_issue_panel";
        }
        public String getIssuePanelReqKey(){
            return "requirement_issue_panel";
        }
        public String getIssuePanelDefectCoverageKey(){
            return "defect_coverage_issue_panel";
        }
        public String getIssuePanelTSKey(){
            return "test_suite_issue_panel";
        }
        public String getIssuePanelTR4TCTPSKey(){
            return "test_plan_issue_panel";
        }
        public String getIssuePanelTR4TCTCSKey(){
            return "test_plan4tps_issue_panel";
        }

        /**
         * Delegates to SynapseUtil.useLegacyNavMenu, so the dashboard follows the same legacy
         * setting as the navigation menu.
         */
        public boolean useLegacyDashboard(){
            return SynapseUtil.useLegacyNavMenu();
        }
    }
