package com.zalviria.jira.plugin.synapse.util;

import java.util.Comparator;

/**
 * Compares node keys by digit and non-digit runs, so numbers compare by value: ABC-9 sorts before
 * ABC-10.
 */
class IssueSorter$AlphanumComparator implements Comparator<IssueSorter$Node> {
    private Comparator comparator;
    final IssueSorter sorter;

    IssueSorter$AlphanumComparator(final IssueSorter sorter) {
        this.sorter = sorter;
        this.comparator = new IssueSorter$NaturalComparator();
    }

    // Returns the run of only digits or only non-digits starting at marker.
    private final String getChunk(final String s, final int slength, int marker) {
        final StringBuilder chunk = new StringBuilder();
        // marker must be below slength; the first character is always taken, so a chunk is never
        // empty.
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
    public int compare(final IssueSorter$Node o1, final IssueSorter$Node o2) {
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
                // A longer digit run counts as the larger number: 10 (length 2) sorts after 9
                // (length 1), and 007 after 10.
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
                result = this.comparator.compare(thisChunk, thatChunk);
            }
            if (result != 0) {
                return result;
            }
        }
        // Every compared chunk matched, so the shorter key sorts first: PRJ-1 before PRJ-1a.
        return s1Length - s2Length;
    }
}
