/*
 * Error body holding a message; only reflection can fill the field.
 */
package com.welvitro.virtservercli.commands;

public class ErrorResponse
{
	private String message;

	public String getMessage()
	{
		return message;
	}
}
