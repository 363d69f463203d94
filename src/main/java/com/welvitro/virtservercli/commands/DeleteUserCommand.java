/*
 * Deletes one VirtServer user named by the du option. It needs a server argument and du, refuses
 * when the server reports an OIDC connection type, and otherwise sends DELETE /users/{name}
 * through the shared request helper.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.VirtServerCliMessages;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.common.tools.CommonUtils;
import com.welvitro.virtservercli.tools.CommandLineTools;
import com.welvitro.virtservercli.tools.CommonTools;

import org.apache.commons.cli.CommandLine;

public class DeleteUserCommand extends BaseCliCommand
{
	@Override
	public String getName()
	{
		return "deleteuser";
	}

	@Override
	public void execute( CommandLine commandLine, VirtServerApi virtServerApi ) throws ApiException
	{
		// Both the server argument and the user name are required before any call is made.
		if( !CommandLineTools.hasServerArgument( commandLine ) || !commandLine.hasOption( "du" ) ) {
			CommonTools.exitWithErrorMessage( VirtServerCliMessages.DELETEUSER_COMMAND_ABSENT_ARGUMENTS_MESSAGE );
		}
		// Asks the server for its IAM settings; users are not managed through this command when
		// the connection type is oidc.
		if( CommonUtils.isOidcEnable( virtServerApi ) ) {
			CommonTools.exitWithErrorMessage( VirtServerCliMessages.OIDC_CONFIGURED_ACTION_DISABLED_MESSAGE );
		}
		else {
			String userName = commandLine.getOptionValue( "du" );
			// The name is escaped as one path segment, so a b becomes a%20b.
			executeRequest( virtServerApi, "/users/" + virtServerApi.getApiClient().escapeString( userName ), "DELETE", null );
		}
	}
}
