/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.upm.license.storage.lib;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.URI;

/**
 * The app-store licence stand-in. It holds no licence and validates none: every licence text is
 * refused, so the plugin runs unlicensed. Only a test's own call to {@link #licenseForTest} gives it
 * a licence; nothing in the start, its settings or its data file does.
 */
public class ThirdPartyPluginLicenseStorageManager {
	private final String pluginKey;
	private final URI baseUri;
	private volatile PluginLicense license;

	public ThirdPartyPluginLicenseStorageManager(String pluginKey, URI baseUri) {
		this.pluginKey = pluginKey;
		this.baseUri = baseUri;
	}

	public Option<PluginLicense> getLicense() {
		return Option.option(license);
	}

	/** Refuses every licence text: the app store is not reachable from here. */
	public Option<PluginLicense> validateLicense(String rawLicense) {
		return Option.none();
	}

	public void setRawLicense(String rawLicense) {
		// Only validated licences reach this, and validateLicense validates none.
		throw new IllegalStateException("the app-store stand-in stores no licence text");
	}

	public void removeRawLicense() {
		license = null;
	}

	public boolean isUpmLicensingAware() {
		// Always false in this stub, so callers take the path where the plugin handles its own
		// licence text; the library returns true when UPM itself manages licences.
		return false;
	}

	public String getPluginKey() {
		return pluginKey;
	}

	public URI getPluginManagementUri() {
		return URI.create(baseUri + "/plugins/servlet/upm#manage/" + pluginKey);
	}

	/** For tests only: installs a licence, as a purchase in the app store would. */
	public void licenseForTest(PluginLicense license) {
		this.license = license;
	}
}
