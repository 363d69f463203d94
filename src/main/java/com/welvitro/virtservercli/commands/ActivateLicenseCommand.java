/*
 * Implements the "activatelicense" option by sending an SLM activation to the server's /license
 * endpoint with POST. On a server reporting OIDC enabled, the user must first pass the OIDC admin
 * check; otherwise activation proceeds directly. Options are then checked in two stages.
 * processLicenseActivation rejects a --licenseissuer value other than "SLM" and warns whenever
 * that option is present. activateSlmLicense checks which credential options were given before
 * building SlmActivationInfo.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.ApiResponse;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.client.model.SlmActivationInfo;
import com.welvitro.virtservercli.common.tools.CommonUtils;
import com.welvitro.virtservercli.tools.CommonTools;

import java.text.MessageFormat;

import org.apache.commons.cli.CommandLine;

public class ActivateLicenseCommand extends BaseCliCommand
{
	private static final String LICENSE_ENDPOINT_PATH = "/license";
	private static final String PLEASE_PROVIDE_EITHER_ACCESS_KEY_OR_CLIENT_ID_AND_CLIENT_SECRET = "Please provide either [--licenseaccesskey] OR [--clientId <?> --clientSecret <?>]";
	/**
	 * MessageFormat placeholders: {0} is the option name and {1} its value, so "licenseissuer" and
	 * "FILE" give "The `licenseissuer FILE` option...". MessageFormat treats single quotes
	 * specially, so any apostrophe added to this text must be doubled.
	 */
	public static final String INVALID_LICENSE_COMMAND_MESSAGE = "File-based licensing is deprecated. The `{0} {1}` option is no longer accepted. SmartBear ReadyAPI has transitioned to the ID-based SmartBear License Management (SLM) system. Please update your activation command to use the SLM format without `{0}`. Please refer to documentation for assistance.";

	@Override
	public String getName()
	{
		return "activatelicense";
	}

	@Override
	public void execute( CommandLine commandLine, VirtServerApi virtServerApi ) throws ApiException
	{
		if( !CommonUtils.isOidcEnable( virtServerApi ) ) {
			processLicenseActivation( commandLine, virtServerApi );
			return;
		}
		if( !CommonUtils.checkOidcAdmin( virtServerApi ) ) {
			CommonTools.exitWithErrorMessage(
					"The user does not have permission to perform this operation. This action is possible for members of VirtServer Admin Group in Okta only. Please contact your OIDC Administrator for support." );
			return;
		}
		processLicenseActivation( commandLine, virtServerApi );
	}

	private void processLicenseActivation( CommandLine commandLine, VirtServerApi virtServerApi ) throws ApiException
	{
		// "SLM".equals is null-safe, so an issuer option given without a value also counts as not
		// SLM.
		if( commandLine.hasOption( "licenseissuer" ) && !"SLM".equals(
				commandLine.getOptionValue( "licenseissuer" ) ) ) {
			CommonTools.exitWithErrorMessage( MessageFormat.format( INVALID_LICENSE_COMMAND_MESSAGE, "licenseissuer",
					commandLine.getOptionValue( "licenseissuer" ) ) );
		}
		// Also reached when the issuer is "SLM", so even a valid issuer prints the warning.
		if( commandLine.hasOption( "licenseissuer" ) ) {
			CommonUtils.printWarning(
					"The `--licenseissuer` option will be deprecated in a future release and is no longer required in the command structure for SmartBear License Management (SLM). Please remove `--licenseissuer` from your activation commands to avoid future errors." );
		}
		activateSlmLicense( commandLine, virtServerApi );
	}

	private void activateSlmLicense( CommandLine commandLine, VirtServerApi virtServerApi ) throws ApiException
	{
		if( !isRequiredParametersProvided( commandLine ) ) {
			CommonTools.exitWithErrorMessage(
					"When activating an SLM license at least one of [--licenseaccesskey] OR [--licenseserver] OR [--licenseserver <?> --licenseaccesskey <?>] OR [--licenseserver <?> --clientid <?> --clientsecret <?>] must be specified." );
		}
		else if( commandLine.hasOption( "licenseaccesskey" ) && (
				commandLine.hasOption( "clientid" ) || commandLine.hasOption( "clientsecret" ) ) ) {
			CommonTools.exitWithErrorMessage( PLEASE_PROVIDE_EITHER_ACCESS_KEY_OR_CLIENT_ID_AND_CLIENT_SECRET );
		}
		// getOptionValue gives null for options not given, so absent server, key, client id or
		// secret become null fields in the request.
		SlmActivationInfo slmActivationInfo = new SlmActivationInfo().issuer( SlmActivationInfo.IssuerEnum.SLM )
				.server( commandLine.getOptionValue( "licenseserver" ) )
				.accessKey( commandLine.getOptionValue( "licenseaccesskey" ) )
				.clientId( commandLine.getOptionValue( "clientid" ) )
				.clientSecret( commandLine.getOptionValue( "clientsecret" ) );

		final ApiResponse<String> stringApiResponse = executeRequest( virtServerApi, LICENSE_ENDPOINT_PATH, "POST",
				null, slmActivationInfo );

		// Any status other than 200 prints the no-data message instead of the success line.
		if( stringApiResponse.getStatusCode() == 200 ) {
			CommonTools.printInfo( "License installed successfully" );
		}
		else {
			CommonTools.printInfo( "VirtServer did not respond with any data." );
		}
	}

	/**
	 * Accepts an access key on its own terms, since the caller rejects key-plus-client
	 * combinations separately. Also accepts a server with both client id and secret, or a server
	 * with neither. Example: --licenseserver x --clientid y without --clientsecret returns false,
	 * and neither server nor key also returns false.
	 */
	private boolean isRequiredParametersProvided( CommandLine commandLine )
	{
		if( commandLine.hasOption( "licenseaccesskey" ) ) {
			return true;
		}
		if( commandLine.hasOption( "licenseserver" ) ) {
			return commandLine.hasOption( "clientid" ) && commandLine.hasOption( "clientsecret" )
					|| !commandLine.hasOption( "clientid" ) && !commandLine.hasOption( "clientsecret" );
		}
		return false;
	}

}
