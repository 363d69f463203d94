/*
 * Holds one instance of each command and picks the one whose name matches an option present on the
 * parsed command line. findCommand lets a caller test for a match. execute repeats the lookup and
 * runs the command it finds.
 */
package com.welvitro.virtservercli.commands;

import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.tools.CommonTools;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;

public class CommandManager
{
	private static final String CANNOT_FIND_COMMAND_TO_EXECUTE_ERROR_MESSAGE = "Cannot find command to execute.";
	private List<CliCommand> commandsList;
  {
		commandsList = new ArrayList<>(  );
  }

	/**
	 * List order decides ties: if a command line carries several command options, find returns the
	 * first listed. For example, virt enumeration wins over user enumeration.
	 */
	public CommandManager()
	{
		// all commands:
		commandsList.add( new EnumerateVirtsCommand() );
		commandsList.add( new EnumerateUsersCommand() );
		commandsList.add( new GetServerNameCommand() );
		commandsList.add( new SetServerNameCommand() );
		commandsList.add( new AddUserCommand() );
		commandsList.add( new EditUserCommand() );
		commandsList.add( new DeleteUserCommand() );
		commandsList.add( new ActivateLicenseCommand() );
		commandsList.add( new DeactivateLicenseCommand() );
		commandsList.add( new GetLicenseCommand() );
	}

	/**
	 * Linear scan over the list; returns null when no command option is present.
	 */
	private CliCommand find( CommandLine commandLine )
	{
		for( CliCommand command : commandsList ) {
			if ( commandLine.hasOption( command.getName() ) ) {
				return command;
			}
		}
		return null;
	}

	public boolean findCommand( CommandLine commandLine )
	{
		return find(commandLine) != null;
	}

	public void execute( CommandLine commandLine, VirtServerApi virtServerApi ) throws ApiException
	{
		CliCommand command = find(commandLine);
		if (command == null) {
			CommonTools.exitWithErrorMessage(CANNOT_FIND_COMMAND_TO_EXECUTE_ERROR_MESSAGE);
		}
		command.execute( commandLine, virtServerApi );
	}
}
