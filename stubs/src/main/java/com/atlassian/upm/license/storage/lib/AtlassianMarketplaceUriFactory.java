/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.upm.license.storage.lib;

import java.net.URI;

/**
 * Links into the app store. The app store cannot be reached from the stand-in, so no buy, try,
 * renew or upgrade action applies and no link is offered.
 */
public class AtlassianMarketplaceUriFactory {

	public boolean isPluginBuyable() {
		return false;
	}

	public boolean isPluginTryable() {
		return false;
	}

	public boolean isPluginRenewable() {
		return false;
	}

	public boolean isPluginUpgradable() {
		return false;
	}

	/**
	 * Unlike the library's factory, which builds a link into the app store, every link getter here
	 * throws.
	 */
	public URI getBuyPluginUri(URI callback) {
		throw new PluginLicenseStoragePluginUnresolvedException("no app store");
	}

	public URI getTryPluginUri(URI callback) {
		throw new PluginLicenseStoragePluginUnresolvedException("no app store");
	}

	public URI getRenewPluginUri(URI callback) {
		throw new PluginLicenseStoragePluginUnresolvedException("no app store");
	}

	public URI getUpgradePluginUri(URI callback) {
		throw new PluginLicenseStoragePluginUnresolvedException("no app store");
	}
}
