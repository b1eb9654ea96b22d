/*
 * Rewrites outgoing HTML pages so the plugin's panel labels show the names of the configured issue
 * types and the test suite field. doFilter captures everything that later filters and the servlet
 * write into a CharResponseWrapper. When that capture is not empty and SynapseUtil reports the
 * plugin configured, it passes the text to addScript. addScript splices an onload attribute onto
 * the element carrying id="jira" and a script block before <title>, and the filter then writes the
 * result to the real writer with a recomputed length. The filter keeps no per-request fields, so a
 * single instance can serve concurrent requests.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.extras.common.log.Logger;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements Filter rather than Servlet; it produces no content of its own and only edits what the
 * rest of the chain writes.
 */
public class SynapseRTFilterServlet implements Filter {
	private static final Logger.Log log = Logger.getInstance(Filter.class);
	

    /**
     * If either request or response is null the call does nothing. If the chain is null nothing is
     * forwarded, and the client receives an empty body that is still closed.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
    	if( request!=null && response!=null){
			// The real writer is fetched before wrapping, so the final text bypasses the wrapper;
			// once getWriter has been called, the servlet API no longer allows getOutputStream on
			// this response.
			PrintWriter out=response.getWriter();  
	
	        // Downstream output lands in the wrapper instead of going to the client, which is what
	        // lets the whole page be edited before any of it is sent.
	        CharResponseWrapper wrapper = new CharResponseWrapper((HttpServletResponse) response);
	        
	        if(chain!=null){
	        	chain.doFilter(request, wrapper);
	        
	        	// Stays empty when the capture is empty, so addScript is skipped and a zero-length
	        	// body is sent.
	        	String content="";
	        
	        	// isSynapseConfigured sets the plugin up first, as the issue pages do, so the type names exist
	        	if(!(content=wrapper.toString()).isEmpty() && SynapseUtil.isSynapseConfigured()) 
	        		content=addScript(content);
	
				// The length counts encoded bytes, not chars, and must be set before writing. In
				// UTF-8 a 10-char page containing one "é" is 11 bytes, so content.length() would
				// cut the body one byte short.
				response.setContentLength(content.getBytes(response.getCharacterEncoding()).length);
			
				out.write(content);
	        }
			
			// Closing commits the response, and this runs whether or not a chain was present.
			out.close();
    	}
    }
    
    
    // Adds an onload handler before id="jira" and injects the relabelling script before <title>.
    private String addScript(String content){
    	Integer indexOf_=null;
    	
		// A page without id="jira" skips every edit and goes out exactly as captured, through the
		// final return.
		if((indexOf_=content.indexOf("id=\"jira\"")) !=  -1){
			String part1=content.substring(0, indexOf_);
			String part2=content.substring(indexOf_);
			// For "<body id=\"jira\">", part1 is "<body " and part2 is "id=\"jira\">", which gives
			// "<body onload=\"removeReminderLink()\" id=\"jira\">"; the trailing space keeps the
			// new attribute separate from id.
			String withOnload=part1+"onload=\"removeReminderLink()\" "+part2;
			// <title> is searched in the already edited text, so the offset stays correct whether
			// the title comes before or after the inserted attribute.
			Integer titleIndex=withOnload.indexOf("<title>");
			String head=withOnload.substring(0, titleIndex);
			String rest=withOnload.substring(titleIndex);
			// Each issue-type label is built the same way: the value stored under a bug, testcase
			// or testrun property key is resolved through the constants manager, and "s" is
			// appended to its name. Test suite labels use the name of
			// SynapseUtil.getTestSuiteField. removeReminderLink sets these labels on panel tabs,
			// headings, drop-down captions, toolbar text and table captions. It also re-binds
			// itself to clicks on #issue-tabs and removes the element just before header.headerr.
			// When JIRA.ViewIssueTabs exists, it registers the same relabelling to run whenever
			// tab content becomes ready, because content loaded later would otherwise keep its
			// default text.
			String scriptThatRemoveReminder="<script type='text/javascript'> function removeReminderLink() {AJS.$('li[data-id=\"issuecoverage4req_panel\"]').attr('data-label','"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.bug.name")).getName().toString()+"s');"+"AJS.$('li[data-id=\"testrun4tr_panel\"]').attr('data-label','"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s');"+"AJS.$('#issue-tabs').attr('onclick','removeReminderLink()');"+"AJS.$('#issuecoverage4req_panel').html('<strong>"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.bug.name")).getName().toString()+"s</strong>');"+"AJS.$('#testrun4tr_panel').html('<strong>"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s</strong>');"+"AJS.$('label[for=\"synapse-issuepanel-tp-on-tp-toolbar-number-to-load-input\"]').html('Number "+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s to load');"+"AJS.$('#tcDropSelect').next().children().first().first().children().first().children().first().html('"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s :');"+"AJS.$('#bugDropSelect').next().children().first().first().children().first().children().first().html('"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.bug.name")).getName().toString()+"s :');"+"AJS.$('#synapse-issuepanel-tp-on-tp-toolbar form').next().html('"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s State');"+"AJS.$('legend[style=\"font-weight:bold; margin-left:5px;\"]').html('"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s');"+"AJS.$('td[valign=\"middle\"] label').html('"+SynapseUtil.getTestSuiteField().getName().toString()+"s Name');"+"AJS.$('th[class=\"synapse-testsuitename-column\"]').html('"+SynapseUtil.getTestSuiteField().getName().toString()+"s Name');"+"AJS.$('#synapse-testsuites-panel-panel').html('"+SynapseUtil.getTestSuiteField().getName().toString()+"s');"+"AJS.$('#testRunsList td[class=\"synapse7-content-table-cell synapse7-big-caption synapse7-gray-gradient\"]').html('"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s');"+"AJS.$('#chartDatas').next().html('Total "+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s: ');"+"AJS.$('#createTR').html('Create "+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testrun.name")).getName().toString()+"');"+
						"AJS.$('#synapse-testrun-panel-panel').html('"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testrun.name")).getName().toString()+"s');"+
						"AJS.$('header[class=\"headerr\"]').prev().remove();"+
				"if(JIRA.ViewIssueTabs){JIRA.ViewIssueTabs.onTabReady(function(){"+  
						"AJS.$('li[data-id=\"issuecoverage4req_panel\"]').attr('data-label','"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.bug.name")).getName().toString()+"s');"+"AJS.$('li[data-id=\"testrun4tr_panel\"]').attr('data-label','"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s');"+"AJS.$('#issue-tabs').attr('onclick','removeReminderLink()');"+"AJS.$('#issuecoverage4req_panel').html('<strong>"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.bug.name")).getName().toString()+"s</strong>');"+
				"AJS.$('#testrun4tr_panel').html('<strong>"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s</strong>');"+
						"AJS.$('#tcDropSelect').next().children().first().first().children().first().children().first().html('"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s :');"+
				"AJS.$('#bugDropSelect').next().children().first().first().children().first().children().first().html('"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.bug.name")).getName().toString()+"s :');"+"AJS.$('label[for=\"synapse-issuepanel-tp-on-tp-toolbar-number-to-load-input\"]').html('Number "+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s to load');"+
				"AJS.$('#synapse-issuepanel-tp-on-tp-toolbar form').next().html('"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s State');"+
				"AJS.$('th[class=\"synapse-testsuitename-column\"]').html('"+SynapseUtil.getTestSuiteField().getName().toString()+"s Name');"+
				"AJS.$('legend[style=\"font-weight:bold; margin-left:5px;\"]').html('"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s');"+"AJS.$('#synapse-testsuites-panel-panel').html('"+SynapseUtil.getTestSuiteField().getName().toString()+"s');"+"AJS.$('td[valign=\"middle\"] label').html('"+SynapseUtil.getTestSuiteField().getName().toString()+"s Name');"+"AJS.$('#testRunsList td[class=\"synapse7-content-table-cell synapse7-big-caption synapse7-gray-gradient\"]').html('"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s');"+
				"AJS.$('#chartDatas').next().html('Total "+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name")).getName().toString()+"s: ');"+
				"AJS.$('#createTR').html('Create "+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testrun.name")).getName().toString()+"');"+
				"AJS.$('#synapse-testrun-panel-panel').html('"+JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testrun.name")).getName().toString()+"s');"+
		"});}}</script>";
			// Inserting before <title> places the script in the head, so removeReminderLink is
			// already defined when the body's onload attribute calls it.
			return head+scriptThatRemoveReminder+rest;
		}
		return content;
    }
    
    
    /**
     * No configuration is read and nothing is held, so the filter needs no setup here and no
     * cleanup in destroy.
     */
    public void init(FilterConfig filterConfig){
    }
    
    public void destroy() { }
    
}
