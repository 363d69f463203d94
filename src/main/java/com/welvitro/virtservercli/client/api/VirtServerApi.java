/*
 * Deploys, replaces, lists, stops and deletes virts on a virt server over HTTP, and also reads
 * server tags and the audit log, sets the server endpoint and logs users in and out. Deployment
 * reads the virt ID from the project file. It then either updates every existing deployment of
 * that virt or creates a new one, and for each deployment it stops the virt, sets port and
 * auto-start metadata and starts it again as needed. Every request goes through the shared
 * apiClient, so the base path from setEndpoint and any default headers added here apply to all
 * later calls. Bulk stop and delete collect a message for each failed deployment and carry on.
 */
package com.welvitro.virtservercli.client.api;

import com.welvitro.virtservercli.DeploymentException;
import com.welvitro.virtservercli.VirtAlreadyExistsException;
import com.welvitro.virtservercli.VirtDeployment;
import com.welvitro.virtservercli.VirtNotFoundException;
import com.welvitro.virtservercli.VirtServerAuthException;
import com.welvitro.virtservercli.client.ApiClient;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.ApiResponse;
import com.welvitro.virtservercli.client.Configuration;
import com.welvitro.virtservercli.client.Pair;
import com.welvitro.virtservercli.client.api.requests.LoginRequest;
import com.welvitro.virtservercli.client.api.responses.DeploymentResult;
import com.welvitro.virtservercli.client.api.responses.LoginResponse;
import com.welvitro.virtservercli.client.api.tools.TokenTools;
import com.welvitro.virtservercli.client.model.Metadata;
import com.welvitro.virtservercli.common.tools.CommonUtils;
import com.welvitro.virtservercli.gson.AuditLogEntry;
import com.welvitro.virtservercli.gson.DeploymentSummary;
import com.welvitro.virtservercli.gson.DeploymentsInformation;
import com.welvitro.virtservercli.gson.TagsSummary;
import com.welvitro.virtservercli.xml.ProjectFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.squareup.okhttp.Call;

import org.apache.commons.lang.StringUtils;

public class VirtServerApi extends DefaultApi {
	/**
	 * Status that logout accepts as a successful result, so logging out with a token the server
	 * already rejects still clears the local token.
	 */
	public static final int UNAUTHORIZED_CODE = 401;

	public static final String AUTHORIZATION_HEADER = "Authorization";
	public static final String REMOTE_CLIENT_NAME = "Client";
	public static final String REMOTE_CLIENT_VALUE = "CLI";
	public static final String REQUEST_POST_METHOD = "POST";
	public static final String REQUEST_GET_METHOD = "GET";
	public static final String REQUEST_DELETE_METHOD = "DELETE";

	private static final String CONTENT_TYPE = "Content-Type";
	private static final String DEPLOYMENT_CONTENT_TYPE = "application/ready-api-project-zip";
	private static final String THE_USER_LOGGED_IN = "The user is logged in";

	/**
	 * Auth scheme passed to buildCall by most requests built here; the tag request builds its own
	 * array with the same value.
	 */
	private final String[] authNames = new String[]{"basicAuth"};
	/**
	 * Replaced by performOidcAuth, so getIam always asks the authenticator from the most recent
	 * login.
	 */
	private OidcAuthenticator oidcAuthenticator;
	private ApiClient apiClient;

	public VirtServerApi() {
		// The same default ApiClient is handed both to this API and to the authenticator, so they
		// share base path and headers.
		this(Configuration.getDefaultApiClient(), OidcAuthenticator.Factory.make(Configuration.getDefaultApiClient()));
	}

	public VirtServerApi(ApiClient apiClient, OidcAuthenticator oidcAuthenticator) {
		this.apiClient = apiClient;
		this.oidcAuthenticator = oidcAuthenticator;
	}

	@Override
	public ApiClient getApiClient() {
		return apiClient;
	}

	@Override
	public void setApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	public List<DeploymentResult> deploy(VirtDeployment virtDeployment) throws DeploymentException, VirtServerAuthException, VirtAlreadyExistsException, FileNotFoundException, XMLStreamException, VirtNotFoundException {
		String virtId;
		try {
			// A missing project file is rethrown unchanged so callers can report it; any other
			// IOException is wrapped as unchecked.
			virtId = ProjectFileUtils.findVirtIdForVirtName(virtDeployment.getVirtName(), virtDeployment.getProjectFile(), virtDeployment.getProjectPassword());
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new RuntimeException("Unexpected IOException while finding virt ID", e);
		}

		// REPLACE can return several results, one per existing deployment of the virt; every other
		// action returns a one-element list.
		if (virtDeployment.getAction() == VirtDeployment.Action.REPLACE) {
			return replaceVirt(virtDeployment, virtId);
		}

		List<DeploymentResult> deploymentResults = new ArrayList<>();
		deploymentResults.add(deployVirt(virtDeployment, virtId));
		return deploymentResults;
	}

