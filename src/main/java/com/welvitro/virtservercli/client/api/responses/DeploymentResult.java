/*
 * Immutable result of a deployment: its id and port, where the Integer port may be null.
 */
package com.welvitro.virtservercli.client.api.responses;

public class DeploymentResult {
	private final String deploymentId;
	private final Integer port;

	public DeploymentResult(String deploymentId, Integer port) {
		this.deploymentId = deploymentId;
		this.port = port;
	}

	public String getDeploymentId() {
		return deploymentId;
	}

	public Integer getPort() {
		return port;
	}
}
