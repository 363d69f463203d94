/*
 * Tests how stored tokens are read and written, and when an expired OIDC token is refreshed, using
 * files under a temporary home. user.home is redirected to that directory before each test and
 * restored afterwards, so TokenTools reads and writes only there. The stored OIDC file names the
 * mock server as its token endpoint, so a refresh becomes a request the test can inspect and
 * answer.
 */
package com.welvitro.virtservercli.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.Gson;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.welvitro.virtservercli.CliRunner;
import com.welvitro.virtservercli.client.ApiClient;
import com.welvitro.virtservercli.client.api.tools.TokenTools;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OidcAuthenticatorTest {

    @TempDir
    Path home;

    private final MockWebServer server = new MockWebServer();
    /**
     * Holds the real user.home so stop() can restore it; without that, later tests in the same JVM
     * would keep using the deleted temp dir.
     */
    private String userHome;

    @BeforeEach
    void start() throws Exception {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        System.setProperty("user.home", userHome);
        server.shutdown();
    }

    /**
     * Writes oidc.json with the given access token and expiry, a fixed refresh token "rt1", client
     * id "cli", and the mock server's token URL as the endpoint.
     */
    private void storeOidcToken(String accessToken, long expiresAt) throws Exception {
        CliRunner.writeKeyFile(home, "oidc.json", "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"rt1\",\"expires_at\":"
                + expiresAt + ",\"client_id\":\"cli\",\"token_endpoint\":\"" + server.url("/oidc/token") + "\"}");
    }

    @Test
    void readTokenGivesTheTicketOrTheOidcBearerToken() throws Exception {
        // With nothing stored, readToken gives null.
        assertNull(TokenTools.readToken());
        // An expiry of 0 is long past, yet readToken still returns the token with a "Bearer "
        // prefix; only refreshOidcIfNeeded acts on expiry.
        storeOidcToken("at1", 0);
        assertEquals("Bearer at1", TokenTools.readToken());
        // Writing a ticket replaces the OIDC token: the raw ticket comes back without a prefix,
        // and hasOidcToken turns false.
        TokenTools.writeToken("ticket-1");
        assertEquals("ticket-1", TokenTools.readToken());
        assertFalse(TokenTools.hasOidcToken());
    }

    @Test
    void anExpiredTokenIsRefreshedAndDroppedWhenTheRefreshIsRefused() throws Exception {
        OidcAuthenticator authenticator = OidcAuthenticator.Factory.make(new ApiClient());
        // Expiry is 60 s ahead, so no refresh request is sent.
        storeOidcToken("fresh", System.currentTimeMillis() + 60_000);
        authenticator.refreshOidcIfNeeded();
        assertEquals(0, server.getRequestCount());

        // Expiry 1000 is in the distant past, so the refresh posts a form-encoded refresh_token
        // grant built from the stored fields.
        storeOidcToken("old", 1000);
        server.enqueue(new MockResponse().setBody("{\"access_token\":\"new\",\"expires_in\":300}"));
        authenticator.refreshOidcIfNeeded();
        assertEquals("grant_type=refresh_token&refresh_token=rt1&client_id=cli", server.takeRequest().getBody().readUtf8());
        assertEquals("Bearer new", TokenTools.readToken());
        // The refresh reply had no refresh_token, so the stored one is kept.
        assertEquals("rt1", new Gson().fromJson(TokenTools.readOidcToken(), Map.class).get("refresh_token"));

        storeOidcToken("old", 1000);
        // A refused refresh deletes the stored token entirely rather than leaving the expired one
        // in place.
        server.enqueue(new MockResponse().setResponseCode(400).setBody("{\"error\":\"invalid_grant\"}"));
        authenticator.refreshOidcIfNeeded();
        assertFalse(TokenTools.hasOidcToken());
        assertNull(TokenTools.readToken());
    }
}
