/*
 * Lists the deployed virts under the list command. After checking for a server argument it fetches
 * the deployments from VirtServer and hands them to DeploymentListingPrinter.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.DeploymentListingPrinter;
import com.welvitro.virtservercli.VirtServerCliMessages;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.tools.CommandLineTools;
import com.welvitro.virtservercli.tools.CommonTools;

import org.apache.commons.cli.CommandLine;

public class EnumerateVirtsCommand extends BaseCliCommand
{
	@Override
	public String getName()
	{
		return "list";
	}

	@Override
	public void execute( CommandLine commandLine, VirtServerApi virtServerApi ) throws ApiException
	{
		if( !CommandLineTools.hasServerArgument( commandLine ) ) {
			CommonTools.exitWithErrorMessage( VirtServerCliMessages.LIST_COMMAND_ABSENT_ARGUMENTS_MESSAGE );
		}
		DeploymentListingPrinter.printListing( virtServerApi.getDeployedVirts() );
	}
}
