/*
 * Carries a failed VirtServer call as a checked exception, keeping the original ApiException as
 * both cause and field.
 */
package com.welvitro.virtservercli;

import com.welvitro.virtservercli.client.ApiException;

public class DeploymentException extends Exception {

    private final ApiException apiException;

    public DeploymentException(ApiException apiException, String deploymentId) {
        // The message gets a deployment prefix only when an id is given; with id d1 and message
        // Not Found it reads "Deployment d1: Not Found".
        super((deploymentId != null ? "Deployment " + deploymentId + ": " : "") + apiException.getMessage(), apiException);
        this.apiException = apiException;
    }

    public ApiException getApiException() {
        return apiException;
    }
}
