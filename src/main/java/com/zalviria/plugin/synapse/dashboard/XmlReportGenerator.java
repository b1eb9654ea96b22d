package com.zalviria.plugin.synapse.dashboard;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.model.Operation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds an XML report of one project's test issues for one user and writes it to a temporary file
 * whose path becomes the operation result.
 */
public class XmlReportGenerator
{
  private static final String REPORT_TAG = "Report";
  private static final String ISSUE_TAG = "Issue";
  private static final String KEY_ATTR = "key";
  private static final String SUMMARY_ATTR = "summary";
  
  private User user;
  private Project project;
  
  /**
   * Neither counter is reset in generate, so reusing an instance carries processedCount over from
   * the previous run.
   */
  private long totalCount = 0;
  private long processedCount = 0;
  
  private static Logger.Log LOG = JiraComponentCache.getLogger(XmlReportGenerator.class);
  
  public XmlReportGenerator(Project project, User user)
  {
    this.project = project;
    this.user = user;
  }
  
  /**
   * Progress runs from 0 to 94 while issues are added, is set to 95 once the tree is built and to
   * 100 once the file is closed. When reqs is true, issues are nested under their parent
   * requirement. Otherwise only issues with an empty requirement field are listed, flat.
   */
  public final void generate(Operation operation, boolean reqs, String type) throws ParserConfigurationException, TransformerException, IOException
  {
    operation.doPercent(0);
    
    File file = null;
    try
    {
      // The path is stored on the operation before any content exists, so the file stays empty
      // until the write at the end.
      file = File.createTempFile(operation.getId(), ".xml");
      LOG.debug("FILE: " + file.getAbsolutePath());
      operation.setResult(file.getAbsolutePath());

      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

      // root elements
      Document doc = docBuilder.newDocument();
      Element rootElement = doc.createElement(REPORT_TAG);

      // get total number of test cases that will be included in the report
      totalCount = countTotalIssues(reqs, type);
      LOG.debug("totalCount: " + totalCount);
      
      Element issueElement = null;
      Issue issue = null;
      
      // if include reqs
      if (reqs)
      {
        // get the top level full hierarchy
        for (int i = 0; i < countTopLevelIssues(type); i++)
        {
          // get the test case at the offset
          issue = getTopLevelIssue(type, i);
          
          // if the issue exists
          if (issue != null)
          {
            // i is the key-sorted offset among top-level issues, not a count of issues found.
            LOG.debug("Step " + i + ", issue " + issue.getKey());
            
            // create the element for this issue
            issueElement = createIssueElement(doc, issue);
            
            // add the children for this issue
            appendChildIssues(issueElement, doc, operation, type);

            rootElement.appendChild(issueElement);
          }
          else
          {
            LOG.debug("Step " + i + ", issue null");
          }
          
          // increment the processed total and set the progress
          processedCount++;
          LOG.debug("currentCount: " + processedCount);
          // Integer division scales the count into 0..94, e.g. 25 of 50 gives 25 * 94 / 50 = 47. A
          // null slot still counts.
          operation.doPercent((processedCount * 94) / totalCount);
        }
      }
      // if do not include reqs
      else
      {
        // find all test cases not link to a requirement
        List issues = findUnlinkedIssues(type);
        
        // no matching issues gives null
        if (issues != null)
        {
          // Used only in the log message.
          int i = 0;
          Iterator itr = issues.iterator();
          while (itr.hasNext())
          {
            issue = (Issue)itr.next();
            
            LOG.debug("Step " + i++ + ", issue " + issue.getKey() + " no reqs");
            
            // create the element for this issue
            issueElement = createIssueElement(doc, issue);

            rootElement.appendChild(issueElement);

            // increment the processed total and set the progress
            processedCount++;
            LOG.debug("currentCount: " + processedCount);
            operation.doPercent((processedCount * 94) / totalCount);
          }
        }
      }
      
      // add the root element to the document
      doc.appendChild(rootElement);
      // The tree is complete here, before any output is written.
      operation.doPercent(95);

      // write the document content into the xml file
      DOMSource source = new DOMSource(doc);
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();

      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      // INDENT alone does not set the width; this processor-specific key sets it to 4 spaces.
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");

      Writer fw = null;
      try
      {
        fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        StreamResult result = new StreamResult(fw);
        transformer.transform(source, result);
      }
      finally
      {
        // Closed even when the transform fails, so the file handle is released before the
        // exception propagates.
        if (fw != null)
        {
          fw.close();
        }
      }

      // Reached only after the writer is closed, so 100 means the file is fully written.
      operation.doPercent(100);
    }
    catch (ParserConfigurationException pce)
    {
      // Rethrows the original checked exception without wrapping it. The throw keyword only tells
      // the compiler that this branch ends.
      throw XmlReportGenerator.<RuntimeException>sneakyThrow(pce);
    }
    catch (TransformerException tfe)
    {
      throw XmlReportGenerator.<RuntimeException>sneakyThrow(tfe);
    }
    catch (IOException e)
    {
      throw XmlReportGenerator.<RuntimeException>sneakyThrow(e);
    }
  }
  
