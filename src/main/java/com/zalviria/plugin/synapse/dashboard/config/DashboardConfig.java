/*
 * Reads and writes dashboard settings kept in application properties and in a separate property
 * set of issue-type colors. Numeric limits fall back to 10 when unset, and the Fisheye flag is
 * stored as the string yes or no. Issue-type colors are keyed by issue type id. The entry under
 * key 0 is the shared fallback, and #5186bc is the last resort. Colors are checked by the same hex
 * test when read or written.
 */
package com.zalviria.plugin.synapse.dashboard.config;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class DashboardConfig {
	private static final Logger.Log logger = JiraComponentCache.getLogger(DashboardConfig.class);
	
	private static String traceabilityRequirementLimitKey = "com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement";
	private static String traceabilityTestCaseLimitKey = "com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.testCase";
	private static String releasePlanningRequirementLimitKey = "com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.requirement";
	private static String releasePlanningTestCaseLimitKey = "com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.testCase";
	private static String fieldLimitKey = "com.zalviria.jira.plugin.synapse.dashboard.config.limit.field";
	private static String panelLimitKey = "com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel";
	private static String fisheyeEnabledKey = "com.zalviria.jira.plugin.synapse.fisheyeenabled";
    private static final String defaultLimit = "10"; // Used when no limit is configured
    
    private static String issueTypeColorKey = "com.zalviria.jira.plugin.synapse.dashboard.issuetypecolor";
    private static String defaultIssueTypeColorKey = "0"; // Key of the fallback color for all issue types
    
    private static String defaultColor = "#5186bc";
	
    private static final ApplicationProperties appProp = JiraComponentCache.getApplicationProperties2();
    
    /**
     * Returns the value of the first cookie whose name equals key, or null when the request has no
     * cookies or none of them match.
     */
    private static String getCookieValue(HttpServletRequest request, String key) {
    	String value = null;
        Cookie cookies[] = request.getCookies();
        if (cookies == null)
            return null;
        int count = cookies.length;
        for (int i = 0; i < count; i++)
        {
            Cookie cookie = cookies[i];
            logger.debug((new StringBuilder()).append("[DashboardUtils] cookieName:").append(cookie.getName()).toString());
            if (!key.equals(cookie.getName())) continue;
            value = cookie.getValue();
            break;
        }

        return value;
    }
	
	public static int getLimit(String key) {
		String limitValue = appProp.getString(key);
		// A missing or empty value gives 10. A stored value that is not an integer makes
		// Integer.parseInt throw NumberFormatException to the caller.
		return StringUtils.isEmpty(limitValue) ? Integer.parseInt(defaultLimit) : Integer.parseInt(limitValue);
	}
	
	public static boolean isFisheyeEnabled() {
        String value = appProp.getString(fisheyeEnabledKey);
        // Only the exact string yes counts as enabled; null, no or any other value reads as false.
        return value != null && value.equals("yes");
    }
	
    public static void setFisheyeEnabled(final boolean value)
    {
        appProp.setString(fisheyeEnabledKey, value ? "yes" : "no");
    }
    
    public static void setProperty(final String propertyKey, final String propertyValue)
    {
    	appProp.setString(propertyKey, propertyValue);
    }
    
    /**
     * Accepts an optional leading '#' followed by exactly six hex digits of either case. For
     * example, '#5186bc' passes, while '#abc' (three digits) and '12345G' fail.
     */
    private static boolean isValidHexColor(String hexColorRGB) {
    	if (hexColorRGB == null || hexColorRGB.length() == 0)
    		return false;
    	if (hexColorRGB.charAt(0) == '#')
    		hexColorRGB = hexColorRGB.substring(1);
    	
    	if (hexColorRGB.length() != 6)
    		return false;
    	
    	for (int i = 0; i < hexColorRGB.length(); ++i) {
    		if ((hexColorRGB.charAt(i) < '0' || hexColorRGB.charAt(i) > '9') &&
    			(hexColorRGB.charAt(i) < 'A' || hexColorRGB.charAt(i) > 'F') &&
    			(hexColorRGB.charAt(i) < 'a' || hexColorRGB.charAt(i) > 'f'))
    			return false;
    	}
    	
    	return true;
    }
    
    public static String getIssueTypeColor(String issueTypeId) {
    	// Resolves in three steps: the issue type's own entry, then the entry under key 0, then
    	// defaultColor. A stored value that fails the hex test counts as missing at each step, so
    	// a stored 'red' falls through to the key 0 entry.
    	final PropertySet ps = SynapseUtil.getPropertySetForId(1L, issueTypeColorKey);
    	String color = null;
    	if (issueTypeId != null)
    		color = ps.getString(issueTypeId);
    	if (!isValidHexColor(color))
    		color = null;
    	if (color == null)
    		color = ps.getString(defaultIssueTypeColorKey);
    	if (!isValidHexColor(color))
    		color = null;
    	if (color == null)
    		color = defaultColor;
    	return color;
    }
    
    public static String getDefaultIssueTypeColor() {
    	// Passing the fallback key makes the first two lookups read the same entry, so this
    	// returns the key 0 color or else defaultColor.
    	return getIssueTypeColor(defaultIssueTypeColorKey);
    }
    
    public static void setIssueTypeColor(String issueTypeId, String colorRGB) {
    	// Invalid colors and null ids are ignored without telling the caller.
    	if (!isValidHexColor(colorRGB) || issueTypeId == null)
    		return;
    	final PropertySet ps = SynapseUtil.getPropertySetForId(1L, issueTypeColorKey);
    	// Values written here get a leading '#' and keep their case, so input 5186BC is saved as
    	// #5186BC.
    	if (colorRGB.charAt(0) != '#')
    		colorRGB = "#" + colorRGB;
    	ps.setString(issueTypeId, colorRGB);
    }
    
    public static void removeIssueTypeColor(String issueTypeId) {
    	final PropertySet ps = SynapseUtil.getPropertySetForId(1L, issueTypeColorKey);
    	// Removing an id with no entry does nothing; the key 0 fallback can also be removed this
    	// way.
    	if (issueTypeId != null && ps.exists(issueTypeId))
    		ps.remove(issueTypeId);
    }
    
    @SuppressWarnings("unchecked")
	public static Map getIssueTypeColors() {
    	Map map = new HashMap();
    	final PropertySet ps = SynapseUtil.getPropertySetForId(1L, issueTypeColorKey);
    	Collection keys = ps.getKeys(PropertySet.STRING);
    	for (Iterator i = keys.iterator(); i.hasNext();) {
    		String issueTypeId = (String)i.next();
    		// The key 0 fallback and any entries that fail the hex test are left out, so the map
    		// holds only valid per-type colors keyed by issue type id.
    		if (issueTypeId.equals(defaultIssueTypeColorKey))
    			continue;
    		String color = ps.getString(issueTypeId);
    		if (!isValidHexColor(color))
    			continue;
    		map.put(issueTypeId, color);
    	}
    	return map;
    }
}
