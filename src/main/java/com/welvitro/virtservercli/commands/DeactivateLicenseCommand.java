/*
 * Implements "deactivatelicense" by sending DELETE to /license. On a server reporting OIDC
 * enabled, it proceeds only when the OIDC admin check passes; otherwise it shows a permission
 * error.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.ApiResponse;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.common.tools.CommonUtils;
import com.welvitro.virtservercli.tools.CommonTools;

import org.apache.commons.cli.CommandLine;

public class DeactivateLicenseCommand extends BaseCliCommand
{
	@Override
	public String getName()
	{
		return "deactivatelicense";
	}

	@Override
	public void execute( CommandLine commandLine, VirtServerApi virtServerApi ) throws ApiException
	{
		if( CommonUtils.isOidcEnable( virtServerApi ) ) {
			handleOidcEnabled( virtServerApi );
		}
		else {
			deactivateLicense( virtServerApi );
		}
	}

	private void handleOidcEnabled( VirtServerApi virtServerApi ) throws ApiException
	{
		if( CommonUtils.checkOidcAdmin( virtServerApi ) ) {
			deactivateLicense( virtServerApi );
		}
		else {
			CommonTools.exitWithErrorMessage(
					"The user does not have permission to perform this operation. This action is possible for members of VirtServer Admin Group in Okta only. Please contact your OIDC Administrator for support." );
		}
	}

	private void deactivateLicense( VirtServerApi virtServerApi ) throws ApiException
	{
		// The null body is passed to the four-argument overload, so no query parameters or request
		// body are sent.
		ApiResponse<String> response = executeRequest( virtServerApi, "/license", "DELETE", null );

		// Only a 200 status prints a confirmation; any other status prints nothing here.
		if( response.getStatusCode() == 200 ) {
			CommonTools.printInfo( "License uninstalled successfully" );
		}
	}
}