	/**
	 * When the virt has no deployment yet, REPLACE falls back to a fresh deployment. deploymentId
	 * holds the deployment being processed, so a DeploymentException names the one that failed, or
	 * null if the failure came before the first.
	 */
	private List<DeploymentResult> replaceVirt(VirtDeployment virtDeployment, String virtId) throws DeploymentException {
		String deploymentId = null;
		try {
			List<DeploymentResult> deploymentResults = new ArrayList<>();
			List<DeploymentSummary> deploymentSummaries = loadExistingDeploymentSummariesForVirtId(virtId);
			if (deploymentSummaries.isEmpty()) {
				deploymentResults.add(doDeployVirt(virtDeployment, virtId));
			} else {
				for (DeploymentSummary deploymentSummary : deploymentSummaries) {
					deploymentId = deploymentSummary.deploymentID;

					// The running flag comes from the summary loaded before the update, so it
					// records whether the virt was running before the replace.
					boolean wasRunning = deploymentSummary.virtItem.running;
					updateDeployment(deploymentId, virtDeployment);
					// Boolean.TRUE.equals treats a null auto-start as false. The virt is stopped
					// before the metadata change and restarted afterwards. For example, autoStart
					// null and not running gives no stop or start, only a port update if a port
					// was given.
					if (Boolean.TRUE.equals(virtDeployment.isAutoStart()) || wasRunning) {
						stopVirt(deploymentId);
					}

					updateMetadata(deploymentId, virtDeployment.getPort(), virtDeployment.isAutoStart());

					if (Boolean.TRUE.equals(virtDeployment.isAutoStart()) || wasRunning) {
						startVirt(deploymentId);
					}

					deploymentResults.add(new DeploymentResult(deploymentId, virtDeployment.getPort()));
				}
			}
			return deploymentResults;
		} catch (ApiException e) {
			throw new DeploymentException(e, deploymentId);
		}
	}

	/**
	 * Only the DEPLOY action refuses when a deployment of this virt already exists; other
	 * non-REPLACE actions create another deployment without checking.
	 */
	private DeploymentResult deployVirt(VirtDeployment virtDeployment, String virtId) throws DeploymentException, VirtAlreadyExistsException {
		if (virtDeployment.getAction() == VirtDeployment.Action.DEPLOY) {
			List<DeploymentSummary> deploymentSummaries = loadExistingDeploymentSummariesForVirtId(virtId);
			if (!deploymentSummaries.isEmpty()) {
				throw new VirtAlreadyExistsException();
			}
		}

		return doDeployVirt(virtDeployment, virtId);
	}

	private DeploymentResult doDeployVirt(VirtDeployment virtDeployment, String virtId) throws DeploymentException {
		String deploymentId = null;
		try {
			ApiResponse<String> response = createDeployment(virtDeployment, virtId);
			// The creation response is parsed as a DeploymentSummary; its running flag shows
			// whether the project started the virt on deploy.
			DeploymentSummary deploymentResponse = new Gson().fromJson(response.getData(), DeploymentSummary.class);
			deploymentId = deploymentResponse.deploymentID;

			boolean autoStartInProject = deploymentResponse.virtItem.running;
			// A virt is stopped before a port change even if it was not marked running. For
			// example, port 8080 with autoStart null on a virt that is not running: stop, set port
			// 8080, and it stays stopped.
			if (autoStartInProject || virtDeployment.getPort() != null) {
				stopVirt(deploymentId);
			}

			updateMetadata(deploymentId, virtDeployment.getPort(), virtDeployment.isAutoStart());

			// The virt is restarted if the caller asked for auto-start or the project had started
			// it itself.
			if (Boolean.TRUE.equals(virtDeployment.isAutoStart()) || autoStartInProject) {
				startVirt(deploymentId);
			}

			return new DeploymentResult(deploymentId, virtDeployment.getPort());
		} catch (ApiException e) {
			throw new DeploymentException(e, deploymentId);
		}
	}

