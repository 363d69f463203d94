/*
 * Lists VirtServer's users. After checking for a server argument it sends GET /users and prints
 * the body as pretty-printed JSON.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.VirtServerCliMessages;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.ApiResponse;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.tools.CommandLineTools;
import com.welvitro.virtservercli.tools.CommonTools;

import org.apache.commons.cli.CommandLine;

public class EnumerateUsersCommand extends BaseCliCommand
{
	@Override
	public String getName()
	{
		return "enumerateusers";
	}

	@Override
	public void execute( CommandLine commandLine, VirtServerApi virtServerApi ) throws ApiException
	{
		if( !CommandLineTools.hasServerArgument( commandLine ) ) {
			CommonTools.exitWithErrorMessage( VirtServerCliMessages.ENUMERATE_USERS_COMMAND_ABSENT_ARGUMENTS_MESSAGE );
		}
		// The body is requested as a raw string, so it is printed as received, only reformatted.
		ApiResponse<String> response = executeRequest( virtServerApi, "/users", "GET", null );
		CommonTools.printMessage( CommonTools.prettyJson( response.getData() ) );
	}
}
