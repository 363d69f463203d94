/*
 * Holds the settings for one deployment request: project file, virt name, action, port, auto start
 * and project password. The constructor is private, so instances come only from the nested
 * Builder's fluent setters. Fields left unset stay null, except action, which starts as DEPLOY.
 */
package com.welvitro.virtservercli;

import java.io.File;

public class VirtDeployment
{
	public enum Action
	{
		DEPLOY("deployed"),
		REPLACE("replaced"),
		CLONE("cloned");

		/**
		 * Past-tense word for the action, e.g. REPLACE gives "replaced".
		 */
		private String actionNamePast;
		Action(String actionNamePast) { this.actionNamePast = actionNamePast; }
		public String getActionNamePast() { return actionNamePast; }
	}

	private File projectFile;
	private String virtName;

	private Action action = Action.DEPLOY;

	/**
	 * Boxed so that an unset port stays null and can be told apart from a given value.
	 */
	private Integer port;

	private Boolean autoStart;

	private String projectPassword;

	private VirtDeployment()
	{
	}

	public File getProjectFile()
	{
		return projectFile;
	}

	public String
	getVirtName()
	{
		return virtName;
	}

	public String getProjectPassword()
	{
		return projectPassword;
	}

	public Action getAction()
	{
		return action;
	}

	public Integer getPort()
	{
		return port;
	}

	public Boolean
	isAutoStart() { return autoStart; }



	public static class Builder
	{
		/**
		 * The builder fills one instance in place, so build returns that same object each time,
		 * and any with call made after build changes the object already returned.
		 */
		private final VirtDeployment virtDeployment;

		public Builder()
		{
			this.virtDeployment = new VirtDeployment();
		}

		public Builder withProjectFile(File projectFile)
		{
			this.virtDeployment.projectFile = projectFile;
			return this;
		}

		public Builder withVirtName(String virtName)
		{
			this.virtDeployment.virtName = virtName;
			return this;
		}

		public Builder withPort(Integer port)
		{
			this.virtDeployment.port = port;
			return this;
		}

		/**
		 * Passing null replaces the DEPLOY default with null.
		 */
		public Builder withAction(Action action)
		{
			this.virtDeployment.action = action;
			return this;
		}

		public Builder autoStart(Boolean autoStart)
		{
			this.virtDeployment.autoStart = autoStart;
			return this;
		}

		public Builder withProjectPassword(String projectPassword)
		{
			this.virtDeployment.projectPassword = projectPassword;
			return this;
		}

		public VirtDeployment build()
		{
			return virtDeployment;
		}
	}
}
