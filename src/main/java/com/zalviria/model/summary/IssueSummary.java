/*
 * Mutable holder for a summary's name, title, description, date and version, each starting as
 * null. The item list can be read or set only through private members, so outside code sees just
 * the five public properties.
 */
package com.zalviria.model.summary;

import java.util.Date;
import java.util.List;

public final class IssueSummary{

	private String name = null;
	private String title = null;
	/**
	 * Raw list with no element type; only the private constructor and private accessors touch it.
	 */
	private List items = null;
	private String description = null;
	private Date date = null;
	private String version = null;

	public IssueSummary() {}

	/**
	 * Fills the name, title, item list and description but leaves date and version null.
	 */
	private IssueSummary(String name, String title, List items, String description)
	{
		this.name = name;
		this.title = title;
		this.items = items;
		this.description = description;
	}

	private List getItems() {
		return items;
	}

	private void setItems(List items) {
		this.items = items;
	}
	
	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final Date getDate() {
		return date;
	}

	public final void setDate(Date date) {
		this.date = date;
	}

	public final String getVersion() {
		return version;
	}

	public final void setVersion(String version) {
		this.version = version;
	}

}
