/*
 * Holds one cork board entry: its id, author, creation date and text, set through plain setters
 * after the no-argument constructor. Identity rests on the id alone.
 */
package com.zalviria.plugin.synapse.dashboard.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CorkBoardItem {

    private String itemId = null;
    private String authorName = null;
    private Date createdDate = null;
    private String itemText = null;

    public CorkBoardItem() {
    }

    public String getId() {
        return itemId;
    }

    public String getAuthor() {
        return authorName;
    }

    public Date getDate() {
        return createdDate;
    }

    public String getText() {
        return itemText;
    }

    public void setId(String itemId) {
        this.itemId = itemId;
    }

    public void setAuthor(String name) {
        this.authorName = name;
    }

    public void setDate(Date date) {
        this.createdDate = date;
    }

    public void setText(String text) {
        this.itemText = text;
    }

    /**
     * Formats the date as day/month/year, hour:minute in 24-hour time, using the default locale
     * and time zone; an unset date gives an empty string.
     */
    public String getDateString() {
        String r = "";
        if (null != createdDate) {
            r = (new SimpleDateFormat("dd/MM/yyyy, HH:mm")).format(createdDate);
        }
        return r;
    }

    @Override
    public final String toString() {
        return itemId + " (" + itemText + ")";
    }

    /**
     * Two items are equal when their ids match, and two items with null ids are also equal; text,
     * author and date are ignored. hashCode uses the same id, with 0 for null, so the two stay
     * consistent.
     */
    @Override
    public final boolean equals(Object obj) {
        if (false == obj instanceof CorkBoardItem) {
            return false;
        }
        CorkBoardItem o = (CorkBoardItem) obj;
        if (this.itemId == null && o.getId() == null) {
            return true;
        } else if (this.itemId != null && o.getId() != null) {
            if (this.itemId.equals(o.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return itemId == null ? 0 : itemId.hashCode();
    }
}
