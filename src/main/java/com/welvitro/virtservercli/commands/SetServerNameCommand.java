/*
 * Sets VirtServer's server name after checking for a server argument, then confirms the new name.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.tools.CommandLineTools;
import com.welvitro.virtservercli.tools.CommonTools;

import java.util.Collections;

import org.apache.commons.cli.CommandLine;

public class SetServerNameCommand extends BaseCliCommand
{
	@Override
	public String getName()
	{
		return "setservername";
	}

	@Override
	public void execute( CommandLine commandLine, VirtServerApi virtServerApi ) throws ApiException
	{
		if( !CommandLineTools.hasServerArgument( commandLine ) ) {
			CommonTools.exitWithErrorMessage( ABSENT_HOST_ARGUMENT_MESSAGE );
		}
		// The new name is the value of the setservername option itself, sent as the body
		// {"serverName": name}.
		String serverName = commandLine.getOptionValue( "setservername" );
		executeRequest( virtServerApi, "/info/servername", "PUT", Collections.singletonMap( "serverName", serverName ) );
		CommonTools.printInfo( "Server name successfully set to " + serverName );
	}
}
