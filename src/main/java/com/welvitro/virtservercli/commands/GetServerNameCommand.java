/*
 * Prints VirtServer's server name after checking for a server argument.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.ApiResponse;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.tools.CommandLineTools;
import com.welvitro.virtservercli.tools.CommonTools;

import com.google.gson.JsonParser;

import org.apache.commons.cli.CommandLine;

public class GetServerNameCommand extends BaseCliCommand
{
	@Override
	public String getName()
	{
		return "getservername";
	}

	@Override
	public void execute( CommandLine commandLine, VirtServerApi virtServerApi ) throws ApiException
	{
		if( !CommandLineTools.hasServerArgument( commandLine ) ) {
			CommonTools.exitWithErrorMessage( ABSENT_HOST_ARGUMENT_MESSAGE );
		}
		ApiResponse<String> response = executeRequest( virtServerApi, "/info/servername", "GET", null );
		// The body must be a JSON object with a string serverName: {"serverName":"lab"} prints
		// lab, while a missing field fails on the null element.
		CommonTools.printMessage( JsonParser.parseString( response.getData() ).getAsJsonObject().get( "serverName" ).getAsString() );
	}
}