	/**
	 * Matches deployments to the virt ID ignoring case; defaultString turns a null virtId into an
	 * empty string so equalsIgnoreCase is never called on null.
	 */
	private List<DeploymentSummary> loadExistingDeploymentSummariesForVirtId(String virtId) throws DeploymentException {
		List<DeploymentSummary> deploymentSummaries;
		try {
			deploymentSummaries = getDeployedVirts();
		} catch (ApiException e) {
			// A listing failure is wrapped with a null deployment ID because no deployment is
			// involved yet.
			throw new DeploymentException(e, null);
		}

		return deploymentSummaries.stream()
				.filter(d -> StringUtils.defaultString(virtId).equalsIgnoreCase(d.virtItem.virtID))
				.collect(Collectors.toList());
	}

	/**
	 * Port and auto-start are sent as two separate metadata requests, port first, each only when
	 * its value is non-null; with both null no request is made. A failure in the port update stops
	 * the auto-start update.
	 */
	public void updateMetadata(String deploymentId, Integer port, Boolean autoStart) throws ApiException {
		if (port != null) {
			Metadata portMetadata = new Metadata();
			portMetadata.setPort(port);
			updateDeploymentMetadata(deploymentId, portMetadata);
		}

		if (autoStart != null) {
			Metadata autoStartMetadata = new Metadata();
			autoStartMetadata.setAutoStart(autoStart);
			updateDeploymentMetadata(deploymentId, autoStartMetadata);
		}
	}

	/**
	 * Re-uploads the project to an existing deployment with a PUT, using the same headers and body
	 * as creation but no virtID query parameter.
	 */
	private void updateDeployment(String deploymentId, VirtDeployment virtDeployment) throws ApiException {
		Call call = createUpdateCall(deploymentId, virtDeployment);
		apiClient.execute(call, String.class);
	}

	private Call createUpdateCall(String deploymentId, VirtDeployment virtDeployment) throws ApiException {
		List<Pair> queryParams = Collections.emptyList();
		return createDeploymentRedeploymentCall(virtDeployment, queryParams, "/deployments/" + deploymentId, "PUT");
	}

	public List<DeploymentSummary> getDeployedVirts() throws ApiException {
		Call call = createGetDeploymentsCall();

		ApiResponse<String> response = apiClient.execute(call, String.class);
		// The server wraps the deployment list in an object; only its deploymentSummaryList is
		// returned.
		DeploymentsInformation info = new Gson().fromJson(response.getData(), DeploymentsInformation.class);
		return info.deploymentSummaryList;
	}

	private Call createGetDeploymentsCall() throws ApiException {
		List<Pair> queryParams = new ArrayList<>();
		Map<String, String> headerParams = new HashMap<>();

		return apiClient.buildCall("/deployments", "GET", queryParams, null, headerParams, null, authNames, null);
	}

	private ApiResponse<String> createDeployment(VirtDeployment virtDeployment, String virtID) throws ApiException {
		Call call = createDeploymentCall(virtDeployment, virtID);
		return apiClient.execute(call, String.class);
	}

	private Call createDeploymentCall(VirtDeployment virtDeployment, String virtID) throws ApiException {
		// On creation the virt to deploy is chosen through the virtID query parameter.
		List<Pair> queryParams = new ArrayList<>(apiClient.parameterToPairs("", "virtID", virtID));
		return createDeploymentRedeploymentCall(virtDeployment, queryParams, "/deployments", REQUEST_POST_METHOD);
	}

	/**
	 * Builds the upload request shared by create and update: optional password header, a content
	 * type chosen from the file name, and the file or a zip of it as the body.
	 */
	private Call createDeploymentRedeploymentCall(VirtDeployment virtDeployment, List<Pair> queryParams, String path, String method) throws ApiException {
		Map<String, String> headerParams = new HashMap<>();

		if (StringUtils.isNotBlank(virtDeployment.getProjectPassword())) {
			try {
				// The password is URL-encoded as UTF-8 before going into a header; blank or null
				// passwords send no header.
				headerParams.put("projectPassword", apiClient.parameterToString(URLEncoder.encode(virtDeployment.getProjectPassword(), "UTF-8")));
			} catch (UnsupportedEncodingException e) {
				throw new ApiException("Unable to encode project password, " + e.getMessage());
			}
		}

		File entity = virtDeployment.getProjectFile();
		// Suffix checks are case-sensitive. For example, api.json is sent as swagger JSON and
		// api.yaml as swagger YAML, while api.YAML goes to the zip branch.
		if (virtDeployment.getProjectFile().getName().endsWith(".json")) {
			headerParams.put(CONTENT_TYPE, apiClient.parameterToString("application/swagger+json"));
		} else if (virtDeployment.getProjectFile().getName().endsWith(".yml") || virtDeployment.getProjectFile().getName().endsWith(".yaml")) {
			headerParams.put(CONTENT_TYPE, apiClient.parameterToString("application/swagger+yaml"));
		} else {
			// anything else is treated as a project and sent zipped
			headerParams.put(CONTENT_TYPE, apiClient.parameterToString(DEPLOYMENT_CONTENT_TYPE));
			try {
				entity = ProjectFileUtils.createZip(virtDeployment.getProjectFile());
			} catch (Exception e) {
				// Compression failures are reported through exitWithErrorMessage with code 9 and
				// the exception message.
				ProjectFileUtils.exitWithErrorMessage(9, "Could not compress project: " + e.getMessage(), false);
			}
		}

		return apiClient.buildCall(path, method, queryParams, entity, headerParams, null, authNames, null);
	}

