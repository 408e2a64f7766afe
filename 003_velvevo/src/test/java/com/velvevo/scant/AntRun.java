/*
 * Builds an Ant project from a generated build.xml whose only target wraps the given markup. It
 * registers itself as the project's build listener, so every message of info level or higher is
 * collected in fLog. The constructor writes, initializes and configures the project, and run()
 * then executes target t. A test reads fLog or the project's properties after run() returns.
 */
package com.velvevo.scant;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/** Runs target "t" of a build file that declares the module's tasks, as Ant does; keeps its info log. */
public class AntRun implements BuildListener {

	/**
	 * Each kept message is followed by '|', so two echoes of a and b read "a|b|".
	 */
	public final StringBuilder fLog = new StringBuilder();
	public final Project fProject = new Project();

	public AntRun(File pDir, String pTarget) throws IOException {
		File vFile = new File(pDir, "build.xml");
		// Overwrites any build.xml already in pDir, and pTarget is inserted as is, so it must be
		// well-formed XML content.
		Files.writeString(vFile.toPath(), "<project default='t'>"
				+ "<taskdef name='getAntRef' classname='com.velvevo.scant.AntRefFetch'/>"
				+ "<taskdef name='checkFsSynch' classname='com.velvevo.scant.CheckFsSynch'/>"
				+ "<taskdef name='doWhile' classname='com.velvevo.scant.DoWhile'/>"
				+ "<taskdef name='jsonProperty' classname='com.velvevo.scant.JsonProperty'/>"
				+ "<taskdef name='scserver' classname='com.velvevo.scant.batch.ScServerTask'/>"
				+ "<target name='t'>" + pTarget + "</target></project>");
		// Added before init and configureProject, so messages logged while the file is parsed are
		// collected too.
		fProject.addBuildListener(this);
		fProject.init();
		fProject.setBaseDir(pDir);
		// Set as a user property, as the Ant launcher does, so the build file cannot override it.
		fProject.setUserProperty("ant.file", vFile.getAbsolutePath());
		ProjectHelper.configureProject(fProject, vFile);
	}

	/** Runs target t and returns the project. */
	public Project run() {
		fProject.executeTarget("t");
		return fProject;
	}

	public void messageLogged(BuildEvent pEvent) {
		// Ant numbers priorities from most urgent (error 0, warning 1, info 2) down to verbose and
		// debug, so this keeps the first three and drops the rest.
		if (pEvent.getPriority() <= Project.MSG_INFO) fLog.append(pEvent.getMessage()).append('|');
	}

	public void buildStarted(BuildEvent pEvent) {}
	public void buildFinished(BuildEvent pEvent) {}
	public void targetStarted(BuildEvent pEvent) {}
	public void targetFinished(BuildEvent pEvent) {}
	public void taskStarted(BuildEvent pEvent) {}
	public void taskFinished(BuildEvent pEvent) {}
}
