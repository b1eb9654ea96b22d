/*
 * Stores cork board items as text application properties, one entry per item, under keys of the
 * form project||version||itemId. Each value holds the item as author||dateMillis||text. Add,
 * update and remove all write to the key built from the item's own id, so the caller must set that
 * id first. Add and update are the same overwrite. Reading lists every text key that starts with
 * project||version|| and parses each value back into an item. Every method needs non-blank project
 * and version keys, and otherwise only logs a warning.
 */
package com.zalviria.plugin.synapse.dashboard;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.plugin.synapse.dashboard.model.CorkBoardItem;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CorkBoardManagerImpl implements CorkBoardManager {

	private static final Logger.Log logger = JiraComponentCache.getLogger(CorkBoardManagerImpl.class);
    private final ApplicationProperties appProp = JiraComponentCache.getApplicationProperties2();

    private static final String separator = "||";
    /**
     * Regex form of separator, needed because String.split takes a regular expression and a bare
     * '|' there means alternation.
     */
    private static final String separatorPattern = "\\|\\|";
    /**
     * Retrieve the {@link CorkBoardItem}s from the database for this
     * project/release.
     * 
     * @param projectKey
     * @param versionKey
     */
    @Override
    public final List getCorkBoardItems(String projectKey, String versionKey) {
        // The result stays null when a key is blank, or when an exception is thrown before the
        // list is created, so callers must handle null.
        List corkBoardItems = null;
        try
        {
            if (StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(versionKey))
            {
                logger.debug("Retrieving cork board items for project " + projectKey + " and release " + versionKey);

                corkBoardItems = new ArrayList();
                
                final PropertySet ps = JiraComponentCache.getPropertiesManager().getPropertySet();
                // Matches keys by the "project||version||" prefix. No matching keys yields an empty
                // list.
                final Collection synapseKeys = ps.getKeys(buildProjectKey(projectKey, versionKey) + separator, PropertySet.TEXT);

                // Process all matching keys
                for (Iterator iSymmetricKeys = synapseKeys.iterator() ; iSymmetricKeys.hasNext() ; )
                {
                    final String key = iSymmetricKeys.next().toString();
                    final String value = appProp.getText(key);
                    logger.debug("Got key " + key + " with value \"" + value + "\"");

                    final CorkBoardItem item = new CorkBoardItem();
                    // The id is the text after the last separator: key PRJ||1.0||42 has
                    // lastIndexOf 8, so the substring starts at 10 and gives '42'.
                    item.setId(key.substring(key.lastIndexOf(separator) + separator.length()));

                    // Exactly three parts are required. Because split drops trailing empty
                    // strings, a value such as bob||5|| (empty text) yields two parts, and text
                    // containing '||' yields more than three; either way the entry is skipped with
                    // a warning.
                    String[] corkBoardItemData = value.split(separatorPattern);
                    if (corkBoardItemData != null && corkBoardItemData.length == 3)
                    {
                        item.setAuthor(corkBoardItemData[0]);
                        // A non-numeric timestamp throws NumberFormatException. The catch below
                        // sits outside the loop, so parsing stops and the items gathered so far
                        // are returned.
                        item.setDate(new Date(Long.parseLong(corkBoardItemData[1])));
                        item.setText(corkBoardItemData[2]);
                        corkBoardItems.add(item);
                    }
                    else
                    {
                        logger.warn("Invalid data stored for item " + item.getId());
                    }
                }
            }
            else
            {
                logger.warn("Null project or release when getting cork board items");
            }
        }
        catch (Exception e)
        {
        	logger.warn("Error getting cork board items: " + e.getMessage(), e);
        }
        return corkBoardItems;
    }

    /**
     * Stores the {@code item} in the database for this project/release.
     * 
     * @param projectKey
     * @param versionKey
     * @param item
     */
    @Override
    public final void addItem(String projectKey, String versionKey, CorkBoardItem item) {        
        logger.debug("Adding cork board item " + item);
        if (StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(versionKey))
        {
        	// Writes to the key built from the item's id, replacing any value already stored for
        	// that id.
        	appProp.setText(buildItemKey(projectKey, versionKey, item), serializeItem(item));
        }
        else
        {
            logger.warn("Null project or release when adding cork board item: " + item);
        }
    }

    /**
     * Updates the {@code item} in the database for this project/release.
     * 
     * @param projectKey
     * @param versionKey
     * @param item
     */
    @Override
    public final void updateItem(String projectKey, String versionKey, CorkBoardItem item) {        
    	logger.debug("Updating cork board item " + item);
        if (StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(versionKey))
        {
            appProp.setText(buildItemKey(projectKey, versionKey, item), serializeItem(item));
        }
        else
        {
            logger.warn("Null project or release when updating cork board item: " + item);
        }
    }

    /**
     * Removes the {@link CorkBoardItem} from the database for this
     * project/release.
     * 
     * @param projectKey
     * @param versionKey
     * @param item
     */
    @Override
    public final void removeItem(String projectKey, String versionKey, CorkBoardItem item) {
        logger.debug("Removing cork board item " + item);
        if (StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(versionKey))
        {
            // Writes null under the item's key; only the id of the item is used to find it.
            appProp.setText(buildItemKey(projectKey, versionKey, item), null);
        }
        else
        {
            logger.warn("Null project or release when deleting cork board item: " + item);
        }
    }

    private static String buildItemKey(String projectKey, String versionKey, CorkBoardItem item)
    {
        // For project PRJ, version 1.0 and id 42 this yields PRJ||1.0||42, the form
        // getCorkBoardItems takes the id from.
        return projectKey + separator + versionKey + separator + item.getId();
    }

    private static String buildProjectKey(String projectKey, String versionKey)
    {
        // The caller appends a trailing separator to this prefix, so a lookup for version 1.0 does
        // not also match keys of version 1.0.1.
        return projectKey + separator + versionKey;
    }

    private static String serializeItem(CorkBoardItem item)
    {
        // The date is written as epoch milliseconds, so getDate must not return null. The field
        // order here must match the indexes read back in getCorkBoardItems.
        return item.getAuthor() + separator + item.getDate().getTime() + separator + item.getText();
    }
}
