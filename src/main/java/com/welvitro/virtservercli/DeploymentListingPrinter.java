/*
 * Prints deployment summaries to standard output as an ASCII table. A first pass finds the longest
 * name, path and tag list, and a format string and a separator line are then built from those
 * widths so all rows line up. The other four columns have fixed widths.
 */
package com.welvitro.virtservercli;

import com.welvitro.virtservercli.gson.DeploymentSummary;
import com.welvitro.virtservercli.gson.TagsSummary;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class DeploymentListingPrinter
{
	public static void printListing(List<DeploymentSummary> deploymentSummaries)
	{
		// The starting values are minimum widths; 9 and 4 match the "Virt name" and "Path"
		// headers, so a short title still leaves the header unclipped.
		int rowColumnNameLength = 9;
		int rowColumnPathLength = 4;
		int rowColumnTagsLength = 7;
		for (DeploymentSummary deploymentSummary : deploymentSummaries)
		{
			if (deploymentSummary.virtItem.title.length() > rowColumnNameLength)
			{
				rowColumnNameLength = deploymentSummary.virtItem.title.length();
			}
			String path = deploymentSummary.virtItem.virtItemProperties.Path;
			// A null path does not widen the column; the row prints it as "null", whose 4
			// characters fit the minimum of 4.
			if (path != null && path.length() > rowColumnPathLength)
			{
				rowColumnPathLength = path.length();
			}
			List<TagsSummary> tags = deploymentSummary.virtItem.tags;
			String tagsAsString = tagsToString(tags);
			if (tagsAsString.length() > rowColumnTagsLength)
			{
				rowColumnTagsLength = tagsAsString.length();
			}
		}

		// The tags column gets 2 extra characters for the brackets added around the list; tags
		// "a,bc" (length 4) keep the minimum of 7, so the cell is 9 wide and holds "[a,bc]"
		// padded.
		String formatString = "| %-13s | %-" + rowColumnNameLength + "s | %-" + rowColumnPathLength + "s | %-6s | %-7s | %-10s | %-" + (rowColumnTagsLength + 2) + "s |%n";
		// Each dash run must equal its column width plus the two spaces of padding, as in the 15
		// dashes around the 13-wide ID column, or the borders stop lining up with the cells.
		String horizontalSeparator = "+---------------+-" + StringUtils.repeat("-", rowColumnNameLength) + "-+-" + StringUtils.repeat("-", rowColumnPathLength) + "-+--------+---------+------------+-" + StringUtils.repeat("-", rowColumnTagsLength + 2) + "-+";

		System.out.println(horizontalSeparator);
		System.out.format(formatString, "Deployment ID", "Virt name", "Path", "Port", "Running", "Auto start", "Tags");
		System.out.println(horizontalSeparator);

		deploymentSummaries.stream().forEach(deploymentSummary -> System.out.format(formatString,
				deploymentSummary.deploymentID,
				deploymentSummary.virtItem.title,
				deploymentSummary.virtItem.virtItemProperties.Path,
				deploymentSummary.virtItem.virtItemProperties.Port,
				deploymentSummary.virtItem.running,
				deploymentSummary.virtItem.virtItemProperties.autoStart,
				"[" + tagsToString(deploymentSummary.virtItem.tags) + "]"));
		System.out.println(horizontalSeparator);
	}

	private static String tagsToString(List<TagsSummary> tags)
	{
		// An empty tag list gives "", which the row prints as "[]".
		return tags.stream().map(t -> t.name).collect(Collectors.joining(","));
	}
}