  /**
   * Replaces the five XML special characters with entities and copies everything else unchanged,
   * e.g. a<b&c becomes a&lt;b&amp;c. The input must not be null.
   */
  private static String escapeXml(String attributeValue)
  {
    // escape the value for xml
    StringBuffer collector = new StringBuffer();
    int size = attributeValue.length();
    // don't have to worry about surrogates in here, since they are only
    // 0xD800-0xDFFF,
    // and we only care about the characteres that represent themselves in XML
    // entities.
    for (int i = 0; i < size; i++)
    {
      char character = attributeValue.charAt(i);
      switch (character)
      {
        case '&':
          collector.append("&amp;");
          break;
        case '<':
          collector.append("&lt;");
          break;
        case '>':
          collector.append("&gt;");
          break;
        case '"':
          collector.append("&quot;");
          break;
        case '\'':
          collector.append("&apos;");
          break;
        default:
          collector.append(character);
      }
    }

    return collector.toString();
  }
  
  private Element createIssueElement(Document doc, Issue issue)
  {
    Element issueElement = doc.createElement(ISSUE_TAG);
   
    issueElement.setAttribute(KEY_ATTR, issue.getKey());
    issueElement.setAttribute(SUMMARY_ATTR, issue.getSummary());
    
    return issueElement;
  }
  
  /**
   * Recursively nests every issue whose parent requirement field equals parentKey, sorted by key.
   * Each child offset, including empty ones, advances progress. The child count is queried again
   * on every pass of the loop.
   */
  private void appendChildIssues(Element parentReq, Document doc, Operation op, String type)
  {
    // get the parent issue key
    String parentKey = parentReq.getAttribute(KEY_ATTR);

    // get the children issues for this Issue
    Element child = null;
    Issue issue = null;

    // loop through all of the children
    for (int i = 0; i < countChildIssues(type, parentKey); i++)
    {
      // get the child issue at the offset
      issue = getChildIssue(type, parentKey, i);

      // if the child issue is not null
      if (issue != null)
      {
        LOG.debug("SubStep " + i + ", children issue " + issue.getKey());
        
        // create the element for the child issue
        child = createIssueElement(doc, issue);

        // append the childs child issues
        appendChildIssues(child, doc, op, type);

        // add the child to the requirement
        parentReq.appendChild(child);
      }
      else
      {
        LOG.debug("SubStep " + i + ", children issue null");
      }

      // increment the processed total and set the progress
      processedCount++;
      LOG.debug("currentCount: " + processedCount);
      op.doPercent((processedCount * 94) / totalCount);
    }
  }
  
  /**
   * Counts issues in the project with an empty parent requirement field. A blank type or "tc"
   * selects test cases, "subtc" sub-tests and "tcsubtc" both; any other value adds no type filter.
   * A failed search is logged and counts as 0. Because generate calls this in its loop condition,
   * the count is taken again on every iteration.
   */
  private long countTopLevelIssues(String type)
  {
    // setup the query
    JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
    
    // order by key asc
    builder.orderBy().issueKey(SortOrder.ASC);

    // where project = project.key
    builder.where().project().eq(project.getKey());

    // and type = type
    if (StringUtils.isBlank(type) || type.equals("tc"))
      builder.where().and().issueType().eq(SynapseUtil.getTestCaseIssueType().getId());
    else if (type.equals("subtc"))
      builder.where().and().issueType().eq(SynapseUtil.getSubtestIssueType().getId());
    else if (type.equals("tcsubtc"))
      builder.where().and().sub().issueType().eq(SynapseUtil.getTestCaseIssueType().getId()).or().issueType().eq(SynapseUtil.getSubtestIssueType().getId()).endsub();
    
    // and parent requirement is empty
    builder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();

    // get the query
    Query query = builder.buildQuery();

    // setup the search service
    SearchService searchService = JiraComponentCache.getSearchService2();

    // setup the total
    long total = 0;

    try
    {
      // get the count from the search service
      total = searchService.searchCount(user, query);
    }
    catch (SearchException e)
    {
      LOG.error(e);
    }

    // return the total
    return total;
  }
  
