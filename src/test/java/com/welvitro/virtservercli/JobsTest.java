package com.welvitro.virtservercli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.QueueDispatcher;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the CLI as its users run it, against a mock VirtServer. */
class JobsTest {

    /**
     * The ticket written to token.txt before each test; take(method, path) expects it as the
     * Authorization header of each request.
     */
    private static final String TICKET = "ticket-1";
    /**
     * Path prefix of the deployment, tag and audit calls; user and login calls go to /api/v3 and
     * license calls to /api.
     */
    private static final String V2 = "/api/v1.2";
    /**
     * Answer to the identity query that makes the CLI use username and password login rather than
     * OIDC.
     */
    private static final String BASIC = "{\"connectionType\":\"basic\"}";
    /**
     * Held in a static field because java.util.logging keeps loggers only weakly, and a collected
     * logger would lose the level set on it.
     */
    private static final Logger MOCK_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    /**
     * A fresh folder per test, used as the child's user.home and for its stdout.txt and
     * stderr.txt.
     */
    @TempDir
    Path home;

    private final MockWebServer server = new MockWebServer();
    /**
     * Requests consumed through next; compared with the server's count after each test.
     */
    private int taken;

    @BeforeAll
    static void quietMockServer() {
        MOCK_SERVER_LOG.setLevel(Level.WARNING);
    }

    @BeforeEach
    void startServer() throws IOException {
        QueueDispatcher dispatcher = new QueueDispatcher();
        // With fail fast, a request that arrives when the queue is empty gets a failing answer at
        // once instead of waiting for one to be queued, so an unexpected call cannot hang the CLI.
        dispatcher.setFailFast(true);
        server.setDispatcher(dispatcher);
        // Port 0 lets the system pick a free port; run reads it back through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Every test starts logged in with the legacy ticket; the login tests assert what replaces
        // it.
        CliRunner.writeKeyFile(home, "token.txt", TICKET);
    }

    @AfterEach
    void stopServer() throws IOException {
        try {
            // The counts differ only when the CLI sent requests that no take consumed; the finally
            // block shuts the server down even when this assertion fails.
            assertEquals(taken, server.getRequestCount(), "requests the test did not expect");
        } finally {
            server.shutdown();
        }
    }

    @Test
    void help() throws Exception {
        CliRunner.Result result = CliRunner.run(home, "-h");
        expect(result, 0, "usage: virtservercli", " -d,--deploy <project>", " -login,--login ", " -s,--server <host:port>");
        List<String> lines = result.out().lines().toList();
        // Finds the audit option line; orElseThrow fails the test when help does not list it.
        int audit = IntStream.range(0, lines.size()).filter(i -> lines.get(i).startsWith(" -audit,--audit ")).findFirst().orElseThrow();
        // NewLineAfterDescHelpFormatter appends a line break after each wrapped description, which
        // leaves an empty line below every option.
        assertEquals("", lines.get(audit + 1));
    }

    @Test
    void version() throws Exception {
        // The expected version is read from the pom.xml in the working directory, so the test
        // needs to run from the project root.
        Matcher pom = Pattern.compile("<artifactId>virtservercli</artifactId>\\s*<version>([^<]+)</version>")
                .matcher(Files.readString(Path.of("pom.xml")));
        assertTrue(pom.find());
        CliRunner.Result result = CliRunner.run(home, "-v");
        expect(result, 0);
        assertEquals("CLI version: " + pom.group(1), result.out().trim());
    }

