/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.security;

/** The permissions PermissionManager answers for. */
public final class Permissions {
	public static final int ADMINISTER = 0;
	public static final int USE = 1;
	public static final int SYSTEM_ADMIN = 2;
	public static final int PROJECT_ADMIN = 3;
	public static final int BROWSE = 10;
	public static final int CREATE_ISSUE = 11;
	public static final int EDIT_ISSUE = 12;
	public static final int ASSIGN_ISSUE = 13;
	public static final int RESOLVE_ISSUE = 14;
	public static final int COMMENT_ISSUE = 15;
	public static final int DELETE_ISSUE = 16;
	public static final int ASSIGNABLE_USER = 17;
	public static final int CLOSE_ISSUE = 18;
	public static final int WORK_ISSUE = 19;
	public static final int LINK_ISSUE = 20;
	public static final int MOVE_ISSUE = 21;

	private Permissions() {
	}
}