  /**
   * Fetches the single top-level issue at offset pos, using the same filters and key order as
   * countTopLevelIssues so that offsets line up. Returns null when the offset is past the end.
   */
  private Issue getTopLevelIssue(String type, int pos)
  {
    // setup the query
    JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
    
    // order by key asc
    builder.orderBy().issueKey(SortOrder.ASC);
    
    // where project = project.key
    builder.where().project().eq(project.getKey());

    // and type = type
    if (StringUtils.isBlank(type) || type.equals("tc"))
      builder.where().and().issueType().eq(SynapseUtil.getTestCaseIssueType().getId());
    else if (type.equals("subtc"))
      builder.where().and().issueType().eq(SynapseUtil.getSubtestIssueType().getId());
    else if (type.equals("tcsubtc"))
      builder.where().and().sub().issueType().eq(SynapseUtil.getTestCaseIssueType().getId()).or().issueType().eq(SynapseUtil.getSubtestIssueType().getId()).endsub();
    
    // and parent requirement is empty
    builder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();

    // get the query
    Query query = builder.buildQuery();

    // setup the search service
    SearchService searchService = JiraComponentCache.getSearchService2();

    // setup the result variable
    List results = null;

    try
    {
      // query for the issue at the offset
      results = searchService.search(user, query, new PagerFilter(pos, 1)).getIssues();
    }
    catch (SearchException e)
    {
      LOG.error(e);
    }

    // if the result list is empty, then return null
    if (results.isEmpty())
    {
      return null;
    }

    // return the issue
    return (Issue) results.get(0);
  }
  
  /**
   * Counts the direct children of parentKey with the same type rules. A failed search is logged
   * and counts as 0.
   */
  private long countChildIssues(String type, String parentKey)
  {
    // setup the query
    JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
    
    // order by key asc
    builder.orderBy().issueKey(SortOrder.ASC);

    // where project = project.key
    builder.where().project().eq(project.getKey());

    // and type = type
    if (StringUtils.isBlank(type) || type.equals("tc"))
      builder.where().and().issueType().eq(SynapseUtil.getTestCaseIssueType().getId());
    else if (type.equals("subtc"))
      builder.where().and().issueType().eq(SynapseUtil.getSubtestIssueType().getId());
    else if (type.equals("tcsubtc"))
      builder.where().and().sub().issueType().eq(SynapseUtil.getTestCaseIssueType().getId()).or().issueType().eq(SynapseUtil.getSubtestIssueType().getId()).endsub();
    
    // and parent requirement is equal to parent key
    builder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parentKey);

    // get the query
    Query query = builder.buildQuery();

    // setup the search service
    SearchService searchService = JiraComponentCache.getSearchService2();

    // setup the total
    long total = 0;

    try
    {
      // get the count from the search service
      total = searchService.searchCount(user, query);
    }
    catch (SearchException e)
    {
      LOG.error(e);
    }