    @Test
    void legacyLogin() throws Exception {
        // The identity answer comes first, because the CLI queries it before choosing how to log
        // in.
        enqueue(200, BASIC);
        enqueue(200, "{\"loginTicket\":\"ticket-2\"}");
        expect(run("-login", "-u", "admin", "-pw", "secret"), 0, "The user is logged in");
        take(null, "GET", "/api/v3/iam");
        // Login sends no Authorization header, and its body carries the credentials as JSON.
        assertJson("{\"username\":\"admin\",\"password\":\"secret\"}", take(null, "POST", "/api/v3/users/login"));
        assertEquals("ticket-2", keyFile("token.txt"));

        enqueue(200, BASIC);
        // With no password the CLI still queries the identity endpoint first, then exits with 1
        // and prints the message to stderr.
        expect(run("-login", "-u", "admin"), 1, VirtServerCliMessages.NOT_ALL_LOGIN_PARAMETERS_MESSAGE);
        take(null, "GET", "/api/v3/iam");
    }

    @Test
    void oidcLoginWithClientCredentials() throws Exception {
        // The OIDC provider is the same mock server under /oidc, so the discovery and token
        // requests are recorded and checked too.
        String provider = "http://127.0.0.1:" + server.getPort() + "/oidc";
        enqueue(200, "{\"connectionType\":\"oidc\",\"providerUrl\":\"" + provider + "\",\"clientId\":\"cli\"}");
        enqueue(200, "{\"issuer\":\"" + provider + "\",\"token_endpoint\":\"" + provider + "/token\"}");
        // Three answers in order: identity with provider and client id, the discovery document,
        // then tokens valid for 300 seconds.
        enqueue(200, "{\"access_token\":\"at\",\"expires_in\":300,\"refresh_token\":\"rt\"}");
        long before = System.currentTimeMillis();
        expect(run("-login", "-clientid", "X", "-clientsecret", "Y"), 0, "The user is logged in");
        take(null, "GET", "/api/v3/iam");
        take(null, "GET", "/oidc/.well-known/openid-configuration");
        RecordedRequest token = take(null, "POST", "/oidc/token");
        assertTrue(token.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // Form fields are compared as a set, so their order in the body does not matter.
        assertEquals(Set.of("grant_type=client_credentials", "client_id=X", "client_secret=Y"),
                Set.of(token.getBody().readUtf8().split("&")));
        JsonObject stored = JsonParser.parseString(keyFile("oidc.json")).getAsJsonObject();
        assertEquals("at", stored.get("access_token").getAsString());
        assertEquals("rt", stored.get("refresh_token").getAsString());
        assertEquals(provider + "/token", stored.get("token_endpoint").getAsString());
        // expires_at is stored in milliseconds: a token with expires_in 300 received after time t
        // must expire at t plus 300000 or later.
        assertTrue(stored.get("expires_at").getAsLong() >= before + 300_000);
        // An OIDC login removes the legacy ticket file written in startServer.
        assertFalse(Files.exists(keys().resolve("token.txt")));
    }

    @Test
    void oidcLoginOfAPersonWithPkce() throws Exception {
        String provider = "http://127.0.0.1:" + server.getPort() + "/oidc";
        enqueue(200, "{\"connectionType\":\"oidc\",\"providerUrl\":\"" + provider + "\",\"clientId\":\"cli\"}");
        enqueue(200, "{\"issuer\":\"" + provider + "\",\"authorization_endpoint\":\"" + provider + "/authorize\","
                + "\"token_endpoint\":\"" + provider + "/token\"}");
        enqueue(200, "{\"access_token\":\"at\",\"expires_in\":300}");
        // The CLI waits for the browser callback, so it runs on another thread while this one
        // plays the browser.
        FutureTask<CliRunner.Result> login = new FutureTask<>(() -> run("-login"));
        new Thread(login).start();
        Pattern printed = Pattern.compile("Open this URL in a browser to log in: (\\S+)");
        Matcher url = printed.matcher("");
        // Polls the child's stdout every 100 ms, up to 300 times or about 30 seconds, for the
        // printed authorization URL.
        for (int i = 0; i < 300 && !url.find(); i++) {
            Thread.sleep(100);
            Path out = home.resolve("stdout.txt");
            url = printed.matcher(Files.exists(out) ? Files.readString(out) : "");
        }
        assertTrue(url.group(1).startsWith(provider + "/authorize?"), url.group(1));
        HttpUrl authorize = HttpUrl.parse(url.group(1));
        String redirectUri = authorize.queryParameter("redirect_uri");
        // Builds the callback the provider would redirect to, carrying a code and the state from
        // the authorization URL; opening it reaches the CLI's local listener.
        HttpUrl callback = HttpUrl.parse(redirectUri).newBuilder().addQueryParameter("code", "c-1")
                .addQueryParameter("state", authorize.queryParameter("state")).build();
        try (InputStream answer = callback.url().openStream()) {
            // Reading the whole answer lets the callback request complete before the test waits
            // for the CLI to end.
            answer.readAllBytes();
        }
        expect(login.get(60, TimeUnit.SECONDS), 0, "The user is logged in");
        take(null, "GET", "/api/v3/iam");
        take(null, "GET", "/oidc/.well-known/openid-configuration");
        // Splits each form field on its first '=' only and URL-decodes the value, so the redirect
        // URI can be compared as it was sent.
        Map<String, String> form = Arrays.stream(take(null, "POST", "/oidc/token").getBody().readUtf8().split("&"))
                .map(pair -> pair.split("=", 2))
                .collect(Collectors.toMap(pair -> pair[0], pair -> URLDecoder.decode(pair[1], StandardCharsets.UTF_8)));
        assertEquals("authorization_code", form.get("grant_type"));
        assertEquals("cli", form.get("client_id"));
        assertEquals("c-1", form.get("code"));
        assertEquals(redirectUri, form.get("redirect_uri"));
        assertEquals("S256", authorize.queryParameter("code_challenge_method"));
        // PKCE S256 rule: the challenge sent to the authorize endpoint must equal the unpadded
        // base64url SHA-256 of the verifier later sent to the token endpoint.
        assertEquals(authorize.queryParameter("code_challenge"), Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(form.get("code_verifier").getBytes(StandardCharsets.US_ASCII))));
        assertEquals("at", JsonParser.parseString(keyFile("oidc.json")).getAsJsonObject().get("access_token").getAsString());
    }

