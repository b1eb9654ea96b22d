/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package org.ofbiz.core.entity;

/** An entity store failure. Unchecked in the stand-in, so callers may catch it whether or not a call declares it. */
public class GenericEntityException extends RuntimeException {
	/**
	 * OFBiz's own GenericEntityException is a checked exception.
	 */
	private static final long serialVersionUID = 1L;

	public GenericEntityException(String message) {
		super(message);
	}

	public GenericEntityException(String message, Throwable cause) {
		super(message, cause);
	}
}
