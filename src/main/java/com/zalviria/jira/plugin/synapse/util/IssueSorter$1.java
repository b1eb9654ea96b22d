/*
 * Declares a package-private class with no members or behaviour.
 */
package com.zalviria.jira.plugin.synapse.util;

class IssueSorter$1 {
}
