package com.zalviria.jira.plugin.synapse.util;

import java.util.Comparator;

/**
 * Plain String.compareTo order: case-sensitive, by UTF-16 code unit.
 */
class IssueSorter$NaturalComparator implements Comparator<String> {
    @Override
    public int compare(final String o1, final String o2) {
        return o1.compareTo(o2);
    }
}