    @Test
    void logout() throws Exception {
        enqueue(200, "");
        expect(run("-logout"), 0, "The user is logged out");
        take("POST", "/api/v3/users/logout");
        // Logout empties token.txt rather than deleting it.
        assertEquals("", keyFile("token.txt"));
    }

    @Test
    void deploy() throws Exception {
        // A project file holding one virt with id v-1 and name Orders.
        Path project = project("v-1", "Orders");
        enqueue(200, list());
        enqueue(200, virt("dep-1", "Orders", false));
        // Four empty answers for the stop, the two metadata updates and the start that follow the
        // upload.
        enqueue(200, "", "", "", "");
        expect(run("-d", project.toString(), "-n", "Orders", "-p", "9001", "-a", "true"), 0,
                "Virt Orders successfully deployed on server with deployment id dep-1 and port 9001");
        take("GET", V2 + "/deployments");
        // The virt id from the project file goes in the query string, and the deployment list is
        // fetched before the upload.
        RecordedRequest upload = take("POST", V2 + "/deployments?virtID=v-1");
        assertEquals("application/ready-api-project-zip", upload.getHeader("Content-Type"));
        // The upload is a zip whose first entry holds the project file's text unchanged.
        try (ZipInputStream zip = new ZipInputStream(upload.getBody().inputStream())) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("ready-api-project.xml", entry.getName());
            assertEquals(Files.readString(project), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The deployed virt is stopped, its port and auto start are changed with one PUT each, and
        // then it is started again.
        take("POST", V2 + "/deployments/dep-1/stop");
        assertJson("{\"port\":9001}", take("PUT", V2 + "/deployments/dep-1/metadata"));
        assertJson("{\"autoStart\":true}", take("PUT", V2 + "/deployments/dep-1/metadata"));
        take("POST", V2 + "/deployments/dep-1/start");
    }

    @Test
    void deployAll() throws Exception {
        Path project = project("v-1", "Orders", "v-2", "Users");
        enqueue(200, list());
        enqueue(200, virt("dep-1", "Orders", false));
        enqueue(200, list());
        enqueue(200, virt("dep-2", "Users", false));
        // The deployment ids are checked only by prefix because which virt receives which queued
        // answer depends on the upload order.
        expect(run("-deployall", project.toString()), 0, "Virt Orders successfully deployed on server with deployment id dep-",
                "Virt Users successfully deployed on server with deployment id dep-");
        Set<String> uploads = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            take("GET", V2 + "/deployments");
            // next is used because the upload path of each round is not known in advance; the set
            // then shows that both virts were sent.
            RecordedRequest upload = next(TICKET);
            assertEquals("POST", upload.getMethod());
            uploads.add(upload.getPath());
        }
        assertEquals(Set.of(V2 + "/deployments?virtID=v-1", V2 + "/deployments?virtID=v-2"), uploads);
    }

