package com.welvitro.virtservercli.client;

/**
 * ApiException: a failed call to VirtServer, with the HTTP status code and response body when there was an answer
 */
public class ApiException extends Exception {
  private int code = 0;
  private String responseBody = null;

  public ApiException(String message) {
    super(message);
  }

  public ApiException(Throwable throwable) {
    super(throwable);
  }

  public ApiException(String message, int code, String responseBody) {
    super(message);
    this.code = code;
    this.responseBody = responseBody;
  }

  /**
   * Get the HTTP status code.
   * @return HTTP status code, 0 when there was no answer
   */
  public int getCode() {
    return code;
  }

  /**
   * Get the HTTP response body.
   * @return Response body in the form of string
   */
  public String getResponseBody() {
    return responseBody;
  }
}
