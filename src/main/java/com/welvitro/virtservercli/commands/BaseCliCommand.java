/*
 * Gives every command one way to call the server. executeRequest builds a call with the API
 * client's buildCall, a JSON Accept header and no auth names. It executes that call expecting a
 * String body. Any ApiException is routed to a single ApiExceptionHandler kept per command
 * instance.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiClient;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.ApiResponse;
import com.welvitro.virtservercli.client.Pair;
import com.welvitro.virtservercli.client.api.VirtServerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.squareup.okhttp.Call;

public abstract class BaseCliCommand implements CliCommand
{
	public static final String ABSENT_HOST_ARGUMENT_MESSAGE = "Not all the flags are present. The needed flag is -s 'hostname'";

	private final ApiExceptionHandler apiExceptionHandler;

	{
		apiExceptionHandler = new ApiExceptionHandler();
	}

	protected ApiResponse<String> executeRequest( VirtServerApi virtServerApi, String path, String method, List<Pair> queryParams, Object bodyObject )
			throws ApiException
	{

		Map<String, String> headerParams = new HashMap<>();

		ApiClient apiClient = virtServerApi.getApiClient();
		// Set as a default header on the client, not in headerParams, so it is part of the
		// client's own state rather than only this call's headers.
		apiClient.addDefaultHeader( "Client", "CLI" );
		// Empty, so buildCall is given no named auth schemes to apply to this request.
		String[] authNames = new String[] {

		};
		headerParams.put( "Accept", "application/json" );

		final Call call = apiClient.buildCall(path, method, queryParams, bodyObject, headerParams,
				null, authNames, null);

		// Stays null when execute throws and the handler returns, so callers receive null in that
		// case.
		ApiResponse<String> response = null;

		try
		{
			response = apiClient.execute( call,String.class );
		}
		catch( ApiException apiException )
		{
	    apiExceptionHandler.handleApiException( apiException );
		}
		return response;
	}

	/**
	 * Convenience overload that sends an empty query parameter list.
	 */
	protected ApiResponse<String> executeRequest( VirtServerApi virtServerApi, String path, String method, Object bodyObject )
			throws ApiException
	{
		List<Pair> queryParams = new ArrayList<>();
		return executeRequest(virtServerApi, path, method, queryParams, bodyObject);
	}
}
