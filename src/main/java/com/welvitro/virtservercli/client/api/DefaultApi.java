package com.welvitro.virtservercli.client.api;

import com.welvitro.virtservercli.client.ApiClient;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.Configuration;
import com.welvitro.virtservercli.client.model.Metadata;
import com.welvitro.virtservercli.client.model.Tag;

import java.util.HashMap;

import com.squareup.okhttp.Call;

public class DefaultApi {
  private ApiClient apiClient;

  public DefaultApi() {
    this(Configuration.getDefaultApiClient());
  }

  public DefaultApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  public ApiClient getApiClient() {
    return apiClient;
  }

  public void setApiClient(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  private void invoke(String method, String path, Object body) throws ApiException {
    Call call = getApiClient().buildCall(path, method, null, body, new HashMap<>(), null, new String[] { "basicAuth" }, null);
    getApiClient().execute(call, String.class);
  }

  private String deploymentPath(String deploymentId) {
    return "/deployments/" + getApiClient().escapeString(deploymentId);
  }

  /**
   * Start a deployed virt
   * @param deploymentId deployment id
   * @throws ApiException if fails to make API call
   */
  public void startVirt(String deploymentId) throws ApiException {
    invoke("POST", deploymentPath(deploymentId) + "/start", null);
  }

  /**
   * Stop a deployed virt
   * @param deploymentId deployment id
   * @throws ApiException if fails to make API call
   */
  public void stopVirt(String deploymentId) throws ApiException {
    invoke("POST", deploymentPath(deploymentId) + "/stop", null);
  }

  /**
   * Delete a deployment
   * @param deploymentId deployment id
   * @throws ApiException if fails to make API call
   */
  public void deleteDeployment(String deploymentId) throws ApiException {
    invoke("DELETE", deploymentPath(deploymentId), null);
  }

  /**
   * Update the port and/or auto start of a deployment
   * @param deploymentId deployment id
   * @param metadata the values to change
   * @throws ApiException if fails to make API call
   */
  public void updateDeploymentMetadata(String deploymentId, Metadata metadata) throws ApiException {
    invoke("PUT", deploymentPath(deploymentId) + "/metadata", metadata);
  }

  /**
   * Create a server tag
   * @param tag the tag
   * @throws ApiException if fails to make API call
   */
  public void createTag(Tag tag) throws ApiException {
    invoke("POST", "/tags", tag);
  }

  /**
   * Delete a server tag
   * @param tagName name of the tag
   * @throws ApiException if fails to make API call
   */
  public void deleteTag(String tagName) throws ApiException {
    invoke("DELETE", "/tags/" + getApiClient().escapeString(tagName), null);
  }

  /**
   * Rename a server tag
   * @param tagName current name of the tag
   * @param tag the tag with its new name
   * @throws ApiException if fails to make API call
   */
  public void updateTag(String tagName, Tag tag) throws ApiException {
    invoke("PUT", "/tags/" + getApiClient().escapeString(tagName), tag);
  }

  /**
   * Assign a tag to a deployment
   * @param deploymentId deployment id
   * @param tag the tag
   * @throws ApiException if fails to make API call
   */
  public void assignTag(String deploymentId, Tag tag) throws ApiException {
    invoke("POST", deploymentPath(deploymentId) + "/tags", tag);
  }

  /**
   * Unassign a tag from a deployment
   * @param deploymentId deployment id
   * @param tagName name of the tag
   * @throws ApiException if fails to make API call
   */
  public void unassignTag(String deploymentId, String tagName) throws ApiException {
    invoke("DELETE", deploymentPath(deploymentId) + "/tags/" + getApiClient().escapeString(tagName), null);
  }
}
