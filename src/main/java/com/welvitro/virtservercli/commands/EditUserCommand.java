/*
 * Changes a VirtServer user's password, role or both. It checks the arguments, limits the role to
 * two allowed values, refuses under an OIDC connection type, and otherwise sends PUT /users/{name}
 * with a map of the new values.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.VirtServerCliMessages;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.common.tools.CommonUtils;
import com.welvitro.virtservercli.tools.CommandLineTools;
import com.welvitro.virtservercli.tools.CommonTools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;

public class EditUserCommand extends BaseCliCommand
{
	private static final List<String> USER_ROLES = Arrays.asList( "admin", "user" );

	@Override
	public String getName()
	{
		return "edituser";
	}

	@Override
	public void execute( CommandLine commandLine, VirtServerApi virtServerApi ) throws ApiException
	{
		// Since && binds tighter than ||, this requires the server and eu options plus at least
		// one of epw and er.
		if( !CommandLineTools.hasServerArgument( commandLine ) || !commandLine.hasOption( "eu" ) || !commandLine.hasOption(
				"epw" ) && !commandLine.hasOption( "er" ) ) {
			CommonTools.exitWithErrorMessage( VirtServerCliMessages.EDITUSER_COMMAND_ABSENT_ARGUMENTS_MESSAGE );
		}
		// The match is exact and case-sensitive: user passes, User is rejected.
		if( commandLine.hasOption( "er" ) && !USER_ROLES.contains( commandLine.getOptionValue( "er" ) ) ) {
			CommonTools.exitWithErrorMessage( VirtServerCliMessages.INVALID_USER_ROLE_PARAMETER_MESSAGE );
		}
		if( CommonUtils.isOidcEnable( virtServerApi ) ) {
			CommonTools.exitWithErrorMessage( VirtServerCliMessages.OIDC_CONFIGURED_ACTION_DISABLED_MESSAGE );
		}
		else {
			// An option not given leaves a null value under its key, so the map always has both
			// the password and role keys.
			Map<String, String> changes = new HashMap<>();
			changes.put( "password", commandLine.getOptionValue( "epw" ) );
			changes.put( "role", commandLine.getOptionValue( "er" ) );
			String userName = commandLine.getOptionValue( "eu" );
			// The user name is escaped as one path segment before it is added to the path.
			executeRequest( virtServerApi, "/users/" + virtServerApi.getApiClient().escapeString( userName ), "PUT", changes );
		}
	}
}
