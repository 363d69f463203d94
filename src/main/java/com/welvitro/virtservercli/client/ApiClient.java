package com.welvitro.virtservercli.client;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

/**
 * ApiClient: builds and executes the HTTP calls to VirtServer over one OkHttp client
 */
public class ApiClient {
  private static final String JSON = "application/json";

  private String basePath = "http://localhost:9090/api";
  private final Map<String, String> defaultHeaderMap = new LinkedHashMap<>();
  private final OkHttpClient httpClient = new OkHttpClient();
  private final Gson gson = new Gson();

  public String getBasePath() {
    return basePath;
  }

  public ApiClient setBasePath(String basePath) {
    this.basePath = basePath;
    return this;
  }

  public OkHttpClient getHttpClient() {
    return httpClient;
  }

  /**
   * Add a default header, sent with every call
   */
  public ApiClient addDefaultHeader(String key, String value) {
    defaultHeaderMap.put(key, value);
    return this;
  }

  /**
   * Format the given parameter object into string.
   */
  public String parameterToString(Object param) {
    return param == null ? "" : String.valueOf(param);
  }

  /**
   * Format to {@code Pair} objects; only plain values are passed here, so the collection format is not used.
   */
  public List<Pair> parameterToPairs(String collectionFormat, String name, Object value) {
    if (name == null || name.isEmpty() || value == null) {
      return Collections.emptyList();
    }
    return Collections.singletonList(new Pair(name, parameterToString(value)));
  }

  /**
   * Select the Accept header's value: JSON when it is accepted, else all of them, null when none.
   */
  public String selectHeaderAccept(String[] accepts) {
    if (accepts.length == 0) {
      return null;
    }
    return Arrays.asList(accepts).contains(JSON) ? JSON : String.join(",", accepts);
  }

  /**
   * Select the Content-Type header's value: JSON when it is given or none is, else the first one.
   */
  public String selectHeaderContentType(String[] contentTypes) {
    if (contentTypes.length == 0 || Arrays.asList(contentTypes).contains(JSON)) {
      return JSON;
    }
    return contentTypes[0];
  }

  /**
   * Escape the given string to be used as URL path segment.
   */
  public String escapeString(String str) {
    try {
      return URLEncoder.encode(str, "utf8").replaceAll("\\+", "%20");
    } catch (UnsupportedEncodingException e) {
      return str;
    }
  }

  /**
   * Build an HTTP call. A {@code File} body is sent as it is, any other body as JSON; no caller sends form parameters.
   * The Authorization header is a default header set after login, so the auth names need no handling here,
   * and the CLI reports no upload progress.
   */
  public Call buildCall(String path, String method, List<Pair> queryParams, Object body, Map<String, String> headerParams,
      Map<String, Object> formParams, String[] authNames, Object progressRequestListener) throws ApiException {
    StringBuilder url = new StringBuilder(basePath).append(path);
    if (queryParams != null && !queryParams.isEmpty()) {
      url.append(queryParams.stream()
          .map(pair -> escapeString(pair.getName()) + "=" + escapeString(pair.getValue()))
          .collect(Collectors.joining("&", "?", "")));
    }

    Map<String, String> headers = new LinkedHashMap<>(defaultHeaderMap);
    headers.putAll(headerParams);
    String contentType = headers.getOrDefault("Content-Type", JSON);

    RequestBody requestBody = null;
    if (body instanceof File) {
      requestBody = RequestBody.create(MediaType.parse(contentType), (File) body);
    } else if (body != null) {
      requestBody = RequestBody.create(MediaType.parse(contentType), gson.toJson(body));
    } else if (Arrays.asList("POST", "PUT").contains(method)) {
      requestBody = RequestBody.create(MediaType.parse(contentType), new byte[0]);
    }

    Request.Builder request;
    try {
      request = new Request.Builder().url(url.toString()).method(method, requestBody);
    } catch (IllegalArgumentException e) {
      throw new ApiException(e.getMessage());
    }
    headers.forEach(request::header);
    return httpClient.newCall(request.build());
  }

  /**
   * Execute the call. A 2xx answer gives its body, as a String or deserialized to the given type;
   * any other answer an ApiException with its code and body.
   */
  public <T> ApiResponse<T> execute(Call call, Type returnType) throws ApiException {
    try {
      Response response = call.execute();
      String responseBody = response.body().string();
      if (!response.isSuccessful()) {
        throw new ApiException(response.message(), response.code(), responseBody);
      }
      T data = returnType == String.class ? (T) responseBody : gson.fromJson(responseBody, returnType);
      return new ApiResponse<>(response.code(), data);
    } catch (IOException e) {
      throw new ApiException(e);
    }
  }
}
