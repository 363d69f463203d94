/*
 * Prints VirtServer's licence as pretty-printed JSON from GET /license. Unlike the commands beside
 * it, it makes no server argument check first.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.ApiResponse;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.tools.CommonTools;

import org.apache.commons.cli.CommandLine;

public class GetLicenseCommand extends BaseCliCommand
{
	@Override
	public String getName()
	{
		return "getlicense";
	}

	@Override
	public void execute( CommandLine commandLine, VirtServerApi virtServerApi ) throws ApiException
	{
		ApiResponse<String> response = executeRequest( virtServerApi, "/license", "GET", null );
		CommonTools.printMessage( CommonTools.prettyJson( response.getData() ) );
	}
}
