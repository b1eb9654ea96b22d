/*
 * Writes an XML report of a project's requirements for an Operation. export sets the temp file
 * path as the operation's result, then fills a DOM from unlimited JQL searches run as the given
 * user. It reports progress through the operation and serializes the tree as indented UTF-8.
 * builder() supplies the project and requirement-type clauses that every search starts from. The
 * counters totalCount and processedCount are instance state that each export resets.
 */
package com.zalviria.plugin.synapse.dashboard;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.order.SortOrder;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.Operation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the brief XML list of one project's requirements for one user and writes it to a
 * temporary file whose path becomes the operation result. With test cases, every requirement is
 * listed, nested under its parent requirement; without, only the requirements whose test case field
 * is empty are listed, flat, as the brief requirement list shows them.
 */
public class RequirementBriefExporter
{
  private static final String REPORT_TAG = "Requirements";
  private static final String ISSUE_TAG = "Requirement";
  private static final String KEY_ATTR = "key";
  private static final String SUMMARY_ATTR = "summary";

  private static Logger.Log LOG = JiraComponentCache.getLogger(RequirementBriefExporter.class);

  private User user;
  private Project project;

  private long totalCount = 0;
  private long processedCount = 0;

  public RequirementBriefExporter(Project project, User user)
  {
    this.project = project;
    this.user = user;
  }

  /**
   * Progress runs from 0 to 94 while requirements are added, 95 once the tree is built and 100 once
   * the file is closed.
   */
  public final void export(Operation operation, boolean withTestCases) throws ParserConfigurationException, TransformerException, IOException
  {
    operation.doPercent(0);
    // processedCount is reset here, and totalCount is set in each branch below before any step
    // divides by it.
    processedCount = 0;

    // The operation id becomes the temp file's prefix, and the path is published as the result
    // before any content is written.
    File file = File.createTempFile(operation.getId(), ".xml");
    LOG.debug("FILE: " + file.getAbsolutePath());
    operation.setResult(file.getAbsolutePath());

    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element rootElement = doc.createElement(REPORT_TAG);
    doc.appendChild(rootElement);

    if (withTestCases)
    {
      // The total is every requirement of the project; the walk from the top level adds one step
      // per requirement it reaches.
      totalCount = findRequirements(builder()).size();
      appendRequirements(rootElement, doc, operation, null);
    }
    else
    {
      JqlQueryBuilder builder = builder();
      builder.where().and().customField(SynapseUtil.getTestCaseField().getIdAsLong()).isEmpty();
      List issues = findRequirements(builder);
      totalCount = issues.size();
      // Flat mode appends each result straight under the root, in key order.
      for (Object issue : issues)
      {
        rootElement.appendChild(createIssueElement(doc, (Issue) issue));
        step(operation);
      }
    }
    operation.doPercent(95);

    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    // The writer is closed in finally, so the file is released even when the transform throws;
    // progress then stays at 95.
    OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    try
    {
      transformer.transform(new DOMSource(doc), new StreamResult(fw));
    }
    finally
    {
      fw.close();
    }
    operation.doPercent(100);
  }

  /**
   * Appends the requirements whose parent requirement is parentKey (the top level when null), each
   * with its own children, sorted by key.
   */
  private void appendRequirements(Element parent, Document doc, Operation operation, String parentKey)
  {
    JqlQueryBuilder builder = builder();
    // Top level means the parent requirement field is empty; otherwise the field must equal
    // parentKey.
    if (parentKey == null)
      builder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
    else
      builder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parentKey);

    for (Object o : findRequirements(builder))
    {
      Issue issue = (Issue) o;
      Element element = createIssueElement(doc, issue);
      parent.appendChild(element);
      step(operation);
      // Recursion is depth-first: each requirement's children follow it at once, at one search per
      // requirement, so progress steps follow document order.
      appendRequirements(element, doc, operation, issue.getKey());
    }
  }

  private void step(Operation operation)
  {
    processedCount++;
    // Long arithmetic multiplies before dividing, so 10 requirements report 9, 18, 28 and so on up
    // to 94. With no requirements step is never called, so a totalCount of 0 is never divided by.
    operation.doPercent((processedCount * 94) / totalCount);
  }

  private Element createIssueElement(Document doc, Issue issue)
  {
    Element issueElement = doc.createElement(ISSUE_TAG);
    issueElement.setAttribute(KEY_ATTR, issue.getKey());
    issueElement.setAttribute(SUMMARY_ATTR, issue.getSummary());
    return issueElement;
  }

  /** The project's requirement issues (sub-requirements included), ordered by key. */
  private JqlQueryBuilder builder()
  {
    JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
    // Every search is sorted by key ascending. Each call returns a fresh builder, so callers can
    // append their own and-clause.
    builder.orderBy().issueKey(SortOrder.ASC);
    builder.where().project(project.getKey());
    builder.where().and().issueType(SynapseUtil.getRequirementIssueTypeIds(project, true).toArray(new String[0]));
    return builder;
  }

  /** A failed search is logged and gives no issues. */
  private List findRequirements(JqlQueryBuilder builder)
  {
    try
    {
      return JiraComponentCache.getSearchService2().search(user, builder.buildQuery(), PagerFilter.getUnlimitedFilter()).getIssues();
    }
    catch (SearchException e)
    {
      LOG.error(e);
      // The failure is logged and an empty immutable list is returned, so a failed child search
      // leaves that branch empty.
      return Collections.EMPTY_LIST;
    }
  }
}