    @Test
    void start() throws Exception {
        enqueue(200, "");
        expect(run("--start", "dep-1"), 0, "Virt successfully started");
        take("POST", V2 + "/deployments/dep-1/start");
    }

    @Test
    void stop() throws Exception {
        enqueue(200, "");
        expect(run("-stop", "dep-1"), 0, "Virt successfully stopped");
        take("POST", V2 + "/deployments/dep-1/stop");
    }

    @Test
    void stopAll() throws Exception {
        // Only the running deployment dep-1 is stopped; dep-2, already stopped, gets no request.
        enqueue(200, list(virt("dep-1", "Orders", true), virt("dep-2", "Users", false)));
        enqueue(200, "");
        expect(run("-stopall"), 0, "Virts successfully stopped");
        take("GET", V2 + "/deployments");
        take("POST", V2 + "/deployments/dep-1/stop");
    }

    @Test
    void delete() throws Exception {
        enqueue(200, "");
        expect(run("-delete", "dep-1"), 0, "Virt successfully deleted");
        take("DELETE", V2 + "/deployments/dep-1");
    }

    @Test
    void deleteAll() throws Exception {
        enqueue(200, list(virt("dep-1", "Orders", true), virt("dep-2", "Users", false)));
        enqueue(200, "", "");
        expect(run("-deleteall"), 0, "Virts successfully deleted");
        take("GET", V2 + "/deployments");
        // Every listed deployment is deleted, running or not, in list order.
        take("DELETE", V2 + "/deployments/dep-1");
        take("DELETE", V2 + "/deployments/dep-2");
    }

    @Test
    void update() throws Exception {
        enqueue(200, "", "");
        expect(run("-update", "dep-1", "-p", "9002", "-a", "false"), 0, "Virt successfully updated");
        // Port and auto start go as separate PUTs, port first.
        assertJson("{\"port\":9002}", take("PUT", V2 + "/deployments/dep-1/metadata"));
        assertJson("{\"autoStart\":false}", take("PUT", V2 + "/deployments/dep-1/metadata"));
    }

    @Test
    void listTable() throws Exception {
        enqueue(200, list(virt("dep-1", "Orders", true, "t1", "t2")));
        CliRunner.Result result = run("-list");
        expect(result, 0);
        take("GET", V2 + "/deployments");
        String rule = "+---------------+-----------+---------+--------+---------+------------+-----------+";
        // Path, port and auto start come from the virtItemProperties built by virt, and the tags
        // appear in brackets in list order.
        assertEquals(List.of(rule,
                "| Deployment ID | Virt name | Path    | Port   | Running | Auto start | Tags      |", rule,
                "| dep-1         | Orders    | /orders | 9001   | true    | false      | [t1,t2]   |", rule),
                result.out().lines().toList());
    }

    @Test
    void createTag() throws Exception {
        enqueue(200, "");
        expect(run("-ct", "t1"), 0, "Tag [t1] created successfully");
        assertJson("{\"name\":\"t1\"}", take("POST", V2 + "/tags"));
    }

