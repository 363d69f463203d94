/*
 * Record pairing a client id with its secret, plus a checked exception for missing arguments.
 */
package com.welvitro.virtservercli.client.api;

public record ClientCredentials(String clientId, String clientSecret) {

	public static class MissingArgsException extends Exception {
		public MissingArgsException(String message) {
			super(message);
		}
	}
}
