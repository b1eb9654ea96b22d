package com.zalviria.jira.plugin.synapse.util;

import com.atlassian.jira.issue.Issue;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Orders issues so each one follows its parent chain, with siblings in alphanumeric key order at
 * every level.
 */
public class IssueSorter {
	private List roots = new ArrayList();
	private SynapseUtil synapseUtil = new SynapseUtil();
	private List issuesKey = new ArrayList();
	private List noSortIssues = new ArrayList();
	private List sortIssues = new ArrayList();

	public List sort(List issues) {
		issuesKey.clear();
		roots.clear();
		noSortIssues.clear();
		sortIssues = new ArrayList();
		// A null input yields an empty list.
		if (issues == null) {
			return sortIssues;
		}
		// Later key lookups go through a copy of the caller's list.
		noSortIssues = new ArrayList(issues);
		for (Iterator it = issues.iterator(); it.hasNext();) {
			Issue issue = (Issue) it.next();
			List parentList = synapseUtil.getParentList(issue);
			if (parentList != null && !parentList.isEmpty()) {
				IssueSorter$Node prt = null;
				// walk from the top-most parent down to the direct parent
				for (int i = parentList.size() - 1; i >= 0; i--) {
					if (prt == null) {
						prt = getNode((String) parentList.get(i), roots);
					} else {
						prt = getNode((String) parentList.get(i), prt
								.getNodes());
					}

				}
				getNode(issue.getKey(), prt.getNodes());
			} else {
				getNode(issue.getKey(), roots);
			}
		}
		for (Iterator it = issues.iterator(); it.hasNext();) {
			Issue issue = (Issue) it.next();
			issuesKey.add(issue.getKey());
		}
		if (!roots.isEmpty()) {
			sortNode(roots);
			toLineSort(roots);
		}
		return sortIssues;
	}

	/**
	 * Returns the child with this key in list, adding a new empty node if none exists, so repeated
	 * parents share one node.
	 */
	private IssueSorter$Node getNode(String issueKey, List list) {
		for (Iterator it = list.iterator(); it.hasNext();) {
			IssueSorter$Node node = (IssueSorter$Node) it.next();
			if (node.getIssueKey().equals(issueKey)) {
				return node;
			}
		}
		IssueSorter$Node node = new IssueSorter$Node(this, issueKey);
		list.add(node);
		return node;
	}

	private void sortNode(List node) {
		Collections.sort(node, new IssueSorter$AlphanumComparator(this));
		for (Iterator it = node.iterator(); it.hasNext();) {
			IssueSorter$Node n = (IssueSorter$Node) it.next();
			if (!n.getNodes().isEmpty()) {
				sortNode(n.getNodes());
			}
		}
	}

	private Issue getIssueByKey(String key) {
		for (Iterator it = noSortIssues.iterator(); it.hasNext();) {
			Issue issue = (Issue) it.next();
			if (issue.getKey().equals(key)) {
				return issue;
			}
		}
		return null;
	}

	private void toLineSort(List list) {
		for (Iterator it = list.iterator(); it.hasNext();) {
			IssueSorter$Node node = (IssueSorter$Node) it.next();
			// Ancestors created only as tree nodes are skipped, so only input issues are returned,
			// in depth-first order.
			if (issuesKey.contains(node.getIssueKey())) {
				sortIssues.add(getIssueByKey(node.getIssueKey()));
			}
			toLineSort(node.getNodes());
		}

	}

}
