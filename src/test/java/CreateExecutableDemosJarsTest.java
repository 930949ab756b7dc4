/*
 * Runs the jars target of example/build.xml through a real Ant project whose build property points
 * at a per-test temporary folder. Tests either run the target and inspect the resulting jar,
 * change the demojars attributes before running, or build the task alone to check its validation
 * messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.UnknownElement;
import org.apache.tools.ant.types.FileSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the task through Ant on example/build.xml, writing into a temporary folder. */
public class CreateExecutableDemosJarsTest
{
	@Rule
	public TemporaryFolder build = new TemporaryFolder();

	private Project example()
	{
		Project project = new Project();
		// Set before init and parsing so the build file resolves build to the temporary folder.
		project.setUserProperty("build", build.getRoot().getPath());
		project.init();
		// Surefire passes its own basedir, which Ant would otherwise take over the build file's folder.
		project.setBasedir("example");
		ProjectHelper.configureProject(project, new File("example/build.xml"));
		return project;
	}

	@Test
	public void writesRunnableJarNextToClass() throws Exception
	{
		example().executeTarget("jars");
		File jar = new File(build.getRoot(), "demo/main.jar");
		try (JarFile jarFile = new JarFile(jar))
		{
			Attributes manifest = jarFile.getManifest().getMainAttributes();
			assertEquals("demo.Hello", manifest.getValue("Main-Class"));
			// The jar sits in demo/, so each Class-Path entry climbs back with ../ to the build
			// root.
			assertEquals("../ ../inventor.properties ../lib/a.jar ../lib/b.jar", manifest.getValue("Class-Path"));
		}
		// Merging stderr makes any launch error appear as the line read below.
		Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", jar.getPath())
				.redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(java.getInputStream()));
		assertEquals("Hello from demo.Hello", output.readLine());
		assertEquals(0, java.waitFor());
	}

	@Test
	public void namesJarByJarFileName() throws Exception
	{
		Project project = example();
		// Before execution the target holds UnknownElement placeholders, so the attribute goes on
		// their wrapper and is applied when the task is configured.
		for (Task task : project.getTargets().get("jars").getTasks())
			if (task.getTaskName().equals("demojars"))
				((UnknownElement) task).getWrapper().setAttribute("jarfilename", "run.jar");
		project.executeTarget("jars");
		assertTrue(new File(build.getRoot(), "demo/run.jar").isFile());
		assertFalse(new File(build.getRoot(), "demo/main.jar").exists());
	}

	@Test
	public void failsWithoutFilesetOrFilelist()
	{
		CreateExecutableDemosJars task = (CreateExecutableDemosJars) example().createTask("demojars");
		assertFails(task, "fileset not sets");
		// The fileset is checked first, so the filelist message only appears once one is added.
		task.addFileset(new FileSet());
		assertFails(task, "jar filelist not set");
	}

	private static void assertFails(Task task, String message)
	{
		try
		{
			task.perform();
			// fail throws an AssertionError, which the catch below doesn't take.
			fail("no BuildException");
		}
		catch (BuildException e)
		{
			assertEquals(message, e.getMessage());
		}
	}
}
