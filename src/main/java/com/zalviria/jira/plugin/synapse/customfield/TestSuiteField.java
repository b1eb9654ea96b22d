/*
 * Multi-select custom field type for test suites that fills the velocity parameters used to draw
 * the field on an issue. Each call first records license and installation errors. It then works
 * out which suite names are selected, taking them from the request during bulk-edit validation and
 * from the issue otherwise. Finally it offers global, project-category and project suites as
 * options, creating any option the field lacks. The msgErrors list is instance state shared by all
 * calls.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import webwork.action.ActionContext;

public class TestSuiteField extends MultiSelectCFType {
	private static final Logger.Log log = JiraComponentCache.getLogger(TestSuiteField.class);
	/**
	 * Cleared at the start of every getVelocityParameters call and put into the returned params as
	 * the same list object. A later call therefore changes what an earlier params map holds.
	 */
	private List msgErrors = new ArrayList();
	/**
	 * Looked up once when the field is constructed and reused for every message.
	 */
	private I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
	private final ThirdPartyPluginLicenseStorageManager licenseManager;

	public TestSuiteField(OptionsManager optionsManager, CustomFieldValuePersister customFieldValuePersister,
			GenericConfigManager genericConfigManager, JiraBaseUrls jiraBaseUrls,
			ThirdPartyPluginLicenseStorageManager licenseManager, SearchService srchService,
			FeatureManager featureManager) {
		super(optionsManager, customFieldValuePersister, genericConfigManager, jiraBaseUrls, srchService,
				featureManager);
		this.licenseManager = licenseManager;
	}

	@Override
	public Map getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
		Map params = super.getVelocityParameters(issue, field, fieldLayoutItem);
		msgErrors.clear();
		// Any null argument returns the superclass parameters without adding msgErrors, options or
		// selectedValues.
		if ((issue == null) || (fieldLayoutItem == null) || (field == null)) {
			return params;
		}
		SynapseUtil.validateCustomFieldLicense(msgErrors, licenseManager);
		// The contains check keeps the not-installed message from appearing twice in one call.
		if ((!SynapseUtil.isSynapseConfigured())
				&& (!msgErrors.contains(this.i18n.getText("com.zalviria.synapse.notInstalled")))) {
			log.error("The plugin was not properly installed");
			msgErrors.add(this.i18n.getText("com.zalviria.synapse.notInstalled"));
		}
		params.put("msgErrors", msgErrors);
		try {
			Collection testSuiteObjs = null;
			log.debug("ACTION NAME " + ActionContext.getName());
			// On the bulk edit details page nothing is preselected.
			if ("BulkEditDetails".equalsIgnoreCase(ActionContext.getName())) {
				testSuiteObjs = null;
			} else if ("BulkEditDetailsValidation".equalsIgnoreCase(ActionContext.getName())) {
				// During bulk edit validation the selected option ids come from the request parameters
				try {
					String[] apps = (String[]) ActionContext.getParameters().get(field.getId());
					if (apps == null) {
						log.debug("Action value null");
					} else {
						String[] selectedOptions;
						// Values that SynapseUtil.filterNonDigits leaves blank are skipped. The
						// rest are parsed as option ids, and the option's value text, not its id,
						// is collected.
						int count = (selectedOptions = apps).length;
						for (int i = 0; i < count; i++) {
							String optSelected = selectedOptions[i];
							log.debug("Action value " + optSelected);
							optSelected = SynapseUtil.filterNonDigits(optSelected);
							if (StringUtils.isNotBlank(optSelected)) {
								Long optionId = Long.valueOf(Long.parseLong(optSelected));
								Option option = SynapseUtil.getOptionById(optionId);
								if (option != null) {
									if (testSuiteObjs == null) {
										testSuiteObjs = new ArrayList();
									}
									testSuiteObjs.add(option.getValue());
								}
							}
						}
					}
				} catch (Exception e) {
					// A failure here is logged, and any suite names already collected are kept.
					log.error(e);
				}
			} else {
				testSuiteObjs = SynapseUtil.getStringCollectionFromCustomField(issue, field);
			}
			if (testSuiteObjs != null) {
				log.debug("Found " + testSuiteObjs.size() + " Test Suites for issue " + issue.getKey());
			} else {
				log.debug("Found 0 Test Suites for issue " + issue.getKey());
			}
			TestSuiteService testSuiteService = JiraComponentCache.getTestSuiteService2();
			// Names go into a set, so a name selected twice counts once.
			Set<String> selectedValues = new HashSet();
			if (testSuiteObjs != null) {
				selectedValues.addAll(testSuiteObjs);
			}
			if (testSuiteService.isUpgrade()) {
				params.put("upgrade", "true");
			}
			log.debug("Getting test suites for velocity parameters");
			List<String> testSuites = new ArrayList();
			List<String> globalTS = null;
			globalTS = new ArrayList();
			List<String> componentTestSuites = null;
			List<String> projectTS = null;

			// Options are gathered in a fixed order: global suites first, then the suites of the
			// issue's project category if it has one, then the project's own suites.
			globalTS = testSuiteService.getTestSuitesByGlobal();
			if (!globalTS.isEmpty()) {
				testSuites.addAll(globalTS);
			}
			ProjectCategory projCat = issue.getProjectObject().getProjectCategoryObject();
			if (projCat != null) {
				componentTestSuites = testSuiteService.getTestSuitesByCategory(projCat.getName());
				if (!componentTestSuites.isEmpty()) {
					testSuites.addAll(componentTestSuites);
				}
			}
			projectTS = testSuiteService.getTestSuitesByProject(issue.getProjectObject().getKey());
			testSuites.addAll(projectTS);
			log.debug(" Got " + testSuites.size() + " test suites for project "
					+ issue.getProjectObject().getKey());
			List<Map> listOpts = new ArrayList();
			Map map = null;
			for (String tslBean : testSuites) {
				// An option is listed only when createOption reports success. Its value passes
				// through removeBadSymbols with a limit of 250 before display, and its option id
				// is kept as the id.
				boolean checkResult = SynapseUtil.createOption(field, issue, tslBean);
				if (checkResult) {
					Option option = SynapseUtil.getOption(field, issue, tslBean);
					map = new HashMap();
					map.put("id", option.getOptionId());
					map.put("value", SynapseUtil.removeBadSymbols(option.getValue(), 250));
					listOpts.add(map);
				}
			}
			params.put("options", listOpts);
			params.put("selectedValues", selectedValues);
		} catch (Exception e) {
			// On failure msgErrors is already in params, but options and selectedValues may be
			// absent.
			log.error("Could not read the test Suite data: " + e.getMessage(), e);
			log.debug("Error", e);
		}
		return params;
	}
}
