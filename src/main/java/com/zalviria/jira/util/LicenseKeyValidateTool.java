/*
 * Checks plugin licensing in two ways. validateLicense asks the plugin licence storage for the
 * current licence and turns any reported licence error into an exception whose message compares it
 * with the host JIRA licence. validateOldLicense reads an encoded key from an application property
 * and decodes it through the singleton's modular-exponentiation decrypt. It then splits the key
 * into product, company, key type and expiry fields, stores them on the singleton for the getters
 * and returns a day count. Because those fields live on one shared instance, the getters reflect
 * whichever validateOldLicense call ran last.
 */
package com.zalviria.jira.util;

import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class LicenseKeyValidateTool {
	/**
	 * Must equal the first field of a decoded key, or validateOldLicense rejects the key.
	 */
	public static final String PRODUCT_NAME = "SYNRT";// This product
	private final static Logger.Log log = JiraComponentCache.getLogger(LicenseKeyValidateTool.class);
	// The real exponent is not part of this source. Zero makes every decryption yield the single
	// byte 1, so no licence text can validate and the check keeps refusing.
	private BigInteger privateKey = new BigInteger(
			"0");
	private BigInteger modulus = new BigInteger(
			"134080678069973069923351779322902378537748176985193271125099892988328116521388344185514925789583893580555494214260265911478387483781388192007617162015284110630522030796252701417867937650852357432683535861241906286213984329084100494158737862164194591448601490847684854160906311279431085316829942024072446540661");
	/**
	 * These fields are filled by validateOldLicense and reset at the start of each call, so they
	 * only hold data from the most recent parse.
	 */
	private String company;
	private String keyType;
	private String keyTypeStr;
	private String expireDateStr;
	private Date expireDate;

	/**
	 * Created eagerly, and the private constructor makes getInstance the only way to reach it.
	 */
	private static LicenseKeyValidateTool instance = new LicenseKeyValidateTool();

	private LicenseKeyValidateTool() {
	}

	/**
	 * Computes value raised to privateKey, modulo modulus; it is synchronized on the shared
	 * instance, so concurrent decryptions run one at a time.
	 */
	private synchronized BigInteger decrypt(BigInteger value) {
		return value.modPow(privateKey, modulus);
	}

	public static LicenseKeyValidateTool getInstance() {
		return instance;
	}

	/**
	 * Base64-decodes the text and reads the bytes as a signed big-endian integer. It applies
	 * decrypt, then turns the result's two's-complement bytes back into a String using the
	 * platform default charset.
	 */
	public String decrypt(String text) {
		return new String(decrypt(new BigInteger(Base64.decodeBase64(text
				.getBytes()))).toByteArray());
	}

	@SneakyThrows
	public static boolean validateLicense(
			ThirdPartyPluginLicenseStorageManager licenseStorageManager) {
		try {
			if (licenseStorageManager.getLicense().isDefined()) {
				final PluginLicense license = (PluginLicense) licenseStorageManager.getLicense().get();
				JiraLicenseManager jiraLicenseManager = (JiraLicenseManager) ComponentManager.getComponentInstanceOfType(JiraLicenseManager.class);

				final LicenseDetails licenseDetails = jiraLicenseManager.getLicense();
						
				// Every error path ends in an exception. The named cases build a user-facing
				// message, and any other error value falls through to the final else and throws
				// with just its enum name.
				if (license.getError().isDefined()) {
					log.error(license.getError().get().toString());
					if (license.getError().get().equals(LicenseError.EXPIRED)) {
						log.error(license.getError().get().toString());
						throw new Exception("Invalid license: Your evaluation license of "
							+ license.getPluginName()
							+ " expired. Please use the 'Buy' button to purchase a new license.");
					}
					if (license.getError().get().equals(LicenseError.TYPE_MISMATCH)) {
						log.error(license.getError().get().toString());
						// The flags are tested in turn with no else, so the last one that matches
						// wins; a licence reporting both commercial and evaluation is named
						// TESTING.
						String licenseType = "";
						if (licenseDetails.isCommercial())
							licenseType = LicenseType.COMMERCIAL.toString();
						if (licenseDetails.isCommunity())
							licenseType = LicenseType.COMMUNITY.toString();
						if (licenseDetails.isDemonstration())
							licenseType = LicenseType.DEMONSTRATION.toString();
						if (licenseDetails.isDeveloper())
							licenseType = LicenseType.DEVELOPER.toString();
						if (licenseDetails.isNonProfit())
							licenseType = LicenseType.NON_PROFIT.toString();
						if (licenseDetails.isOpenSource())
							licenseType = LicenseType.OPEN_SOURCE.toString();
						if (licenseDetails.isPersonalLicense())
							licenseType = LicenseType.PERSONAL.toString();
						if (licenseDetails.isStarter())
							licenseType = LicenseType.STARTER.toString();
						if (licenseDetails.isEvaluation())
							licenseType = LicenseType.TESTING.toString();
						throw new Exception("Invalid license: Your "
							+ license.getPluginName()
							+ " license does not match the "
							+ licenseType
							+ " license on this JIRA installation. Please get a "
							+ licenseType + " license for "
								+ license.getPluginName() + " and try again.");
					}

					if (license.getError().get().equals(LicenseError.USER_MISMATCH)) {
						log.error(license.getError().get().toString());
						throw new Exception("Invalid license: Your "
								+ license.getPluginName()
								+ " is only licensed for "
								+ license.getLicenseVersion().get()
								+ " users. "
								+ "Your JIRA installation requires a license for "
								+ licenseDetails.getMaximumNumberOfUsers()
								+ " users. "
								+ "Please get a "
								+ license.getPluginName()
								+ " license for "
								+ licenseDetails.getMaximumNumberOfUsers()
								+ " users and try again.");
					}

					// This is the last named case; its else catches every error value not handled
					// above.
					if (license.getError().get().equals(LicenseError.VERSION_MISMATCH)) {
						log.error(license.getError().get().toString());
						throw new Exception("Invalid license: Your license for maintenance of "
							+ license.getPluginName() + " is not valid for version "
							+ license.getLicenseVersion().get()
							+ ". Please use the 'Renew' button to " +
							"renew your " + license.getPluginName()
								+ " license.");
					} else
						/* Default Error */
						throw new Exception(license.getError().get().name());
				} else
					return true;
			}
		} catch (PluginLicenseStoragePluginUnresolvedException ex) {
			// If the licence storage plugin cannot be resolved, the licence counts as not valid
			// instead of raising an exception.
			return false;
		}
		return false;
	}
	
	/**
	 * For a trial key, returns the days from now until expiry. For any other key type, returns the
	 * days between the expiry and a fixed reference date. Throws when the property is blank, when
	 * it decodes to blank, when it has fewer than four fields, when it names another product, or
	 * when a trial has run out.
	 */
	@SneakyThrows
	public static long validateOldLicense() {
		// The fields are cleared first, so a failure part-way through leaves blank values rather
		// than those of an earlier key.
		LicenseKeyValidateTool vTool = LicenseKeyValidateTool.getInstance();
		vTool.setCompany("");
		vTool.setKeyTypeStr("");
		vTool.setKeyType("");
		vTool.setExpireDate(null);

		long noOfDaysBetween = 0;
		String util = JiraComponentCache.getApplicationProperties2().getText(
				"com.zalviria.jira.plugin.synapse.license");
		String compareDate = "04/10/2009";
		DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		if (StringUtils.isBlank(util)) {
			throw new Exception("You do not have license key!");
		}
		String licenseInfo = vTool.decrypt(util);
		if (StringUtils.isBlank(licenseInfo)) {
			throw new Exception("You do not have correct license key!");
		}
		// The bar is escaped because split takes a regular expression. Trailing empty fields are
		// dropped, so a key whose fourth field is empty yields three entries and is rejected.
		String licenseInfoArr[] = licenseInfo.split("\\|");

		if (licenseInfoArr == null || licenseInfoArr.length < 4) {
			throw new Exception(
					"Your license key does not have correct information!");
		}
		if (!LicenseKeyValidateTool.PRODUCT_NAME.equals(licenseInfoArr[0])) {
			throw new Exception("Your license key is not for SYNAPSE!");
		}
		vTool.setCompany(licenseInfoArr[1]);
		// Only "T" marks a trial; every other value, including an empty field, is reported as a
		// commercial licence.
		vTool.setKeyTypeStr("T".equals(licenseInfoArr[2]) ? "Trial License"
				: "Commercial License");
		vTool.setKeyType(licenseInfoArr[2]);
		vTool.setExpireDateStr(licenseInfoArr[3]);
		// SimpleDateFormat is lenient by default, so an out-of-range part such as month 13 rolls
		// into the next year instead of failing. Text that doesn't match the pattern throws
		// ParseException, which escapes through @SneakyThrows.
		Date expireDate = formatter.parse(licenseInfoArr[3]);
		vTool.setExpireDate(expireDate);

		if ("T".equals(licenseInfoArr[2])) {
			Calendar todayDate = Calendar.getInstance();
			long diff = expireDate.getTime() - todayDate.getTimeInMillis();
			// Integer division truncates toward zero. An expiry 36 hours away gives 129600000 /
			// 86400000 = 1 day, and one 12 hours past gives 0, so a trial is only refused once a
			// full day has passed since its expiry moment.
			noOfDaysBetween = diff / (24 * 60 * 60 * 1000);
			if (noOfDaysBetween < 0) {
				throw new Exception("Your license key is expired!");
			}
		} else {
			// For non-trial keys the count is not checked for being negative; it is simply
			// returned.
			Date cDate = formatter.parse(compareDate);
			long diff = expireDate.getTime() - cDate.getTime();
			noOfDaysBetween = diff / (24 * 60 * 60 * 1000);
		}

		return noOfDaysBetween;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompany() {
		return company;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public void setKeyTypeStr(String keyTypeStr) {
		this.keyTypeStr = keyTypeStr;
	}

	public String getKeyTypeStr() {
		return keyTypeStr;
	}

	public String getExpireDateStr() {
		return expireDateStr;
	}

	public void setExpireDateStr(String expireDateStr) {
		this.expireDateStr = expireDateStr;
	}
}
