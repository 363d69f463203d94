/*
 * Gets OIDC tokens for the CLI and renews them. doAuth discovers the provider's endpoints, then
 * posts a client credentials grant when a secret was given, or else runs a browser login with PKCE
 * through authorize, which adds the code, redirect URI and verifier to the same form. requestToken
 * posts any grant and tags the answer with what a later refresh needs, and storeToken stamps an
 * absolute expiry before handing the token to TokenTools. refreshOidcIfNeeded reads that stored
 * token back and, once it has expired, sends a refresh grant through the same two steps. All HTTP
 * goes through the given ApiClient's OkHttp client and its execute method.
 */
package com.welvitro.virtservercli.client.api;

import com.welvitro.virtservercli.client.ApiClient;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.tools.TokenTools;
import com.welvitro.virtservercli.commands.ApiExceptionHandler;
import com.welvitro.virtservercli.common.tools.CommonUtils;
import com.welvitro.virtservercli.tools.CommonTools;

import java.awt.Desktop;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import com.google.gson.Gson;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;

import com.sun.net.httpserver.HttpServer;

/**
 * Signs in to the OIDC provider that VirtServer names (GET /iam), and keeps the token fresh.
 * The stored token carries its expiry time ("expires_at", epoch milliseconds) and what a refresh needs
 * ("token_endpoint", "client_id" and, for client credentials, "client_secret").
 */
public class OidcAuthenticator {
	private static final String THE_USER_LOGGED_IN = "The user is logged in";

	final ApiClient apiClient;
	/**
	 * Null when made through the one-argument factory; doAuth reads it, while getIam and
	 * refreshOidcIfNeeded do not.
	 */
	private final OidcLoginInputs loginInputs;

	private OidcAuthenticator(ApiClient apiClient, OidcLoginInputs loginInputs) {
		this.apiClient = apiClient;
		this.loginInputs = loginInputs;
	}

	public static class Factory {
		public static OidcAuthenticator make(ApiClient apiClient) {
			return new OidcAuthenticator(apiClient, null);
		}

		public static OidcAuthenticator make(ApiClient apiClient, OidcLoginInputs loginInputs) {
			return new OidcAuthenticator(apiClient, loginInputs);
		}
	}

	/**
	 * Asks VirtServer without auth names; on an ApiException the error goes to ApiExceptionHandler
	 * and null is returned if that handler returns.
	 */
	public Map<String, Object> getIam() {
		try {
			return apiClient.<Map<String, Object>>execute(apiClient.buildCall("/iam", "GET", null, null, new HashMap<>(), null, new String[]{}, null), Map.class).getData();
		} catch (ApiException e) {
			new ApiExceptionHandler().handleApiException(e);
			return null;
		}
	}

	public void doAuth() {
		try {
			// Trailing slashes are stripped so the discovery path joins with one slash: a/b//
			// becomes a/b before /.well-known/openid-configuration is appended.
			String providerUrl = loginInputs.providerUrl.replaceFirst("/+$", "");
			Map<String, Object> configuration = send(new Request.Builder().url(providerUrl + "/.well-known/openid-configuration").build());
			String tokenEndpoint = (String) configuration.get("token_endpoint");

			Map<String, String> form = new LinkedHashMap<>();
			form.put("client_id", loginInputs.clientId);
			// A secret selects the client credentials grant; without one the interactive
			// authorization code grant is used, and authorize completes the form.
			if (loginInputs.clientSecret != null) {
				form.put("grant_type", "client_credentials");
				form.put("client_secret", loginInputs.clientSecret);
			} else {
				form.put("grant_type", "authorization_code");
				authorize((String) configuration.get("authorization_endpoint"), form);
			}
			// requestToken adds the endpoint and client fields to the answer, and storeToken turns
			// expires_in into expires_at before it is written.
			storeToken(requestToken(tokenEndpoint, form));
			CommonUtils.printInfo(THE_USER_LOGGED_IN);
		} catch (ApiException e) {
			// For an HTTP error the provider's response body is shown when there is one, since it
			// usually holds the reason, else the exception message.
			CommonTools.exitWithErrorMessage("OIDC login failed: " + (e.getResponseBody() != null ? e.getResponseBody() : e.getMessage()));
		} catch (IOException | InterruptedException | ExecutionException | NoSuchAlgorithmException e) {
			CommonTools.exitWithErrorMessage("OIDC login failed: " + e.getMessage());
		}
	}

