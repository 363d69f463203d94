/*
 * Contract for one CLI action: getName is the command-line option that selects it, and execute
 * runs it against the server API.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;

import org.apache.commons.cli.CommandLine;

public interface CliCommand
{
	String getName();

  void execute( CommandLine commandLine, VirtServerApi virtServerApi ) throws ApiException;
}
