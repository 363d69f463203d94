/*
 * Turns a failed API call into a message for CommonTools.exitWithErrorMessage. It checks the HTTP
 * code first: VirtServerApi.UNAUTHORIZED_CODE, then 403. Next it checks the cause type for
 * timeouts, refused connections and security setup errors. Last, it falls back to the response
 * body.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.common.tools.CommonUtils;
import com.welvitro.virtservercli.tools.CommonTools;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class ApiExceptionHandler
{
	public void handleApiException( ApiException apiException )
	{
		if( apiException.getCode() == VirtServerApi.UNAUTHORIZED_CODE) {
			CommonTools.exitWithErrorMessage( "Incorrect username/password combination." );
		}
		if (apiException.getCode() == 403) {
			CommonTools.exitWithErrorMessage( "The user does not have permission to perform this operation." );
		}
		String responseBody = apiException.getResponseBody();

		if ( apiException.getCause() instanceof SocketTimeoutException ) {
			CommonTools.exitWithErrorMessage(
					"Request to VirtServer timed out. Either it is because VirtServer could not finish the request in time or something is wrong with the network. Ensure the request is correct and the network is performing well before trying again." );
		}

		if ( apiException.getCause() instanceof ConnectException ) {
			CommonTools.exitWithErrorMessage(
					apiException.getCause().getMessage() );
		}

		// Security failures get an extra hint line printed before the cause's own message.
		if ( apiException.getCause() instanceof GeneralSecurityException ) {
			CommonUtils.printError( "SSL configuration missing or incorrect, Read more https://support.welvitro.com/virtserver/docs/user-tasks/admin.html" );
			CommonTools.exitWithErrorMessage(
					apiException.getCause().getMessage() );
		}

		try
		{
			// A body that parses to an ErrorResponse with a message shows that message. Otherwise
			// the raw body is shown, including a null body, which Gson parses to null. Malformed
			// JSON lands in the catch with the same raw-body fallback.
			ErrorResponse errorResponse = new Gson().fromJson( responseBody, ErrorResponse.class );
			if( errorResponse != null && errorResponse.getMessage() != null )
			{
				CommonTools.exitWithErrorMessage( errorResponse.getMessage() );
			}
			else
			{
				CommonTools.exitWithErrorMessage( responseBody );
			}
		}
		catch( JsonSyntaxException e )
		{
			CommonTools.exitWithErrorMessage( responseBody );
		}
	}
}
