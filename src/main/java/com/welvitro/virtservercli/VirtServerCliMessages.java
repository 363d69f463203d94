/*
 * Fixed user-facing text for the command-line tool: prompts, warnings and errors for missing
 * flags. Being interface fields, all of these are implicitly public static final constants.
 */
package com.welvitro.virtservercli;

public interface VirtServerCliMessages
{
	/**
	 * Shown when no stored token can be obtained, which tells the user to run the login operation
	 * again.
	 */
	String PLEASE_LOGIN_TO_REFRESH_THE_TOKEN = "CLI is not logged in. Cannot obtain the token from VirtServer. Please login to refresh token.";
	/**
	 * Warning for operations other than login that are still given -u and -pw.
	 */
	String USERNAME_AND_PASSWORD_DEPRECATED_MESSAGE = "WARNING: The usage of the -u and -pw parameters with this operation has been deprecated. Use these parameters only with the -login operation.";
	String ENTER_USERNAME_MESSAGE = "Enter the user name:";
	String ENTER_PASSWORD_MESSAGE = "Enter the password:";
	String NOT_ALL_LOGIN_PARAMETERS_MESSAGE = "Not all the flags needed for the login operation are present. The needed flags are -u, -pw and -s";
	String NOT_ALL_LOGOUT_PARAMETERS_MESSAGE = "Not all the flags needed for the logout operation are present. The needed flag is -s";
	String ABSENT_TOKEN_LOGOUT_MESSAGE = "Please log in to perform the logout operation.";
	String LIST_COMMAND_ABSENT_ARGUMENTS_MESSAGE = "Not all the flags needed for listing are present. The needed flag is -s";
	/**
	 * The update needs -s, plus -a, -p or both.
	 */
	String UPDATE_COMMAND_ABSENT_ARGUMENTS_MESSAGE = "Not all the flags needed for the update are present. The needed flags are -a and/or -p and -s";
	String CREATE_TAG_COMMAND_ABSENT_ARGUMENTS_MESSAGE = "Not all the flags needed to create a Tag are present. The needed flags are -s and -ct";
	String DELETE_TAG_COMMAND_ABSENT_ARGUMENTS_MESSAGE = "Not all the flags needed to delete a Tag are present. The needed flags are -s and -dt";
	String ASSIGN_TAG_COMMAND_ABSENT_ARGUMENTS_MESSAGE = "Not all the flags needed to assign a Tag are present. The needed flags are -s and -at";
	String UNASSIGN_TAG_COMMAND_ABSENT_ARGUMENTS_MESSAGE = "Not all the flags needed to unassign a Tag are present. The needed flags are -s and -uat";
	String UPDATE_TAG_COMMAND_ABSENT_ARGUMENTS_MESSAGE = "Not all the flags needed to update a Tag are present. The needed flags are -s and -ut";
	String START_WITH_TAG_COMMAND_ABSENT_ARGUMENTS_MESSAGE = "Not all the flags needed to start a Virtual API are present. The needed flags are -s and -startwt";
	String STOP_WITH_TAG_COMMAND_ABSENT_ARGUMENTS_MESSAGE = "Not all the flags needed to stop a Virtual API are present. The needed flags are -s and -stopwt";
	/**
	 * Has one %s placeholder, so it must go through a format call that gives the stored server
	 * value; printed as it is, it shows a literal %s.
	 */
	String USE_SERVER_STORED_PARAMETER_WARNING_MESSAGE = "The command is missing the '-s' parameter. Instead the most recent value of the parameter '%s' will be used.";
	String ADDUSER_COMMAND_ABSENT_ARGUMENTS_MESSAGE = "Not all the flags needed to add a new user are present. The needed flags are -s, -nu, -npw";
	String DELETEUSER_COMMAND_ABSENT_ARGUMENTS_MESSAGE = "Not all the flags needed to delete the user are present. The needed flags are -s, -du";
	/**
	 * "-epw/-er" means the edit needs a new password, a new role, or both, besides -s and -eu.
	 */
	String EDITUSER_COMMAND_ABSENT_ARGUMENTS_MESSAGE = "Not all the flags needed to edit the user are present. The needed flags are -s, -eu, -epw/-er";
	String ENUMERATE_USERS_COMMAND_ABSENT_ARGUMENTS_MESSAGE = "Not all the flags needed to enumerate users are present. The needed flag is -s";
	/**
	 * Text for a user role argument that has no valid value.
	 */
	String INVALID_USER_ROLE_PARAMETER_MESSAGE = "The user role argument value is invalid. Please, use correct value.";
	String THE_USER_LOGGED_OUT = "The user is logged out";
	/**
	 * Shown when the server is set up for OIDC and user management has to be done by the identity
	 * provider, not through this tool.
	 */
	String OIDC_CONFIGURED_ACTION_DISABLED_MESSAGE = "This action is not available. VirtServer is configured for OIDC, contact your Okta administrator to add users.";
	/**
	 * OIDC variant for a user outside the server's admin group, who lacks permission for the
	 * operation.
	 */
	String OIDC_CONFIGURED_ACTION_DISABLED_ADMIN_ONLY_MESSAGE = "The user does not have permission to perform this operation. This action is possible for members of VirtServer Admin Group in Okta only. Please contact your OIDC Administrator for support.";
}
