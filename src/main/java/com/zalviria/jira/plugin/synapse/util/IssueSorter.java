/*
 * Orders issues so that each issue follows its ancestors, and siblings are sorted by key. sort
 * builds a forest of Node objects from each issue's parent chain, as reported by
 * SynapseUtil.getParentList. It then sorts every sibling list with AlphanumComparator and walks
 * the forest depth-first, emitting only keys that were in the input. The working lists are
 * instance fields, reset at the start of each sort.
 */
package com.zalviria.jira.plugin.synapse.util;

import com.atlassian.jira.issue.Issue;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class IssueSorter {
	private List roots = new ArrayList();
	private SynapseUtil synapseUtil = new SynapseUtil();
	private List issuesKey = new ArrayList();
	private List noSortIssues = new ArrayList();
	private List sortIssues = new ArrayList();

	/**
	 * Returns a new list on each call, and a null input yields an empty list. A key repeated in
	 * the input gets one node, so it appears once in the result.
	 */
	public List sort(List issues) {
		issuesKey.clear();
		roots.clear();
		noSortIssues.clear();
		sortIssues = new ArrayList();
		if (issues == null) {
			return sortIssues;
		}
		// Later key lookups go through a copy of the caller's list.
		noSortIssues = new ArrayList(issues);
		for (Iterator it = issues.iterator(); it.hasNext();) {
			Issue issue = (Issue) it.next();
			List parentList = synapseUtil.getParentList(issue);
			if (parentList != null && !parentList.isEmpty()) {
				Node prt = null;
				// walk from the top-most parent down to the direct parent
				for (int i = parentList.size() - 1; i >= 0; i--) {
					if (prt == null) {
						// getNode finds or creates a node, so issues that share ancestors reuse
						// the same chain. For example, parents [B-2, A-1] give A-1 then B-2
						// beneath it, and the issue goes under B-2.
						prt = getNode((String) parentList.get(i), roots);
					} else {
						prt = getNode((String) parentList.get(i), prt
								.getNodes());
					}

				}
				getNode(issue.getKey(), prt.getNodes());
			} else {
				// If this key was already created as another issue's parent, that node and its
				// children are reused.
				getNode(issue.getKey(), roots);
			}
		}
		// These keys mark which nodes are real input issues, because ancestor nodes can carry keys
		// that are absent from the input.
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
	 * Linear find-or-create within one sibling list; the created node is appended to that list.
	 */
	private Node getNode(String issueKey, List list) {
		for (Iterator it = list.iterator(); it.hasNext();) {
			Node node = (Node) it.next();
			if (node.getIssueKey().equals(issueKey)) {
				return node;
			}
		}
		Node node = new Node(this, issueKey);
		list.add(node);
		return node;
	}

	private void sortNode(List node) {
		Collections.sort(node, new AlphanumComparator(this));
		for (Iterator it = node.iterator(); it.hasNext();) {
			Node n = (Node) it.next();
			if (!n.getNodes().isEmpty()) {
				sortNode(n.getNodes());
			}
		}
	}

	/**
	 * Linear scan that returns the first input issue with the key.
	 */
	private Issue getIssueByKey(String key) {
		for (Iterator it = noSortIssues.iterator(); it.hasNext();) {
			Issue issue = (Issue) it.next();
			if (issue.getKey().equals(key)) {
				return issue;
			}
		}
		return null;
	}

	/**
	 * Pre-order walk: a node is emitted before its subtree. An ancestor absent from the input is
	 * skipped, but its descendants still appear in its place.
	 */
	private void toLineSort(List list) {
		for (Iterator it = list.iterator(); it.hasNext();) {
			Node node = (Node) it.next();
			if (issuesKey.contains(node.getIssueKey())) {
				sortIssues.add(getIssueByKey(node.getIssueKey()));
			}
			toLineSort(node.getNodes());
		}

	}

	public static class Node {
		String issueKey;
		List nodes;
		final IssueSorter sorter;

		public Node(final IssueSorter sorter, final String issueKey) {
			this.sorter = sorter;
			this.nodes = new ArrayList();
			this.issueKey = issueKey;
		}

		public void addNode(final Node node) {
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

	/**
	 * Splits keys into alternating digit and non-digit runs, so that PROJ-9 sorts before PROJ-10.
	 */
	static class AlphanumComparator implements Comparator<Node> {
		private Comparator comparator;
		final IssueSorter sorter;

		AlphanumComparator(final IssueSorter sorter) {
			this.sorter = sorter;
			this.comparator = new NaturalComparator();
		}

		// Returns the run of only digits or only non-digits starting at marker.
		private final String getChunk(final String s, final int slength, int marker) {
			final StringBuilder chunk = new StringBuilder();
			// Callers keep marker below slength, so charAt here always finds a character.
			char c = s.charAt(marker);
			chunk.append(c);
			++marker;
			if (Character.isDigit(c)) {
				while (marker < slength) {
					c = s.charAt(marker);
					if (!Character.isDigit(c)) {
						break;
					}
					chunk.append(c);
					++marker;
				}
			}
			else {
				while (marker < slength) {
					c = s.charAt(marker);
					if (Character.isDigit(c)) {
						break;
					}
					chunk.append(c);
					++marker;
				}
			}
			return chunk.toString();
		}

		@Override
		public int compare(final Node o1, final Node o2) {
			final String s1 = o1.getIssueKey();
			final String s2 = o2.getIssueKey();
			int thisMarker = 0;
			int thatMarker = 0;
			final int s1Length = s1.length();
			final int s2Length = s2.length();
			while (thisMarker < s1Length && thatMarker < s2Length) {
				final String thisChunk = this.getChunk(s1, s1Length, thisMarker);
				thisMarker += thisChunk.length();
				final String thatChunk = this.getChunk(s2, s2Length, thatMarker);
				thatMarker += thatChunk.length();
				int result = 0;
				// numeric chunks: shorter number is smaller, equal lengths compare digit by digit
				if (Character.isDigit(thisChunk.charAt(0)) && Character.isDigit(thatChunk.charAt(0))) {
					final int thisChunkLength = thisChunk.length();
					// Leading zeros count toward length, so 007 orders after 10.
					result = thisChunkLength - thatChunk.length();
					if (result == 0) {
						for (int i = 0; i < thisChunkLength; ++i) {
							result = thisChunk.charAt(i) - thatChunk.charAt(i);
							if (result != 0) {
								return result;
							}
						}
					}
				}
				else {
					// Text chunks, or a digit chunk against a text chunk, fall back to
					// String.compareTo by character code.
					result = this.comparator.compare(thisChunk, thatChunk);
				}
				if (result != 0) {
					return result;
				}
			}
			// Reached when all compared chunks match; the shorter key then sorts first. For
			// example, A against A1 ends after chunk A and gives 1 - 2 = -1.
			return s1Length - s2Length;
		}
	}

	/**
	 * Plain lexicographic ordering, used for non-numeric chunks.
	 */
	static class NaturalComparator implements Comparator<String> {
		@Override
		public int compare(final String o1, final String o2) {
			return o1.compareTo(o2);
		}
	}
}
