/*
 * Login settings for OidcAuthenticator; a null clientSecret selects the browser-based
 * authorization code login.
 */
package com.welvitro.virtservercli.client.api;

public class OidcLoginInputs {
	public String providerUrl;
	public String clientId;
	public String clientSecret;

	public OidcLoginInputs(String providerUrl, String clientId, String clientSecret) {
		this.providerUrl = providerUrl;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}
}
