/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.event.type;

/** Whether an issue change fires an event. The stand-in has no event listeners, so both only name the choice. */
public final class EventDispatchOption {
	public static final EventDispatchOption DO_NOT_DISPATCH = new EventDispatchOption(false);
	public static final EventDispatchOption ISSUE_UPDATED = new EventDispatchOption(true);

	private final boolean dispatch;

	private EventDispatchOption(boolean dispatch) {
		this.dispatch = dispatch;
	}

	public boolean isEventBeingSent() {
		return dispatch;
	}
}
