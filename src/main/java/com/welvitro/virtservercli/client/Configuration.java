package com.welvitro.virtservercli.client;

public class Configuration {
  private static final ApiClient defaultApiClient = new ApiClient();

  /**
   * Get the default API client, shared by every API of the CLI
   *
   * @return Default API client
   */
  public static ApiClient getDefaultApiClient() {
    return defaultApiClient;
  }
}