    @Test
    void updateTag() throws Exception {
        enqueue(200, "");
        expect(run("-ut", "blue team", "t2"), 0, "Tag [blue team] update to [t2] successfully");
        // The tag name in the path is escaped: URLEncoder turns "blue team" into "blue+team" and
        // escapeString replaces the plus, giving blue%20team.
        assertJson("{\"name\":\"t2\"}", take("PUT", V2 + "/tags/blue%20team"));
    }

    @Test
    void deleteTag() throws Exception {
        enqueue(200, "");
        expect(run("-dt", "t1"), 0, "Tag [t1] deleted successfully");
        take("DELETE", V2 + "/tags/t1");
    }

    @Test
    void assignTag() throws Exception {
        enqueue(200, "");
        expect(run("-at", "dep-1", "t1"), 0, "Virt successfully updated");
        assertJson("{\"name\":\"t1\"}", take("POST", V2 + "/deployments/dep-1/tags"));
    }

    @Test
    void unassignTag() throws Exception {
        enqueue(200, "");
        expect(run("-uat", "dep-1", "t1"), 0, "Virt successfully updated");
        take("DELETE", V2 + "/deployments/dep-1/tags/t1");
    }

    @Test
    void startWithTag() throws Exception {
        // dep-1 carries t1 and is stopped, dep-2 carries t1 and runs, dep-3 has no tag; only dep-1
        // gets a start request, so the printed count is 1.
        enqueue(200, list(virt("dep-1", "Orders", false, "t1"), virt("dep-2", "Users", true, "t1"), virt("dep-3", "Pets", false)));
        enqueue(200, "");
        expect(run("-startwt", "t1"), 0, "Virt Orders with deployment id dep-1 successfully started",
                "Virt Users with deployment id dep-2 was already running", "1 virts successfully started");
        take("GET", V2 + "/deployments");
        take("POST", V2 + "/deployments/dep-1/start");
    }

    @Test
    void stopWithTag() throws Exception {
        // Mirror of startWithTag: only the running tagged dep-2 is stopped, the stopped dep-1 is
        // reported, and the untagged dep-3 is skipped.
        enqueue(200, list(virt("dep-1", "Orders", false, "t1"), virt("dep-2", "Users", true, "t1"), virt("dep-3", "Pets", true)));
        enqueue(200, "");
        expect(run("-stopwt", "t1"), 0, "Virt Users with deployment id dep-2 successfully stopped",
                "Virt Orders with deployment id dep-1 was already stopped", "1 virts successfully stopped");
        take("GET", V2 + "/deployments");
        take("POST", V2 + "/deployments/dep-2/stop");
    }

    @Test
    void audit() throws Exception {
        enqueue(200, "[{\"name\":\"Orders\",\"action\":\"start\",\"date\":\"2024-05-01\",\"user\":\"admin\","
                + "\"clientHost\":\"cli-host\",\"result\":\"ok\"}]");
        // The audit entries are printed as indented JSON, so fields appear with a space after the
        // colon.
        expect(run("-audit"), 0, "\"action\": \"start\"", "\"clientHost\": \"cli-host\"");
        take("GET", V2 + "/info/audit-log");
    }

    @Test
    void setUpdateListRemoveProxy() throws Exception {
        // Proxy commands only touch vs-proxy.json in the keys folder and send no request, so the
        // CLI runs without a server address.
        expect(CliRunner.run(home, "-setproxy", "-proxymode", "manual", "-proxytype", "http", "-proxyhost", "proxy.local",
                "-proxyport", "3128", "-proxyexcludehosts", "a.local,b.local"), 0, "Proxy configuration saved successfully.");
        // The comma-separated exclude list is stored as a JSON array and the port as a number.
        assertJson("{\"proxyMode\":\"manual\",\"proxyType\":\"http\",\"host\":\"proxy.local\",\"port\":3128,"
                + "\"excludeHosts\":[\"a.local\",\"b.local\"]}", keyFile("vs-proxy.json"));
        expect(CliRunner.run(home, "-updateproxy", "-proxyport", "8080"), 0, "Proxy configuration updated successfully.");
        // The stored host is still listed after the update, so an update changes only the values
        // given.
        expect(CliRunner.run(home, "-listproxy"), 0, "\"host\": \"proxy.local\"", "\"port\": 8080");
        expect(CliRunner.run(home, "-removeproxy"), 0, "Proxy configuration removed successfully.");
        assertFalse(Files.exists(keys().resolve("vs-proxy.json")));
    }

