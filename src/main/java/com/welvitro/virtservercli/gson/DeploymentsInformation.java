/*
 * Wraps the list of deployment summaries in a deployments answer.
 */
package com.welvitro.virtservercli.gson;

import java.util.List;

public class DeploymentsInformation {
    public List<DeploymentSummary> deploymentSummaryList;
}
