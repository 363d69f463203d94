/*
 * Implements the "adduser" option by first checking for the server, new-user ("nu") and
 * new-password ("npw") options. It then posts an AddUserRequest with those values to /users/add,
 * unless the server reports OIDC enabled. In that case users are managed outside this tool, and
 * only an error message is produced.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.client.api.requests.AddUserRequest;
import com.welvitro.virtservercli.common.tools.CommonUtils;
import com.welvitro.virtservercli.tools.CommandLineTools;
import com.welvitro.virtservercli.tools.CommonTools;

import org.apache.commons.cli.CommandLine;

public class AddUserCommand extends BaseCliCommand
{
	@Override
	public String getName()
	{
		return "adduser";
	}

	private void addUser( VirtServerApi virtServerApi, String userName, String password ) throws ApiException
	{
		// creating instance of AddUserRequest
		AddUserRequest addUserRequest = new AddUserRequest( userName, password );
		// The response is discarded; a failed call is reported through BaseCliCommand's shared
		// ApiException handling.
		executeRequest( virtServerApi, "/users/add", "POST", addUserRequest );
	}

	@Override
	public void execute( CommandLine commandLine, VirtServerApi virtServerApi ) throws ApiException
	{
		if( !CommandLineTools.hasServerArgument( commandLine ) || !commandLine.hasOption( "nu" ) || !commandLine.hasOption(
				"npw" ) ) {
			CommonTools.exitWithErrorMessage(
					"Not all the flags needed to add a new user are present. The needed flags are -s, -nu, -npw" );
		}
		// Asks the server for its OIDC setting, so this call needs a reachable server before any
		// user is added.
		if( CommonUtils.isOidcEnable( virtServerApi ) ) {
			CommonTools.exitWithErrorMessage(
					"This action is not available. VirtServer is configured for OIDC, contact your Okta administrator to add users." );
		}
		else {
			String newUsername = commandLine.getOptionValue( "nu" );
			String newUserPassword = commandLine.getOptionValue( "npw" );
			addUser( virtServerApi, newUsername, newUserPassword );
		}
	}
}
