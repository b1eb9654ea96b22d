/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package net.java.ao;

/** An entity with an auto-numbered integer primary key in the column ID. */
public interface Entity extends RawEntity<Integer> {
	int getID();
}
