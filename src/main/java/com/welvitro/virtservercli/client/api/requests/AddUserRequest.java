/*
 * Immutable user name and password pair, with no accessors to read them.
 */
package com.welvitro.virtservercli.client.api.requests;

public class AddUserRequest {
	private final String userName;
	private final String password;

	public AddUserRequest(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}
}