	/**
	 * Get list of server tags
	 *
	 * @param showUsage Whether to show tag usage or not
	 * @return List&lt;TagsSummary&gt;
	 * @throws ApiException if fails to make API call
	 */
	public List<TagsSummary> getServerTags(boolean showUsage) throws ApiException {
		Call call = createServerTagsCall(showUsage);
		ApiResponse<String> response = apiClient.execute(call, String.class);
		// The response is a JSON array. Arrays.asList wraps it in a fixed-size list, so callers
		// cannot add or remove elements.
		TagsSummary[] result = new Gson().fromJson(response.getData(), TagsSummary[].class);

		return Arrays.asList(result);
	}

	private Call createServerTagsCall(boolean showUsage) throws ApiException {
		List<Pair> queryParams = new ArrayList<>(apiClient.parameterToPairs("", "showUsage", showUsage));
		Map<String, String> localVarHeaderParams = new HashMap<>();
		Map<String, Object> localVarFormParams = new HashMap<>();

		final String[] localVarAccepts = {};
		final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
		// An Accept header is added only when selectHeaderAccept returns a value for the empty
		// list.
		if (localVarAccept != null) {
			localVarHeaderParams.put("Accept", localVarAccept);
		}

		final String[] localVarContentTypes = {};
		final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
		localVarHeaderParams.put("Content-Type", localVarContentType);

		String[] localVarAuthNames = new String[]{"basicAuth"};

		return apiClient.buildCall("/tags", "GET", queryParams, null, localVarHeaderParams, localVarFormParams, localVarAuthNames, null);
	}

	/**
	 * Returns formatted audit logs
	 *
	 * @return String
	 * @throws ApiException
	 */
	public String getAuditLog() throws ApiException {
		Map<String, String> headerParams = new HashMap<>();

		Call call = apiClient.buildCall("/info/audit-log", "GET", null, null, headerParams, null, authNames, null);
		ApiResponse<String> response = apiClient.execute(call, String.class);

		AuditLogEntry[] auditLog = new Gson().fromJson(response.getData(), AuditLogEntry[].class);
		// The log is parsed into AuditLogEntry objects and printed back as indented JSON. Gson
		// drops response fields those objects do not declare.
		return new GsonBuilder().setPrettyPrinting().create().toJson(auditLog);
	}

	/**
	 * Adds CLI as client environment to calls.
	 */
	public void setClientEnvironment() {
		// addDefaultHeader makes the client header part of every later request on this apiClient,
		// not just the next one.
		apiClient.addDefaultHeader(REMOTE_CLIENT_NAME, REMOTE_CLIENT_VALUE);
	}

	public void setEndpoint(String endpoint, ApiVersion apiVersion) {

		String apiVersionPath;
		// Any version not listed explicitly, including a default enum constant, maps to /api/v1.1.
		switch (apiVersion) {
			case PUBLISHED:
				apiVersionPath = "/api";
				break;
			case VERSION_2:
				apiVersionPath = "/api/v1.2";
				break;
			case VERSION_3:
				apiVersionPath = "/api/v3";
				break;
			default:
				apiVersionPath = "/api/v1.1";
				break;
		}

		final String protocol;
		if (endpoint.toLowerCase().startsWith("http://")) {
			protocol = "http";
		} else {
			protocol = "https";
		}

		// The scheme is stripped before formatting so it is not repeated in the base path.
		endpoint = endpoint.replaceFirst("^(http[s]?://)", "");
		apiClient.setBasePath(String.format("%s://%s%s", protocol, endpoint, apiVersionPath));
	}

	public Map<String, Object> getIam() {
		return oidcAuthenticator.getIam();
	}

	public void performOidcAuth(OidcLoginInputs loginInputs) {
		// A fresh authenticator is built on the previous one's apiClient with the new login inputs
		// and then authenticates; it replaces the stored one.
		this.oidcAuthenticator = OidcAuthenticator.Factory.make(oidcAuthenticator.apiClient, loginInputs);
		this.oidcAuthenticator.doAuth();
	}