    @Test
    void addUser() throws Exception {
        // User commands query the identity endpoint before the user call itself, so two answers
        // are queued.
        enqueue(200, BASIC);
        enqueue(200, "");
        expect(run("-nu", "bob", "-npw", "pw1"), 0);
        take("GET", "/api/v3/iam");
        assertJson("{\"userName\":\"bob\",\"password\":\"pw1\"}", take("POST", "/api/v3/users/add"));
    }

    @Test
    void editUser() throws Exception {
        enqueue(200, BASIC);
        enqueue(200, "");
        expect(run("-eu", "bob", "-epw", "pw2", "-er", "admin"), 0);
        take("GET", "/api/v3/iam");
        // The user name goes in the path, and the body carries only the fields to change.
        assertJson("{\"password\":\"pw2\",\"role\":\"admin\"}", take("PUT", "/api/v3/users/bob"));
    }

    @Test
    void deleteUser() throws Exception {
        enqueue(200, BASIC);
        enqueue(200, "");
        expect(run("-du", "bob"), 0);
        take("GET", "/api/v3/iam");
        take("DELETE", "/api/v3/users/bob");
    }

    @Test
    void enumerateUsers() throws Exception {
        // Listing users makes no identity query, only the single GET.
        enqueue(200, "[{\"name\":\"admin\",\"role\":\"admin\"},{\"name\":\"bob\",\"role\":\"user\"}]");
        expect(run("-enumerateusers"), 0, "\"name\": \"admin\"", "\"role\": \"user\"");
        take("GET", "/api/v3/users");
    }

    @Test
    void getServerName() throws Exception {
        enqueue(200, "{\"serverName\":\"VS-1\"}");
        CliRunner.Result result = run("-getservername");
        expect(result, 0);
        // Only the server name itself is printed.
        assertEquals("VS-1", result.out().trim());
        take("GET", "/api/v3/info/servername");
    }

    @Test
    void setServerName() throws Exception {
        enqueue(200, "");
        expect(run("-setservername", "VS-2"), 0, "Server name successfully set to VS-2");
        assertJson("{\"serverName\":\"VS-2\"}", take("PUT", "/api/v3/info/servername"));
    }

    @Test
    void activateLicenseRefused() throws Exception {
        enqueue(200, BASIC);
        // A 400 answer makes the CLI exit with 1 and print the server's message to stderr.
        enqueue(400, "{\"message\":\"No license server can be reached\"}");
        expect(run("-activatelicense", "-licenseaccesskey", "KEY"), 1, "No license server can be reached");
        // License calls use /api without a version, for both the identity query and the license
        // call itself.
        take("GET", "/api/iam");
        assertJson("{\"issuer\":\"SLM\",\"accessKey\":\"KEY\"}", take("POST", "/api/license"));
    }

    @Test
    void deactivateLicense() throws Exception {
        enqueue(200, BASIC);
        enqueue(200, "");
        expect(run("-deactivatelicense"), 0, "License uninstalled successfully");
        take("GET", "/api/iam");
        take("DELETE", "/api/license");
    }

    @Test
    void getLicense() throws Exception {
        // Reading the license needs no identity query.
        enqueue(200, "{\"licensed\":false,\"issuer\":\"SLM\"}");
        expect(run("-getlicense"), 0, "\"licensed\": false");
        take("GET", "/api/license");
    }

