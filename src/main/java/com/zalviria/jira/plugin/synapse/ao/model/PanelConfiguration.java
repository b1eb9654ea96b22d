/*
 * Active Objects entity storing, per user name and panel type, the chosen column ids as JSON array
 * text in FIELDS; each getter and setter pair maps one column.
 */
package com.zalviria.jira.plugin.synapse.ao.model;

import net.java.ao.Entity;

/**
 * The columns one user chose for one panel type, as a JSON array text of field ids. Rows are
 * found by USER and TYPE.
 */
public interface PanelConfiguration extends Entity {

	public String getUser();

	public void setUser(String user);

	public String getType();

	public void setType(String panelType);

	public String getFields();

	public void setFields(String fields);
}
