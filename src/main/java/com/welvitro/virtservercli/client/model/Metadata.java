package com.welvitro.virtservercli.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Metadata of a deployment: the values given are changed
 */

public class Metadata {
  @SerializedName("port")
  private Integer port = null;

  @SerializedName("autoStart")
  private Boolean autoStart = null;

  public void setPort(Integer port) {
    this.port = port;
  }

  public void setAutoStart(Boolean autoStart) {
    this.autoStart = autoStart;
  }
}
