/*
 * Serves the dashboard's brief views of a project's requirements and test cases as JSON, and runs
 * and delivers their XML exports. The type parameter picks the branch: project lists all projects,
 * requirement and testcase return one page of issues in line or tree form, and xml-req or xml-tc
 * start or poll a background export. Those exports live in the shared OperationQueue under an id
 * built from the user's name, which ties the brief views, the polling and the download together.
 * Problems collect in one errors list that goes back as msgErrors. A client polls with xml-* until
 * the reply carries the operation id under xml, then sends that id as operationId to receive the
 * file instead of JSON.
 */
package com.zalviria.plugin.synapse.dashboard.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;
import com.zalviria.jira.plugin.synapse.service.RequirementSearch;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.plugin.synapse.dashboard.RequirementBriefExporter;
import com.zalviria.plugin.synapse.dashboard.XmlReportGenerator;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * doGet and doPost both delegate to doService, so GET and POST behave the same; a JSONException
 * from doService is only logged and no further output is written.
 */
public class BreafRequirementsServlet extends HttpServlet
{

	private static final long	      serialVersionUID	     = 9015147378278438009L;
	final static Log	      log		     = JiraComponentCache.getLogger(BreafRequirementsServlet.class);

	/**
	 * Taken once when the servlet is built and reused for every request afterwards.
	 */
	private I18nHelper	      i18n		     = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
	/**
	 * These helpers are created per servlet instance and shared by all concurrent requests.
	 */
	private RequirementSearch	  requirementBriefService = new RequirementSearch();
	private TestCaseSearcher	  testCaseBriefService	 = new TestCaseSearcher();
	private SynapseUtil	      synapseUtil	     = new SynapseUtil();
	/**
	 * Supplied through the constructor and passed to SynapseUtil.validateCustomFieldLicense before
	 * any requirement, test case or export branch does work.
	 */
	private final ThirdPartyPluginLicenseStorageManager	      licenseStorageManager ;
	public BreafRequirementsServlet(final ThirdPartyPluginLicenseStorageManager licenseStorageManager) {
	    this.licenseStorageManager = licenseStorageManager;
	}

	private static String	      TC_ISSUE_TYPE_PARAM	     = "tcissuetype";
	private static String	      TC_PARAM			     = "tc";
	private static String	      SUBTC_PARAM		     = "subtc";
	private static String	      TCSUBTC_PARAM		     = "tcsubtc";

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

