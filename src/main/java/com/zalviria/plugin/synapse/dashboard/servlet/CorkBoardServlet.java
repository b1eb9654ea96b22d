/*
 * Serves a project release's cork board notes over HTTP, reading, adding, updating and deleting
 * them through CorkBoardManager and replying with JSON. Each request must name a project and a
 * release; without both the reply is an empty object. With an action and a card id it changes one
 * note and echoes it back, otherwise it lists every note of that board. DashboardAllowedCondition
 * decides for the logged-in user whether any of this is allowed.
 */
package com.zalviria.plugin.synapse.dashboard.servlet;

import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.plugin.synapse.dashboard.CorkBoardManager;
import com.zalviria.plugin.synapse.dashboard.CorkBoardManagerImpl;
import com.zalviria.plugin.synapse.dashboard.conditions.DashboardAllowedCondition;
import com.zalviria.plugin.synapse.dashboard.model.CorkBoardItem;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Provides read and write access to the cork board data
 */
public class CorkBoardServlet extends HttpServlet
{

    private static final long serialVersionUID = 1L;
    private static final Log log = JiraComponentCache.getLogger(CorkBoardServlet.class);

    /**
     * Action codes from the client: d deletes a note, s saves one; a save with id new creates it.
     */
    private static final String ACTION_DELETE = "d";
    private static final String ACTION_SAVE = "s";
    private static final String NEW = "new";

    /**
     * One condition and one manager instance serve every request to this servlet.
     */
    private DashboardAllowedCondition allowedCondition = new DashboardAllowedCondition();
    
    private I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
   
    private CorkBoardManager corkBoardManager = new CorkBoardManagerImpl();

    /**
     * GET and POST share doService; a JSONException there is only logged and nothing further is
     * written.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
    	try
		{
	        doService(req, resp);
		}
		catch (JSONException e)
		{
			log.error(e);
		}
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
    	try
		{
	        doService(req, resp);
		}
		catch (JSONException e)
		{
			log.error(e);
		}
    }    
    
    public void doService(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException
    {
    	
    	
        JSONObject respItems = new JSONObject();
        
        final String projectKey = SynapseUtil.removeBadSymbols(request.getParameter("project"));
        final String release = SynapseUtil.removeBadSymbols(request.getParameter("release"));       
        
        // Project and release together select the board, so both are required before any
        // permission check or data access.
        if (StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(release))
        {
        

	        // When the condition refuses, the reply holds only an error text from the i18n bundle.
	        if (!allowedCondition.shouldDisplay(JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser(), null))
	        {
	            log.error("No permission!");
	            respItems.put("error", i18n.getText("com.zalviria.synapse.permission.error"));
	        }
	        else
	        {
	            String cardId = SynapseUtil.removeBadSymbols(request.getParameter("id"));
	            String action = SynapseUtil.removeBadSymbols(request.getParameter("action"));
	            
	           // Action and id must both be set to change a note; if either is blank the board is
	           // listed instead, and an unknown action yields an empty reply.
	           if (StringUtils.isNotBlank(action) && StringUtils.isNotBlank(cardId))
	            {
	                CorkBoardItem corkBoardItem = new CorkBoardItem();
	                if (action.equals(ACTION_DELETE))
	                {
	                    
	                    // Removal needs only the id, so the item passed to removeItem carries
	                    // nothing else; the reply echoes that id for the client to drop the card.
	                    corkBoardItem.setId(cardId);
	                    
	                    log.debug("Deleting cork board item " + corkBoardItem);
	                    
	                    corkBoardManager.removeItem(projectKey,release, corkBoardItem);

	                    respItems.put("id", cardId);
	                }
	                else if (action.equals(ACTION_SAVE))
	                {
	                    
	                    // Every save refreshes text, date and author, the author being the request
	                    // principal's name, so an update replaces the earlier author and time.
	                    corkBoardItem.setText(SynapseUtil.filterSQL(request.getParameter("text")));
	                    corkBoardItem.setDate(new Date(System.currentTimeMillis()));
	                    corkBoardItem.setAuthor(SynapseUtil.removeBadSymbols(request.getUserPrincipal().getName()));
	                    if (cardId.equals(NEW))
	                    {
	                        log.debug("Creating new cork board item");
	                        
	                        // A new note's id is the current time in milliseconds as a string, and
	                        // the reply returns it so the client can swap out the id new.
	                        corkBoardItem.setId(String.valueOf(System.currentTimeMillis()));
	                        corkBoardManager.addItem(projectKey,release, corkBoardItem);
	                    }
	                    else
	                    {
	                        log.debug("Updating cork board item");
	                        
	                        corkBoardItem.setId(cardId);
	                        corkBoardManager.updateItem(projectKey,release, corkBoardItem);
	                    }
	                    respItems.put("id", corkBoardItem.getId());
	                   
	        			// The tag is the localized author-and-date line with both values
	        			// HTML-encoded, and the text is HTML-encoded too before going back.
	        			respItems.put("tag", i18n.getText("com.zalviria.synapse.dashboard.release.planning.corkboard.updating.item.authordate", 
	                    		SynapseUtil.htmlEncode(corkBoardItem.getAuthor()), SynapseUtil.htmlEncode(corkBoardItem.getDateString())));
	                    
	                    respItems.put("text", SynapseUtil.htmlEncode(corkBoardItem.getText()));
	                }
	            }
	            else
	            {
	                List<CorkBoardItem> list = corkBoardManager.getCorkBoardItems(projectKey,release);
	                // A null or empty board leaves corkBoards out of the reply rather than sending
	                // an empty array.
	                if (list != null && !list.isEmpty())
	                {
	                	JSONArray corkItemsArray = new JSONArray();
	                	JSONObject corkBoard = null;
	                    for (CorkBoardItem item : list)
	                    {
	                    	corkBoard = new JSONObject();
	                    	corkBoard.put("id", item.getId());
	                    	corkBoard.put("text", SynapseUtil.htmlEncode(item.getText()));
	                    	// In the listing the author passes through removeBadSymbols while text
	                    	// and date are HTML-encoded.
	                    	corkBoard.put("tag", i18n.getText("com.zalviria.synapse.dashboard.release.planning.corkboard.updating.item.authordate", 
	                    			SynapseUtil.removeBadSymbols(item.getAuthor()), SynapseUtil.htmlEncode(item.getDateString())));
	                    	
	                    	corkItemsArray.put(corkBoard);
	                    }
	                    
	                    respItems.put("corkBoards", corkItemsArray);
	                }
	            }
	           
	        }
        }

        PrintWriter out = null;
    
         // The JSON is written as text in every case, error and empty replies included.
         response.setContentType("plain/text; charset=\"utf-8\"");
			out = response.getWriter();
		
        
         out.write(respItems.toString());
    
        
        
    }

}
