/*
 * Runs each of the module's Ant tasks through AntRun in a fresh temporary folder. Each test checks
 * the properties, references or log the task leaves, and the message of the BuildException it
 * raises on bad input.
 */
package com.velvevo.scant;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TasksTest {

	@TempDir
	File fDir;

	/**
	 * The project is configured before assertThrows, so only an exception from running target t is
	 * caught and checked.
	 */
	BuildException fails(String pTarget) throws Exception {
		AntRun vAnt = new AntRun(fDir, pTarget);
		return assertThrows(BuildException.class, vAnt::run);
	}

	@Test
	public void antRefFetchCopiesRefsUnderPrefixWithInheritedProperties() throws Exception {
		// The sub-build's path uses ${lib}, which resolves only if inheritProperties passes lib
		// in.
		Files.writeString(new File(fDir, "sub.xml").toPath(), "<project><path id='libs'><pathelement location='${lib}/a.jar'/></path></project>");
		// The sub-build does not define 'none', yet the run still succeeds and copies libs as
		// ext.libs.
		Path vPath = new AntRun(fDir, "<property name='lib' value='/opt/l'/>"
				+ "<getAntRef antfile='sub.xml' refs='none, libs' prefix='ext.' inheritProperties='lib'/>").run().getReference("ext.libs");
		assertArrayEquals(new String[] { new File("/opt/l/a.jar").getPath() }, vPath.list());
		// missing.xml is never written, and the task reports this through the antfile message.
		assertTrue(fails("<getAntRef antfile='missing.xml' refs='libs'/>").getMessage().startsWith("Attribute antfile is required"));
	}

	@Test
	public void checkFsSynchReportsWhatTheOtherJvmWrote() throws Exception {
		AntRun vAnt = new AntRun(fDir, "<checkFsSynch file='fs.test'/>");
		vAnt.run();
		String vLog = vAnt.fLog.toString();
		assertTrue(vLog.contains("Step 2 : synch datas and metas : last modif updated : "), vLog);
		// "\nStep 1" can only match inside a single message, because messages are joined with '|'.
		assertTrue(vLog.contains("stream '0' : ok\nStep 1") && vLog.contains("stream '2' : ok"), vLog);
	}

	@Test
	public void doWhileRunsActionsWhileConditionHoldsUpToItsLimit() throws Exception {
		// try takes the values 0, 1 and 2 on the three passes. On pass 2 the condition sets done,
		// not-isset turns false and the loop ends within maxRetry 3.
		AntRun vAnt = new AntRun(fDir, "<doWhile maxRetry='3' retryDelay='0' retryProperty='try'><not><isset property='done'/></not>"
				+ "<actions><echo>a${try}</echo><condition property='done'><equals arg1='${try}' arg2='2'/></condition></actions></doWhile>");
		vAnt.run();
		assertEquals("a0|a1|a2|", vAnt.fLog.toString());
		// A condition that stays true beyond maxRetry fails the build rather than leaving the loop
		// quietly.
		assertEquals("Attempt limit reached...", fails("<doWhile maxRetry='2' retryDelay='0'><istrue value='true'/><actions><echo>x</echo></actions></doWhile>").getMessage());
		assertEquals("Un condition doit être spécifiée", fails("<doWhile><actions/></doWhile>").getMessage());
		assertEquals("Une seule condition doit être spécifiée", fails("<doWhile><istrue value='true'/><isfalse value='true'/><actions/></doWhile>").getMessage());
	}

	@Test
	public void jsonPropertyMapsDocumentToPropertiesOrFailsToParse() throws Exception {
		Files.writeString(new File(fDir, "a.json").toPath(), "{\"a\":[true,{\"b\":2}],\"c\":null}");
		org.apache.tools.ant.Project vProject = new AntRun(fDir, "<jsonProperty file='a.json' prefix='p.'/>").run();
		// Array items are keyed by their index and nested keys are joined with dots, so {"b":2}
		// inside a[1] becomes p.a.1.b.
		assertEquals("true", vProject.getProperty("p.a.0"));
		assertEquals("2", vProject.getProperty("p.a.1.b"));
		// A JSON null becomes an empty string, not an unset property.
		assertEquals("", vProject.getProperty("p.c"));
		// The JSON is read from property j instead of a file, and the missing colon makes it fail
		// to parse.
		assertTrue(fails("<property name='j' value='{\"a\" 1}'/><jsonProperty jsonProp='j'/>").getMessage().startsWith("Failed to parse"));
	}
}