	/**
	 * Fills respItems and errors in one pass, then either streams an export file or writes
	 * respItems as text. Branches only add keys, so a reply may hold data and msgErrors at once,
	 * or be an empty object when type is blank or unknown.
	 */
	@SuppressWarnings("unchecked")
	public void doService(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException
	{
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		List errors = new ArrayList();

		JSONObject respItems = new JSONObject();

		// With no logged-in user the only result is the error; the download check further down
		// also requires a user.
		if (user == null)
		{
			log.error("No logged.");
			errors.add("No logged.");
		}
		else
		{

			String type = SynapseUtil.removeBadSymbols(request.getParameter("type"));
			if (StringUtils.isNotBlank(type))
			{
				if (type.equals("project"))
				{
					try
					{

						// Keys and ids pass through removeBadSymbols while names are HTML-encoded,
						// so markup in a project name reaches the client as text. A null or empty
						// list leaves both totalCountProject and projects out of the reply.
						List<Project> listPr = JiraComponentCache.getProjectManager2().getProjectObjects();
						if (listPr != null && !listPr.isEmpty())
						{
							respItems.put("totalCountProject", listPr.size());

							List<Map<String, String>> projects = new ArrayList();
							Map<String, String> item = null;

							for (Project project : listPr)
							{
								item = new HashMap();
								item.put("key", SynapseUtil.removeBadSymbols(project.getKey()));
								item.put("id", SynapseUtil.removeBadSymbols(project.getId().toString()));
								item.put("name", SynapseUtil.htmlEncode(project.getName()));
								projects.add(item);
							}
							respItems.put("projects", projects);
						}
					}
					catch (Exception e)
					{
						log.error(e);
						// Any failure while listing is reported through its message rather than
						// aborting the reply.
						errors.add(e.getLocalizedMessage());
					}
				}
				else if (type.equals("requirement") || type.equals("testcase") || type.equals("xml-req") || type.equals("xml-tc"))
				{

					SynapseUtil.validateCustomFieldLicense(errors, this.licenseStorageManager);

					// The contains check keeps the not-installed text from appearing twice when
					// the license check has already added it.
					if (!SynapseUtil.isSynapseConfigured() && !errors.contains(i18n.getText("com.zalviria.synapse.notInstalled")))
					{
						log.error("The plugin was not properly installed");
						errors.add(i18n.getText("com.zalviria.synapse.notInstalled"));
					}

					String projectKey = SynapseUtil.removeBadSymbols(request.getParameter("projectKey"));
					Project project = null;
					// With a blank key, project stays null and the errors check below skips all
					// loading.
					if (StringUtils.isBlank(projectKey))
					{
						log.error("Query parametr projectKey is null.");
						errors.add("Query parametr projectKey is null.");
					}
                    else
					{
						project = JiraComponentCache.getProjectManager2().getProjectObjByKey(projectKey);

						// The current user needs BROWSE permission on the project; otherwise the
						// request ends with an error.
						boolean hasPerm = JiraComponentCache.getPermissionManager2().hasPermission(Permissions.BROWSE, project, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
						if (!hasPerm)
						{
							log.error("No permission!");
							errors.add("No permission!");
						}
					}

					// Loading runs only when the license, installation, project key and permission
					// checks all passed.
					if (errors.isEmpty())
					{
						if (type.equals("requirement"))
						{
							String view = SynapseUtil.removeBadSymbols(request.getParameter("view"));
							Map<String, String[]> inputMap = request.getParameterMap();
							for (String key : inputMap.keySet())
							{
								log.debug("got request with param : [" + key + "] - " + request.getParameter(key));
							}
							// startIndex must be present and numeric; otherwise Integer.parseInt
							// throws NumberFormatException, which this method does not catch.
							int startIndex = Integer.parseInt(request.getParameter("startIndex"));
							log.debug("Req brief. View: " + view + "; start index:" + startIndex);

							// A load from the first item drops any earlier export of this user
							OperationQueue opMgr = null;
							Operation op = null;
							// Paging on, e.g. startIndex 20, keeps a running export alive; only a
							// fresh load clears it, so the next xml-req call finds no operation
							// and enqueues a new one.
							if (startIndex == 0)
							{
								opMgr = OperationQueue.getInstance();
								op = opMgr.getOperationById("xml_breaf_req_" + SynapseUtil.removeBadSymbols(user.getName()));
								if (op != null)
								{
									opMgr.cancelOperation(op.getId());
									opMgr.removeOperation(op.getId());
								}
							}

							try
							{
								Map<String, Object> initialItems = null;
							       
							        // Boolean.parseBoolean treats anything other than "true",
							        // ignoring case, as false.
							        if (view.equals("line"))
							        {
								        String existTestCases = SynapseUtil.removeBadSymbols(request.getParameter("existTestCases"));

								                initialItems = (Map<String, Object>) requirementBriefService.getRequirementsLine2(project,
                                                                                                                  startIndex, Boolean.parseBoolean(existTestCases),user);


							        }
                                                        else if (view.equals("tree"))
							        {
                                                                         String parentRequirement = SynapseUtil
                                                                                                .removeBadSymbols(request.getParameter("parentRequirement"));

								        initialItems = (Map<String, Object>) requirementBriefService
								                .getProjectRequirements(project, parentRequirement, startIndex,user);
							        }
								
								// The service map may hold totalCountIssue, totalCount and issues;
								// each is copied to the reply only when present.
								if (initialItems.get("totalCountIssue") != null)
								{
									respItems.put("totalCountIssue", initialItems.get("totalCountIssue"));
								}

								if (initialItems.get("totalCount") != null)
								{
									respItems.put("totalCount", initialItems.get("totalCount"));
								}

								if (initialItems.get("issues") != null)
								{
									List<Issue> issues = (List<Issue>) initialItems.get("issues");

									Map<String, Object> item = null;
									List<Map<String, Object>> listItems = new ArrayList();

									// Each issue is flattened to key, summary, level and state so
									// the JSON carries no Issue objects.
									for (Issue issue : issues)
									{
										item = new HashMap();
										item.put("key", issue.getKey());
										item.put("summary", issue.getSummary());
										if (view.equals("tree"))
										{
											// Level is the number of parents, e.g. an issue with
											// two ancestor requirements gets level 2; the line
											// view always reports 0.
											item.put("level", synapseUtil.getParentList(issue).size());
											item.put("isExistsChilds", requirementBriefService.hasChildRequirements(issue,null));
										}
										else
										{
											item.put("level", 0);
										}

										item.put("state", SynapseUtil.getTestCaseStateForIssue(issue));
										listItems.add(item);
									}
									respItems.put("issues", listItems);
								}
							}
							catch (SearchException e)
							{
								log.error(e);
								errors.add(e.getLocalizedMessage());
							}
						}

						else if (type.equals("testcase"))
						{
							String view = SynapseUtil.removeBadSymbols(request.getParameter("view"));
							Map<String, String[]> inputMap = request.getParameterMap();
							for (String key : inputMap.keySet())
							{
								log.debug("got request with param : [" + key + "] - " + request.getParameter(key));
							}
							int startIndex = Integer.parseInt(request.getParameter("startIndex"));
							log.debug("Test case brief. View: " + view + "; start index:" + startIndex);

							OperationQueue opMgr = null;
							Operation op = null;
							// Same reset as the requirement branch, but for the test case export
							// id, so each export is cleared only by its own brief view.
							if (startIndex == 0)
							{
								opMgr = OperationQueue.getInstance();
								op = opMgr.getOperationById("xml_breaf_tc_" + SynapseUtil.removeBadSymbols(user.getName()));
								if (op != null)
								{
									opMgr.cancelOperation(op.getId());
									opMgr.removeOperation(op.getId());
								}
							}
							try
							{
								Map<String, Object> initialItems = null;

								// The issue type filter is applied to the page query and again to
								// the child check in tree view, so both agree on which test cases
								// count.
								String tcIssueType = SynapseUtil.removeBadSymbols(request.getParameter("tcissuetype"));

								if (view.equals("line"))
								{
									String existTestCases = SynapseUtil.removeBadSymbols(request.getParameter("existTestCases"));
									log.debug("Loading tcs line");
									initialItems = testCaseBriefService.getTestCasesLine2(project, startIndex, Boolean.parseBoolean(existTestCases),
											tcIssueType,user);
								}
								else if (view.equals("tree"))
								{
									String parentRequirement = SynapseUtil.removeBadSymbols(request.getParameter("parentRequirement"));
									log.debug("Loading tcs tree");
									initialItems = testCaseBriefService.getTestCasesWithTypeFilter(project, parentRequirement, tcIssueType, startIndex,user);
								}

								if (initialItems.get("totalCountIssue") != null)
								{
									respItems.put("totalCountIssue", initialItems.get("totalCountIssue"));
								}

								if (initialItems.get("totalCount") != null)
								{
									respItems.put("totalCount", initialItems.get("totalCount"));
								}

								if (initialItems.get("issues") != null)
								{
									List<Issue> issues = (List<Issue>) initialItems.get("issues");

									Map<String, Object> item = null;
									List<Map<String, Object>> listItems = new ArrayList();

									for (Issue issue : issues)
									{
										item = new HashMap();
										item.put("key", issue.getKey());
										item.put("summary", issue.getSummary());
										if (view.equals("tree"))
										{
											item.put("level", synapseUtil.getParentList(issue).size());
											item.put("isExistsChilds", testCaseBriefService.isExistsChilds2(issue, null, tcIssueType));
										}
										else
										{
											item.put("level", 0);
										}

										item.put("state", SynapseUtil.getTestCaseStateForIssue(issue));
										// Only test case items carry issuetypecolor, looked up in
										// DashboardConfig by issue type id.
										item.put("issuetypecolor", DashboardConfig.getIssueTypeColor(issue.getIssueTypeObject().getId()));

										listItems.add(item);
									}
									respItems.put("issues", listItems);
								}
							}
							catch (SearchException e)
							{
								log.error(e);
								errors.add(e.getLocalizedMessage());
							}
						}

						else if (type.equals("xml-tc") || type.equals("xml-req"))
						{
							OperationQueue opMgr = OperationQueue.getInstance();

							String existTestCases = SynapseUtil.removeBadSymbols(request.getParameter("existTestCases"));
							String tcIssueType = SynapseUtil.removeBadSymbols(request.getParameter("tcissuetype"));
							Operation op = null;

							// The export kind chooses the id prefix, xml_breaf_req_ or
							// xml_breaf_tc_, followed by the user name.
							if (type.equals("xml-req"))
								op = opMgr.getOperationById("xml_breaf_req_" + user.getName());
							else
								op = opMgr.getOperationById("xml_breaf_tc_" + user.getName());

							// With no operation under that id, the exporter for this project and
							// user is wrapped in an operation, queued, and its current percent
							// returned so the client keeps polling.
							if (op == null)
							{
								if (type.equals("xml-req"))
								{
									RequirementBriefExporter ex = new RequirementBriefExporter(project, user);
									// The operation gets this servlet and the cleaned id under
									// which later polls and the download find it.
									op = new RequirementsSimpleOperation(this, "xml_breaf_req_" + SynapseUtil.removeBadSymbols(user.getName()), ex,
											existTestCases);
									opMgr.enqueueOperation(op);
									log.debug("Percent: " + op.getPercent());
									respItems.put("percent", op.getPercent());
								}
								else
								{
									XmlReportGenerator ex = new XmlReportGenerator(project, user);
									op = new RequirementsExportOperation(this, "xml_breaf_tc_" + SynapseUtil.removeBadSymbols(user.getName()), ex, existTestCases,
											tcIssueType);
									opMgr.enqueueOperation(op);
									log.debug("Percent: " + op.getPercent());
									respItems.put("percent", op.getPercent());
								}
							}
							else
							{
								// A percent of 100 or the finished flag both count as done; the
								// reply then holds the id under xml instead of a percent.
								if (op.getPercent() == 100 || op.isFinished())
								{
									respItems.put("xml", op.getId());
								}
								else
								{
									log.debug("Percent: " + op.getPercent());
									respItems.put("percent", op.getPercent());
								}
							}
						}
					}
				}
			}
		}

		// msgErrors is added only when something failed, so a clean reply has no such key.
		if (!errors.isEmpty())
		{
			respItems.put("msgErrors", errors);
		}

		final String rootPath = SynapseUtil.removeBadSymbols(request.getParameter("operationId"));

		final String type = SynapseUtil.removeBadSymbols(request.getParameter("type"));

		// A download is served only for the caller's own export ids, e.g. user u1 may fetch
		// xml_breaf_req_u1 or xml_breaf_tc_u1 and nothing else; type must also be non-blank.
		if (StringUtils.isNotBlank(rootPath) && StringUtils.isNotBlank(type) && user != null
				&& (rootPath.equals("xml_breaf_req_" + SynapseUtil.removeBadSymbols(user.getName()))
						|| rootPath.equals("xml_breaf_tc_" + SynapseUtil.removeBadSymbols(user.getName()))))
		{
			OperationQueue opMgr = OperationQueue.getInstance();
			Operation op = opMgr.getOperationById(rootPath);

			if (op != null)
			{
				// The operation's result is read as a file path; if no operation or no file
				// exists, nothing is written at all, neither file nor JSON.
				File f = new File(op.getResult().toString());
				if (f.exists())
				{
					log.debug("FILE: " + f.getAbsolutePath());
					// The content type is guessed from the file by the activation
					// MimetypesFileTypeMap.
					String mimeType = new javax.activation.MimetypesFileTypeMap().getContentType(f);
					log.debug("mimeType: " + mimeType);

					response.setContentType(mimeType);
					response.setContentLength((int) f.length());

					String fileName = "breaf_requirements.xml";

					// Only type testcase gives breaf_testcases.xml; every other type, xml-tc
					// included, gives breaf_requirements.xml.
					if ("testcase".equals(type))
					{
						fileName = "breaf_testcases.xml";
					}

					response.setHeader("Content-Disposition", "attachment;filename=" + fileName);

					ServletOutputStream os = null;
					BufferedInputStream fs = null;

					try
					{
						os = response.getOutputStream();

						fs = new BufferedInputStream(new FileInputStream(f));
						int x = 0;
						// Bytes are copied one at a time, with BufferedInputStream avoiding a file
						// read per byte.
						while (((x = fs.read()) != -1))
						{
							os.write(x);
						}
					}
					finally
					{
						// The finally block closes both streams even when the copy fails, the
						// output first.
						if (os != null)
						{
							os.close();
						}

						if (fs != null)
						{
							fs.close();
						}
					}
				}
			}
		}
		else
		{
		     
		        // Without a download request the collected JSON is written as the whole response
		        // body.
		        response.setContentType("plain/text; charset=\"utf-8\"");
		        PrintWriter out = response.getWriter();
                        out.write(respItems.toString());
		}
	}
}
