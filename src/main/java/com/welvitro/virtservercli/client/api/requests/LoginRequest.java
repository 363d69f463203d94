/*
 * Immutable login name and password pair; here the field is username.
 */
package com.welvitro.virtservercli.client.api.requests;

public class LoginRequest {
	private final String username;
	private final String password;

	public LoginRequest(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