    private CliRunner.Result run(String... args) throws IOException, InterruptedException {
        // Prepends the mock server's address as the -s option, so every command goes to it.
        List<String> all = new ArrayList<>(List.of("-s", "http://127.0.0.1:" + server.getPort()));
        all.addAll(Arrays.asList(args));
        return CliRunner.run(home, all.toArray(String[]::new));
    }

    /**
     * Queues one answer per body, all with the same status; they are served in queue order.
     */
    private void enqueue(int code, String... bodies) {
        for (String body : bodies) {
            server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
        }
    }

    private RecordedRequest next(String auth) throws InterruptedException {
        // Waits at most 5 seconds; a null result means the CLI sent fewer requests than the test
        // expects.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request, "a request is missing");
        taken++;
        // When auth is null this asserts that no Authorization header was sent, since getHeader
        // then returns null.
        assertEquals(auth, request.getHeader("Authorization"), request.getRequestLine());
        return request;
    }

    private RecordedRequest take(String method, String path) throws InterruptedException {
        return take(TICKET, method, path);
    }

    private RecordedRequest take(String auth, String method, String path) throws InterruptedException {
        RecordedRequest request = next(auth);
        // The recorded path includes the query string, so deploy checks ?virtID=v-1 here.
        assertEquals(method + " " + path, request.getMethod() + " " + request.getPath());
        return request;
    }

    private static void expect(CliRunner.Result result, int code, String... texts) {
        String printed = "out:\n" + result.out() + "err:\n" + result.err();
        assertEquals(code, result.code(), printed);
        // A successful run must print nothing to stderr.
        if (code == 0) {
            assertEquals("", result.err(), printed);
        }
        // Expected texts are searched in stdout on success and in stderr on failure; both streams
        // go into the failure message.
        String channel = code == 0 ? result.out() : result.err();
        for (String text : texts) {
            assertTrue(channel.contains(text), "'" + text + "' is missing in\n" + printed);
        }
    }

    private static void assertJson(String expected, RecordedRequest request) {
        assertJson(expected, request.getBody().readUtf8());
    }

    private static void assertJson(String expected, String actual) {
        // Parsed JSON trees are compared, so key order and whitespace do not matter.
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(actual));
    }

    private Path keys() {
        return home.resolve(".virtserver-cli");
    }

    private String keyFile(String name) throws IOException {
        return Files.readString(keys().resolve(name));
    }

    /**
     * Arguments alternate id and name, giving one restMockService element per pair; the file is
     * written to the temp home and its path is returned.
     */
    private Path project(String... idsAndNames) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<con:soapui-project xmlns:con=\"http://eviware.com/soapui/config\" name=\"Shop\">\n");
        for (int i = 0; i < idsAndNames.length; i += 2) {
            xml.append(String.format("  <con:restMockService id=\"%s\" name=\"%s\"/>%n", idsAndNames[i], idsAndNames[i + 1]));
        }
        return Files.writeString(home.resolve("shop-project.xml"), xml.append("</con:soapui-project>\n"));
    }

    private static String virt(String deploymentId, String title, boolean running, String... tags) {
        String tagList = Arrays.stream(tags).map(t -> "{\"name\":\"" + t + "\"}").collect(Collectors.joining(","));
        // The explicit index %1$s reuses the deployment id, so virtID is virt-dep-1 for dep-1; the
        // plain %s that follow still take the title, running, tags and the lowercased title as the
        // path.
        return String.format("{\"deploymentID\":\"%s\",\"virtItem\":{\"virtID\":\"virt-%1$s\",\"title\":\"%s\",\"running\":%s,"
                + "\"tags\":[%s],\"virtItemProperties\":{\"Path\":\"/%s\",\"Port\":9001,\"autoStart\":false}}}",
                deploymentId, title, running, tagList, title.toLowerCase());
    }

    private static String list(String... virts) {
        // With no arguments this gives an empty deployment list.
        return "{\"deploymentSummaryList\":[" + String.join(",", virts) + "]}";
    }
}