    // return the total
    return total;
  }
  
  /**
   * Returns every issue of the type with an empty requirement field, sorted by key. Returns null
   * instead of an empty list, which generate checks for.
   */
  private List findUnlinkedIssues(String type)
  {
    // setup the query
    JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
    
    // order by key asc
    builder.orderBy().issueKey(SortOrder.ASC);
    
    // where project = project.key
    builder.where().project().eq(project.getKey());

    // and type = type
    if (StringUtils.isBlank(type) || type.equals("tc"))
      builder.where().and().issueType().eq(SynapseUtil.getTestCaseIssueType().getId());
    else if (type.equals("subtc"))
      builder.where().and().issueType().eq(SynapseUtil.getSubtestIssueType().getId());
    else if (type.equals("tcsubtc"))
      builder.where().and().sub().issueType().eq(SynapseUtil.getTestCaseIssueType().getId()).or().issueType().eq(SynapseUtil.getSubtestIssueType().getId()).endsub();
    
    // and requirement is empty
    builder.where().and().customField(SynapseUtil.getRequirementField().getIdAsLong()).isEmpty();

    // get the query
    Query query = builder.buildQuery();

    // setup the search service
    SearchService searchService = JiraComponentCache.getSearchService2();

    // setup the result variable
    List results = null;

    try
    {
      // query for all matching issues
      results = searchService.search(user, query, PagerFilter.getUnlimitedFilter()).getIssues();
    }
    catch (SearchException e)
    {
      LOG.error(e);
    }

    // if the result list is empty, then return null
    if (results.isEmpty())
    {
      return null;
    }

    // return the issues
    return results;
  }
  
  /**
   * Fetches the child of parentKey at offset pos, in the same key order as countChildIssues.
   * Returns null when the offset is past the end.
   */
  private Issue getChildIssue(String type, String parentKey, int pos)
  {
    // setup the query
    JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
    
    // order by key asc
    builder.orderBy().issueKey(SortOrder.ASC);
    
    // where project = project.key
    builder.where().project().eq(project.getKey());

    // and type = type
    if (StringUtils.isBlank(type) || type.equals("tc"))
      builder.where().and().issueType().eq(SynapseUtil.getTestCaseIssueType().getId());
    else if (type.equals("subtc"))
      builder.where().and().issueType().eq(SynapseUtil.getSubtestIssueType().getId());
    else if (type.equals("tcsubtc"))
      builder.where().and().sub().issueType().eq(SynapseUtil.getTestCaseIssueType().getId()).or().issueType().eq(SynapseUtil.getSubtestIssueType().getId()).endsub();

    // and parent requirement is equal to parent key
    builder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parentKey);

    // get the query
    Query query = builder.buildQuery();

    // setup the search service
    SearchService searchService = JiraComponentCache.getSearchService2();

    // setup the result variable
    List results = null;

    try
    {
      // query for the children
      results = searchService.search(user, query, new PagerFilter(pos, 1)).getIssues();
    }
    catch (SearchException e)
    {
      LOG.error(e);
    }

    // if the result list is empty, then return null
    if (results.isEmpty())
    {
      return null;
    }

    // return the issue
    return (Issue) results.get(0);
  }
  
  /**
   * Gives the progress denominator. With reqs, it counts every issue of the type in the project,
   * whatever its parent field. Without reqs, it applies the same filter as findUnlinkedIssues. A
   * failed search is logged and counts as 0.
   */
  private long countTotalIssues(boolean reqs, String type)
  {
    // setup the query
    JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();

    // order by key asc
    builder.orderBy().issueKey(SortOrder.ASC);

    // where project = project.key
    builder.where().project().eq(project.getKey());

    // and type = type
    if (StringUtils.isBlank(type) || type.equals("tc"))
      builder.where().and().issueType().eq(SynapseUtil.getTestCaseIssueType().getId());
    else if (type.equals("subtc"))
      builder.where().and().issueType().eq(SynapseUtil.getSubtestIssueType().getId());
    else if (type.equals("tcsubtc"))
      builder.where().and().sub().issueType().eq(SynapseUtil.getTestCaseIssueType().getId()).or().issueType().eq(SynapseUtil.getSubtestIssueType().getId()).endsub();
    
    // and requirement is empty
    if (!reqs)
      builder.where().and().customField(SynapseUtil.getRequirementField().getIdAsLong()).isEmpty();

    // get the query
    Query query = builder.buildQuery();

    LOG.debug("getTotalTestCasesCount: " + query);

    // setup the search service
    SearchService searchService = JiraComponentCache.getSearchService2();

    // setup the total
    long total = 0;

    try
    {
      // get the count from the search service
      total = searchService.searchCount(user, query);
    }
    catch (SearchException e)
    {
      LOG.error(e);
    }

    // return the total
    return total;
  }
  
  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased at runtime, so the checked exception passes through without being
    // declared.
    throw (T) thrown;
  }
  
}