	// authorization code with PKCE: the provider redirects the browser to a listener on a free loopback port
	private void authorize(String authorizationEndpoint, Map<String, String> form) throws IOException, InterruptedException, ExecutionException, NoSuchAlgorithmException {
		// Both verifier and state are 43 characters, from 32 random bytes; the challenge is the
		// unpadded base64url SHA-256 of the verifier, matching the S256 method sent below.
		String verifier = randomString();
		String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
		String state = randomString();

		CompletableFuture<HttpUrl> redirect = new CompletableFuture<>();
		// Port 0 lets the system pick a free port, and binding to loopback keeps the listener off
		// other interfaces; the real port is read back for the redirect URI.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String redirectUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/callback";
		// Each callback gets a fixed 200 page; only the first one completes the future, since
		// later complete calls are ignored.
		server.createContext("/callback", exchange -> {
			byte[] answer = "Login finished, this window can be closed.".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(answer);
			}
			// getRequestURI holds only the path and query, such as /callback?code=c&state=s, so a
			// host is prefixed to let HttpUrl parse the query.
			redirect.complete(HttpUrl.parse("http://127.0.0.1" + exchange.getRequestURI()));
		});
		// Started before the URL is printed, so a fast redirect finds the listener ready.
		server.start();
		try {
			String url = HttpUrl.parse(authorizationEndpoint).newBuilder()
					.addQueryParameter("response_type", "code")
					.addQueryParameter("client_id", loginInputs.clientId)
					.addQueryParameter("redirect_uri", redirectUri)
					.addQueryParameter("scope", "openid offline_access")
					.addQueryParameter("state", state)
					.addQueryParameter("code_challenge", challenge)
					.addQueryParameter("code_challenge_method", "S256")
					.build().toString();
			CommonUtils.printInfo("Open this URL in a browser to log in: " + url);
			// The URL is always printed; a browser is opened only where the desktop supports
			// browsing, so headless runs rely on the printed link.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(URI.create(url));
			}
			// Blocks with no timeout until the browser hits the callback.
			HttpUrl callback = redirect.get();
			// A state that differs from the one sent, or a missing code, fails the login; the raw
			// query is included because providers put their error parameters there.
			if (!state.equals(callback.queryParameter("state")) || callback.queryParameter("code") == null) {
				throw new IOException("the provider did not return an authorization code: " + callback.query());
			}
			// The token endpoint checks the same redirect URI and the verifier that matches the
			// earlier challenge, so all three go into the form.
			form.put("code", callback.queryParameter("code"));
			form.put("redirect_uri", redirectUri);
			form.put("code_verifier", verifier);
		} finally {
			// Runs on success and failure alike, freeing the port with no delay.
			server.stop(0);
		}
	}

	public void refreshOidcIfNeeded() {
		String storedToken = TokenTools.readOidcToken();
		if (storedToken == null) {
			return;
		}
		// Gson reads JSON numbers as Double, which is why expires_at is tested as a Number and not
		// as a Long.
		Map<String, Object> token = new Gson().fromJson(storedToken, Map.class);
		Object expiresAt = token.get("expires_at");
		// A token still within its expiry is left alone; a missing or non-numeric expires_at
		// forces a refresh.
		if (expiresAt instanceof Number && ((Number) expiresAt).longValue() > System.currentTimeMillis()) {
			return;
		}
		Map<String, String> form = new LinkedHashMap<>();
		form.put("grant_type", "refresh_token");
		form.put("refresh_token", (String) token.get("refresh_token"));
		form.put("client_id", (String) token.get("client_id"));
		// Null for an authorization code login; requestToken drops null values, so no
		// client_secret field is sent then.
		form.put("client_secret", (String) token.get("client_secret"));
		String tokenEndpoint = (String) token.get("token_endpoint");
		try {
			Map<String, Object> answer = requestToken(tokenEndpoint, form);
			// a provider may keep the refresh token it gave before
			answer.putIfAbsent("refresh_token", token.get("refresh_token"));
			storeToken(answer);
		} catch (ApiException | RuntimeException e) {
			TokenTools.deleteOidcTokens();
		}
	}

	/**
	 * Null form values are skipped, the form is posted, and the answer is extended with the
	 * endpoint, client id and secret so a later refresh can rebuild its form from the stored token
	 * alone.
	 */
	private Map<String, Object> requestToken(String tokenEndpoint, Map<String, String> form) throws ApiException {
		FormEncodingBuilder body = new FormEncodingBuilder();
		form.forEach((name, value) -> {
			if (value != null) {
				body.add(name, value);
			}
		});
		Map<String, Object> answer = send(new Request.Builder().url(tokenEndpoint).post(body.build()).build());
		answer.put("token_endpoint", tokenEndpoint);
		answer.put("client_id", form.get("client_id"));
		answer.put("client_secret", form.get("client_secret"));
		return answer;
	}

	private void storeToken(Map<String, Object> answer) {
		// expires_in is in seconds: 300 gives now plus 300000 ms; when it is absent the token
		// counts as expired at once, and the next refreshOidcIfNeeded renews it.
		long expiresIn = answer.get("expires_in") instanceof Number ? ((Number) answer.get("expires_in")).longValue() : 0;
		answer.put("expires_at", System.currentTimeMillis() + expiresIn * 1000);
		// Null values are filtered first because Collectors.toMap throws on a null value, as with
		// client_secret after a browser login.
		TokenTools.writeOIDCToken(answer.entrySet().stream().filter(e -> e.getValue() != null)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
	}

	/**
	 * Uses the OkHttp client directly, so neither the base path nor the default headers are
	 * applied, yet execute still rejects non-2xx answers and parses the JSON body into a Map.
	 */
	private Map<String, Object> send(Request request) throws ApiException {
		return apiClient.<Map<String, Object>>execute(apiClient.getHttpClient().newCall(request), Map.class).getData();
	}

	private static String randomString() {
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
