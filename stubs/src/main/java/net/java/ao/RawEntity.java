/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package net.java.ao;

/** A stored entity whose primary key has type K; save() writes the values set since it was read. */
public interface RawEntity<K> {
	void save();
}
