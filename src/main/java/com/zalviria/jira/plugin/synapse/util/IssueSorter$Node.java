package com.zalviria.jira.plugin.synapse.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree node for one issue key; nodes holds its direct children, which IssueSorter sorts in place
 * and walks depth-first.
 */
public class IssueSorter$Node {
    String issueKey;
    List nodes;
    final IssueSorter sorter;

    public IssueSorter$Node(final IssueSorter sorter, final String issueKey) {
        this.sorter = sorter;
        this.nodes = new ArrayList();
        this.issueKey = issueKey;
    }

    public void addNode(final IssueSorter$Node node) {
        this.nodes.add(node);
    }

    public String getIssueKey() {
        return this.issueKey;
    }

    public void setIssueKey(final String issueKey) {
        this.issueKey = issueKey;
    }

    public List getNodes() {
        return this.nodes;
    }

    public void setNodes(final List nodes) {
        this.nodes = nodes;
    }
}
