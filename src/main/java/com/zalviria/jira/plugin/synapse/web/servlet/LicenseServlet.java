/*
 * Serves the plugin's license administration page. GET shows the current license state, and POST
 * checks a submitted raw license, then stores it, clears it or rejects it before rendering the
 * same template. Both handlers first send anonymous callers to login, then show a bare error page
 * to users who are neither admin nor system admin. The page model is a map: initVelocityContext
 * builds it, the POST branch may change it, and addEligibleMarketplaceButtons adds marketplace
 * links to it just before rendering. If the license storage plugin cannot be resolved, any of
 * these steps records an errorMessage and sets displayLicenseAdminUi to false.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.storage.lib.AtlassianMarketplaceUriFactory;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class LicenseServlet extends HttpServlet {

	private static final long serialVersionUID = 8733829193415237443L;

	/**
	 * Every render uses this template, including the page for users without permission.
	 */
	private static final String templatePath = "templates/synapse/config/license.vm";

	/**
	 * Reads, checks, writes and removes the raw license, and reports whether UPM handles licensing
	 * itself.
	 */
	private final ThirdPartyPluginLicenseStorageManager storageManager;
	private final AtlassianMarketplaceUriFactory marketplaceUriFactory;
	private final ApplicationProperties applicationProperties;
	private final TemplateRenderer templateRenderer;
	private final LoginUriProvider loginUriProvider;
	private final UserManager userManager;
	private final I18nResolver i18nResolver;

	public LicenseServlet(final ThirdPartyPluginLicenseStorageManager storageManager,
			final AtlassianMarketplaceUriFactory marketplaceUriFactory,
			final ApplicationProperties applicationProperties, final TemplateRenderer templateRenderer,
			final LoginUriProvider loginUriProvider, final UserManager userManager, final I18nResolver i18nResolver) {
		this.storageManager = storageManager;
		this.marketplaceUriFactory = marketplaceUriFactory;
		this.applicationProperties = applicationProperties;
		this.templateRenderer = templateRenderer;
		this.loginUriProvider = loginUriProvider;
		this.userManager = userManager;
		this.i18nResolver = i18nResolver;
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// The login redirect comes before the permission check, so hasAdminPermission is never
		// reached from here without a remote username.
		if (userManager.getRemoteUsername() == null) {
			redirectToLogin(request, response);
			return;
		}

		if (!hasAdminPermission()) {
			handleUnpermittedUser(request, response);
			return;
		}

		// The context is built before the buttons are added, so an unresolved-plugin failure in
		// addEligibleMarketplaceButtons overwrites any errorMessage already in the map.
		final Map<String, Object> context = initVelocityContext(response);
		addEligibleMarketplaceButtons(context);
		templateRenderer.render(templatePath, context, response.getWriter());
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		if (userManager.getRemoteUsername() == null) {
			redirectToLogin(request, response);
			return;
		}

		if (!hasAdminPermission()) {
			handleUnpermittedUser(request, response);
			return;
		}

		final Map<String, Object> context = initVelocityContext(response);

		// An errorMessage at this point means initVelocityContext could not reach the storage
		// plugin, so the submitted license is ignored and the page is rendered with that error.
		if (!context.containsKey("errorMessage")) {
			try {
				// When UPM handles licensing, the form is not processed and the warning set by
				// initVelocityContext stays on the page.
				if (!storageManager.isUpmLicensingAware()) {
					final String rawLicense = request.getParameter("license");
					// Validation runs before the empty check, but its result is only read in the
					// two non-empty branches.
					final Option<PluginLicense> license = storageManager.validateLicense(rawLicense);

					// A blank or missing "license" parameter clears the stored license, so
					// submitting an empty field removes it.
					if (StringUtils.isEmpty(rawLicense)) {
						storageManager.removeRawLicense();
						context.put("successMessage", i18nResolver.getText("plugin.license.storage.admin.license.remove"));
						context.put("license", storageManager.getLicense());
					} else if (license.isDefined()) {
						storageManager.setRawLicense(rawLicense);

						if (license.get().getError().isDefined()) {
							context.put("warningMessage", i18nResolver.getText("plugin.license.storage.admin.license.update.invalid"));
						} else {
							context.put("successMessage", i18nResolver.getText("plugin.license.storage.admin.license.update"));
						}

						// The license is re-read after the write so the page shows what was
						// actually stored.
						context.put("license", storageManager.getLicense());
					} else {
						context.put("errorMessage", i18nResolver.getText("plugin.license.storage.admin.license.invalid"));
					}
				}
			} catch (PluginLicenseStoragePluginUnresolvedException ex) {
				context.put("errorMessage", i18nResolver.getText("plugin.license.storage.admin.plugin.unavailable"));
				context.put("displayLicenseAdminUi", false);
			}
		}

		addEligibleMarketplaceButtons(context);
		templateRenderer.render(templatePath, context, response.getWriter());
	}

	private Map<String, Object> initVelocityContext(final HttpServletResponse response) {
		// The content type is set here, before the caller obtains the response writer, so the
		// UTF-8 charset applies to the rendered output.
		response.setContentType("text/html;charset=utf-8");

		// The servlet's own absolute URI is passed to the template as servletUri.
		final URI servletUri = URI.create(applicationProperties.getBaseUrl() + "/plugins/servlet/com.zalviria.jira.plugin.synapse/license");
		final Map<String, Object> context = new HashMap<>();
		context.put("servletUri", servletUri);
		// This defaults to true and is switched off only when the storage plugin cannot be
		// resolved.
		context.put("displayLicenseAdminUi", true);

		try {
			context.put("license", storageManager.getLicense());
			context.put("upmLicensingAware", storageManager.isUpmLicensingAware());
			context.put("pluginKey", storageManager.getPluginKey());

			if (storageManager.isUpmLicensingAware()) {
				// The plugin management URI is passed as an argument to the localized warning
				// text.
				context.put("warningMessage", i18nResolver.getText(
						"plugin.license.storage.admin.upm.licensing.aware", storageManager.getPluginManagementUri()));
			}
		} catch (PluginLicenseStoragePluginUnresolvedException ex) {
			context.put("errorMessage", i18nResolver.getText("plugin.license.storage.admin.plugin.unavailable"));
			context.put("displayLicenseAdminUi", false);
		}

		return context;
	}

	/**
	 * Each of the four marketplace checks adds its URI when it applies, and eligibleButtons
	 * becomes true if at least one did. The servlet URI is handed to the factory with each
	 * request. If the factory throws partway through, the URIs already added stay and
	 * eligibleButtons is not set.
	 */
	private void addEligibleMarketplaceButtons(final Map<String, Object> context) {
		final URI servletUri = URI.create(applicationProperties.getBaseUrl() + "/plugins/servlet/com.zalviria.jira.plugin.synapse/license");
		boolean eligibleButtons = false;

		try {
			if (marketplaceUriFactory.isPluginBuyable()) {
				context.put("buyPluginUri", marketplaceUriFactory.getBuyPluginUri(servletUri));
				eligibleButtons = true;
			}
	
			if (marketplaceUriFactory.isPluginTryable()) {
				context.put("tryPluginUri", marketplaceUriFactory.getTryPluginUri(servletUri));
				eligibleButtons = true;
			}
	
			if (marketplaceUriFactory.isPluginRenewable()) {
				context.put("renewPluginUri", marketplaceUriFactory.getRenewPluginUri(servletUri));
				eligibleButtons = true;
			}
	
			if (marketplaceUriFactory.isPluginUpgradable()) {
				context.put("upgradePluginUri", marketplaceUriFactory.getUpgradePluginUri(servletUri));
				eligibleButtons = true;
			}
	
			context.put("eligibleButtons", eligibleButtons);
		} catch (PluginLicenseStoragePluginUnresolvedException ex) {
			context.put("errorMessage", i18nResolver.getText("plugin.license.storage.admin.plugin.unavailable"));
			context.put("displayLicenseAdminUi", false);
		}
	}

	private boolean hasAdminPermission() {
		final String username = userManager.getRemoteUsername();

		try {
			// Either admin level is enough; a null username is refused without asking the user
			// manager.
			return username != null && (userManager.isAdmin(username) || userManager.isSystemAdmin(username));
		} catch (final NoSuchMethodError error) {
			// UserManager#isAdmin(String) may be unavailable at runtime; fall back to the system admin check.
			return username != null && userManager.isSystemAdmin(username);
		}
	}

	private void redirectToLogin(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// The full request URL is passed to the login provider, and the result is sent as an ASCII
		// string.
		response.sendRedirect(loginUriProvider.getLoginUri(URI.create(request.getRequestURL().toString())).toASCIIString());
	}

	private void handleUnpermittedUser(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// A fresh context holds no license data, so the template shows only the permission error.
		final Map<String, Object> context = new HashMap<>();
		context.put("errorMessage", i18nResolver.getText("plugin.license.storage.admin.unpermitted"));
		context.put("displayLicenseAdminUi", false);
		templateRenderer.render(templatePath, context, response.getWriter());
	}
}
