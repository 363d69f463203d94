/*
 * Checks the exact HTTP call sequence that VirtServerApi.deploy makes for the deploy, replace and
 * clone actions. Each recorded request is reduced to a "METHOD path body" string. The project file
 * defines one REST virt, id r1 named Rest, and SUMMARY describes its deployment d1 with the
 * running flag filled in. Plain deploy is refused when the list already holds that virt. Replace
 * uploads over d1, then stops it, sets port and autoStart, and starts it. Clone posts a new
 * deployment for r1 and then runs the same four follow-up calls.
 */
package com.welvitro.virtservercli.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.welvitro.virtservercli.VirtAlreadyExistsException;
import com.welvitro.virtservercli.VirtDeployment;
import com.welvitro.virtservercli.client.ApiClient;
import com.welvitro.virtservercli.client.api.responses.DeploymentResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VirtServerApiTest {

    /**
     * The %s receives true or false for the running flag.
     */
    private static final String SUMMARY = "{\"deploymentID\":\"d1\",\"virtItem\":{\"virtID\":\"r1\",\"title\":\"Rest\",\"running\":%s}}";

    private final MockWebServer server = new MockWebServer();
    /**
     * Counts requests already drained, so each requests() call returns only those made since the
     * previous call.
     */
    private int taken = 0;

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Starts the server, so a test must call this once before queuing replies. With VERSION_2 the
     * requests go to /api/v1.2 paths.
     */
    private VirtServerApi api() throws Exception {
        server.start();
        ApiClient apiClient = new ApiClient();
        VirtServerApi api = new VirtServerApi(apiClient, OidcAuthenticator.Factory.make(apiClient));
        api.setEndpoint("http://127.0.0.1:" + server.getPort(), ApiVersion.VERSION_2);
        return api;
    }

    /**
     * Queues one 200 reply per body, in order.
     */
    private void answer(String... bodies) {
        for (String body : bodies) {
            server.enqueue(new MockResponse().setBody(body));
        }
    }

    private List<String> requests() throws Exception {
        List<String> requests = new ArrayList<>();
        for (; taken < server.getRequestCount(); taken++) {
            RecordedRequest request = server.takeRequest();
            // "(?s)^PK.*" turns any body that starts with the ZIP signature "PK" into "<zip>" so
            // uploads compare as text. An empty body leaves a trailing space after the path.
            requests.add(request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8().replaceAll("(?s)^PK.*", "<zip>"));
        }
        return requests;
    }

    private static VirtDeployment deployment(Path project, VirtDeployment.Action action) {
        // Port 9001 and autoStart true are what produce the two metadata PUTs after upload.
        return new VirtDeployment.Builder().withProjectFile(project.toFile()).withVirtName("Rest")
                .withAction(action).withPort(9001).autoStart(true).build();
    }

    @Test
    void deployRefusesAnExistingVirtReplacesARunningOneAndClones(@TempDir Path dir) throws Exception {
        Path project = dir.resolve("p.xml");
        Files.writeString(project, "<con:soapui-project xmlns:con=\"c\"><con:restMockService id=\"r1\" name=\"Rest\"/></con:soapui-project>");
        VirtServerApi api = api();
        String list = "{\"deploymentSummaryList\":[" + String.format(SUMMARY, true) + "]}";

        answer(list);
        // The list shows r1 already deployed as d1, so DEPLOY throws after the single GET.
        assertThrows(VirtAlreadyExistsException.class, () -> api.deploy(deployment(project, VirtDeployment.Action.DEPLOY)));
        assertEquals(List.of("GET /api/v1.2/deployments "), requests());

        // Six replies for the six requests that replace makes.
        answer(list, "{}", "{}", "{}", "{}", "{}");
        List<DeploymentResult> replaced = api.deploy(deployment(project, VirtDeployment.Action.REPLACE));
        assertEquals("d1", replaced.get(0).getDeploymentId());
        assertEquals(List.of("GET /api/v1.2/deployments ", "PUT /api/v1.2/deployments/d1 <zip>",
                "POST /api/v1.2/deployments/d1/stop ", "PUT /api/v1.2/deployments/d1/metadata {\"port\":9001}",
                "PUT /api/v1.2/deployments/d1/metadata {\"autoStart\":true}", "POST /api/v1.2/deployments/d1/start "), requests());

        // Clone sends no list GET; its first reply is the new deployment's summary, and the stop
        // call follows even though running is false.
        answer(String.format(SUMMARY, false), "{}", "{}", "{}", "{}");
        List<DeploymentResult> cloned = api.deploy(deployment(project, VirtDeployment.Action.CLONE));
        assertEquals(9001, cloned.get(0).getPort());
        assertEquals(List.of("POST /api/v1.2/deployments?virtID=r1 <zip>", "POST /api/v1.2/deployments/d1/stop ",
                "PUT /api/v1.2/deployments/d1/metadata {\"port\":9001}", "PUT /api/v1.2/deployments/d1/metadata {\"autoStart\":true}",
                "POST /api/v1.2/deployments/d1/start "), requests());
    }
}
