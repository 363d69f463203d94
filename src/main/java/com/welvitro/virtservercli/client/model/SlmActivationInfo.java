/*
 * Describes a licence activation for VirtServer, serialized by Gson under the names in the
 * annotations. Each fluent setter stores one value and returns the same instance so calls can be
 * chained, and any field never set stays null.
 */
package com.welvitro.virtservercli.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * SlmActivationInfo: what VirtServer needs to activate a SmartBear License Management licence
 */

public class SlmActivationInfo {
  /**
   * Gets or Sets issuer
   */
  public enum IssuerEnum {
    /**
     * The only issuer value, written as SLM in JSON.
     */
    @SerializedName("SLM")
    SLM
  }

  @SerializedName("issuer")
  private IssuerEnum issuer = null;

  @SerializedName("server")
  private String server = null;

  @SerializedName("accessKey")
  private String accessKey = null;

  @SerializedName("clientId")
  private String clientId = null;

  @SerializedName("clientSecret")
  private String clientSecret = null;

  public SlmActivationInfo issuer(IssuerEnum issuer) {
    this.issuer = issuer;
    return this;
  }

  public SlmActivationInfo server(String server) {
    this.server = server;
    return this;
  }

  public SlmActivationInfo accessKey(String accessKey) {
    this.accessKey = accessKey;
    return this;
  }

  public SlmActivationInfo clientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  public SlmActivationInfo clientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
    return this;
  }
}