	/**
	 * Sends username and password as the request body, saves the returned login ticket through
	 * TokenTools, prints a confirmation and returns the ticket.
	 */
	public String loginLegacy(String username, String password) throws ApiException {
		List<Pair> queryParams = new ArrayList<>();
		Map<String, String> headerParams = new HashMap<>();
		LoginRequest loginRequest = new LoginRequest(username, password);

		// Setting up the client environment type to CLI
		apiClient.addDefaultHeader(REMOTE_CLIENT_NAME, REMOTE_CLIENT_VALUE);

		Call call = apiClient.buildCall("/users/login", REQUEST_POST_METHOD, queryParams, loginRequest, headerParams, null, authNames, null);
		ApiResponse<String> response = apiClient.execute(call, String.class);
		LoginResponse loginResponse = new Gson().fromJson(response.getData(), LoginResponse.class);

		String token = loginResponse.getLoginTicket();
		TokenTools.writeToken(token);
		CommonUtils.printInfo(THE_USER_LOGGED_IN);
		return token;
	}

	/**
	 * Logout user if he already logged in
	 *
	 * @throws ApiException
	 */
	public void logout() throws ApiException {
		List<Pair> queryParams = new ArrayList<>();
		Map<String, String> headerParams = new HashMap<>();

		// Setting up the client environment type to CLI
		apiClient.addDefaultHeader(REMOTE_CLIENT_NAME, REMOTE_CLIENT_VALUE);

		Call call = apiClient.buildCall("/users/logout", REQUEST_POST_METHOD, queryParams, null, headerParams, null, authNames, null);
		try {
			apiClient.execute(call, String.class);
		} catch (ApiException apiException) {
			// Any error other than 401 propagates, and the stored token is then left untouched.
			if (apiException.getCode() != UNAUTHORIZED_CODE) {
				throw apiException;
			}
		}

		// The stored token is overwritten only after the server accepted the logout or answered
		// 401.
		TokenTools.writeToken("");
	}

	/**
	 * With no project file every deployment is returned. Otherwise only deployments whose virt ID
	 * is a key in the project's virt map are kept, matched with case-sensitive contains.
	 */
	private List<DeploymentSummary> getDeployedVirts(String projectFile, String projectPassword) throws ApiException, IOException, XMLStreamException, VirtNotFoundException {
		List<DeploymentSummary> deployedVirts;
		if (projectFile == null) {
			// no project given: all deployed virts
			deployedVirts = getDeployedVirts();
		} else {
			Collection<String> projectVirtIds = ProjectFileUtils.findVirtsInProject(ProjectFileUtils.getProjectFileOrDir(projectFile), projectPassword).keySet();
			deployedVirts = getDeployedVirts().stream()
					.filter(v -> projectVirtIds.contains(v.virtItem.virtID))
					.collect(Collectors.toList());
		}
		return deployedVirts;
	}

	/**
	 * Each deletion failure becomes a message with the virt title and server response, and the
	 * loop continues; an empty list means every deletion succeeded. A failure while listing
	 * deployments still throws.
	 */
	public List<String> deleteDeployments(String projectFile, String projectPassword) throws ApiException, IOException, XMLStreamException, VirtNotFoundException {
		List<DeploymentSummary> deployedVirts = getDeployedVirts(projectFile, projectPassword);

		List<String> errors = new LinkedList<>();
		for (DeploymentSummary deployedVirt : deployedVirts) {
			try {
				deleteDeployment(deployedVirt.deploymentID);
			} catch (ApiException e) {
				errors.add(String.format("Could not delete deployment %s: %s", deployedVirt.virtItem.title, e.getResponseBody()));
			}
		}
		return errors;
	}

	public List<String> stopVirts(String projectFile, String projectPassword) throws ApiException, IOException, XMLStreamException, VirtNotFoundException {
		// Only virts the server reports as running are stopped, so already-stopped virts add no
		// requests and no errors.
		List<DeploymentSummary> deployedVirts = getDeployedVirts(projectFile, projectPassword).stream()
				.filter(v -> v.virtItem.running)
				.collect(Collectors.toList());

		List<String> errors = new LinkedList<>();
		for (DeploymentSummary deployedVirt : deployedVirts) {
			try {
				stopVirt(deployedVirt.deploymentID);
			} catch (ApiException e) {
				errors.add(String.format("Could not stop Virt %s: %s", deployedVirt.virtItem.title, e.getResponseBody()));
			}
		}
		return errors;
	}
}
