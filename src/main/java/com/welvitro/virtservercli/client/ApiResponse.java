package com.welvitro.virtservercli.client;

/**
 * API response returned by API call.
 *
 * @param <T> The type of data that is deserialized from response body
 */
public class ApiResponse<T> {
  private final int statusCode;
  private final T data;

  public ApiResponse(int statusCode, T data) {
    this.statusCode = statusCode;
    this.data = data;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public T getData() {
    return data;
  }
}
