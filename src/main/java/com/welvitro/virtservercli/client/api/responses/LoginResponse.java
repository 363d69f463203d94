/*
 * Holds a login ticket; with no constructor or setter, only reflection can fill it.
 */
package com.welvitro.virtservercli.client.api.responses;

public class LoginResponse {
	private String loginTicket;

	public String getLoginTicket() {
		return loginTicket;
	}
}
