/*
 * Declares the operations for reading, adding, updating and removing cork board items, each scoped
 * to a pair of project key and version key.
 */
package com.zalviria.plugin.synapse.dashboard;

import com.zalviria.plugin.synapse.dashboard.model.CorkBoardItem;

import java.util.List;

public interface CorkBoardManager {

	public List getCorkBoardItems(String projectKey, String versionKey);
	
	public void addItem(String projectKey, String versionKey, CorkBoardItem item);
	
	public void updateItem(String projectKey, String versionKey, CorkBoardItem item);
	
	public void removeItem(String projectKey, String versionKey, CorkBoardItem item);
}
