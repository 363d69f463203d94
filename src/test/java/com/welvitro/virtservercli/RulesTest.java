/*
 * Runs the command-line tool end to end through CliRunner and checks that each rejected invocation
 * exits with code 1 and prints the expected message on standard error. Every run uses a temporary
 * home that holds a token file and points at a mock HTTP server. The option tests assert that the
 * server got no requests, so those checks run before any network call. The server-error and
 * licence tests queue one canned reply per run and check how it is reported.
 */
package com.welvitro.virtservercli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The checks and error paths that end the CLI, run as its users run it. */
class RulesTest {

    @TempDir
    Path home;

    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own server and port.
     */
    private final MockWebServer server = new MockWebServer();

    @BeforeEach
    void start() throws Exception {
        server.start();
        // Gives every run a stored token file under the temporary home before any command is
        // issued.
        CliRunner.writeKeyFile(home, "token.txt", "ticket-1");
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    private void refused(String error, String... args) throws Exception {
        // Two extra slots for the server flag and its value.
        String[] withServer = new String[args.length + 2];
        System.arraycopy(args, 0, withServer, 0, args.length);
        withServer[args.length] = "-s";
        withServer[args.length + 1] = "http://127.0.0.1:" + server.getPort();
        CliRunner.Result result = CliRunner.run(home, withServer);
        assertEquals(1, result.code(), result.err());
        assertTrue(result.err().contains(error), result.err());
    }

    @Test
    void commandLineOptionsAreVerified() throws Exception {
        refused("Timeout must be an integer", "-t", "soon", "-list");
        refused("Replace and clone cannot be combined", "-d", "p.xml", "-n", "v", "-r", "-c");
        refused("-proxymode is required.", "-setproxy");
        refused("Please use proxy mode values from available options: [manual, automatic]", "-setproxy", "-proxymode", "pac");
        refused("-proxytype, -proxyhost and -proxyport is required for manual mode.", "-setproxy", "-proxymode", "manual", "-proxyhost", "h");
        refused("Please use proxy type values from available options: [http, https, socks]", "-updateproxy", "-proxytype", "ftp");
        refused("File-based licensing is deprecated. The `email ` option is no longer accepted.", "-email", "x");
        refused("Proxy port must be a numeric value.", "-updateproxy", "-proxymode", "manual", "-proxytype", "http", "-proxyhost", "h", "-proxyport", "x1");
        // A request count of zero proves that every one of these argument checks rejects the run
        // before the server is contacted.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    void serverErrorsAreReported() throws Exception {
        // Each queued response answers exactly the next request, so every "-start" run here is
        // paired with its own status code.
        server.enqueue(new MockResponse().setResponseCode(401));
        refused("Incorrect username/password combination.", "-start", "d1");
        server.enqueue(new MockResponse().setResponseCode(403));
        refused("The user does not have permission to perform this operation.", "-start", "d1");
        // A 404 with a JSON body is reported by its "message" field, while the 500 below reports
        // its plain-text body as is.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"message\":\"Deployment d1 not found\"}"));
        refused("Deployment d1 not found", "-start", "d1");
        server.enqueue(new MockResponse().setResponseCode(500).setBody("plain failure"));
        refused("plain failure", "-start", "d1");
    }

    @Test
    void slmActivationNeedsAKeyOrAServerWithBothClientValues() throws Exception {
        String needed = "When activating an SLM license at least one of";
        // The two cases are no credentials at all, and a licence server with a client id but no
        // secret. Each run is first answered with a basic connection type, so a reply is queued
        // inside the loop.
        for (String[] args : new String[][]{{"-activatelicense"}, {"-activatelicense", "-licenseserver", "https://slm", "-clientid", "id"}}) {
            server.enqueue(new MockResponse().setBody("{\"connectionType\":\"basic\"}"));
            refused(needed, args);
        }
        server.enqueue(new MockResponse().setBody("{\"connectionType\":\"basic\"}"));
        // An access key given together with client id and secret is also refused.
        refused("Please provide either [--licenseaccesskey] OR [--clientId <?> --clientSecret <?>]",
                "-activatelicense", "-licenseaccesskey", "k", "-clientid", "id", "-clientsecret", "s");
        server.enqueue(new MockResponse().setBody("{\"connectionType\":\"basic\"}"));
        refused("The `licenseissuer JPROD` option is no longer accepted", "-activatelicense", "-licenseissuer", "JPROD");
        // Four runs produced four requests in total, so these licence checks fail only after the
        // CLI has talked to the server.
        assertEquals(4, server.getRequestCount());
    }

    @Test
    void editUserAcceptsOnlyTheAdminAndUserRoles() throws Exception {
        // The role "owner" is outside the admin and user roles. A bare "-eu" lacks the other
        // flags, and neither run reaches the server.
        refused("The user role argument value is invalid. Please, use correct value.", "-eu", "bob", "-er", "owner");
        refused("Not all the flags needed to edit the user are present.", "-eu", "bob");
        assertEquals(0, server.getRequestCount());
    }
}
