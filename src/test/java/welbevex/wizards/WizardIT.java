/*
 * Launches the IDE through the eclipse/run script with the packaged test bundle, whose
 * WizardDriver runs the wizard and then closes the workbench. It then checks the files written
 * into a fresh workspace and the combined log. It waits up to fifteen minutes and kills the
 * process tree if the IDE is still running, and reads the log before asserting so that a timeout
 * still reports what the IDE printed.
 */
package welbevex.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the IDE with eclipse/run, the plug-in and the test bundle (WizardDriver), and reads back
 * what the Generate ESQL wizard wrote into the workspace.
 */
public class WizardIT {

	@Test
	public void generateEsqlFromTheSelectedMap() throws Exception {
		File workspace = new File("target/wizard-workspace").getAbsoluteFile();
		File log = new File("target/wizard-it.log");
		ProcessBuilder builder = new ProcessBuilder("bash", "eclipse/run", "target/welbevex-1.0.0-tests.jar");
		builder.environment().put("WORKSPACE", workspace.getPath());
		builder.redirectErrorStream(true).redirectOutput(log);
		// The workspace is deleted first so the maps project can be created anew on each run.
		new ProcessBuilder("rm", "-rf", workspace.getPath()).start().waitFor();
		Process eclipse = builder.start();
		boolean closed = eclipse.waitFor(15, TimeUnit.MINUTES);
		if (!closed) {
			// Descendants are killed first, since the script's children could outlive bash.
			eclipse.descendants().forEach(ProcessHandle::destroyForcibly);
			eclipse.destroyForcibly();
		}
		String output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue("the workbench did not close in time:\n" + output, closed);
		assertTrue(output, output.contains("WizardDriver: done"));
		String esql = new String(Files.readAllBytes(new File(workspace, "maps/Generated_order.esql").toPath()), "UTF-8");
		// A single module header means the third run replaced the edited file rather than adding
		// to it.
		assertEquals(esql, 1, esql.split("CREATE COMPUTE MODULE order_Compute\n", -1).length - 1);
		assertTrue(esql, esql.contains("DECLARE OutBodyRef REFERENCE TO OutputRoot.XMLNSC;\n"));
		// MRM input comes from the page defaults, while XMLNSC output and OutBodyRef come from the
		// choices made in the third run.
		assertTrue(esql, esql.contains("IF InputRoot.MRM.Type = 'A' AND InputRoot.MRM.Qty > 5 THEN\n"));
		assertTrue(esql, esql.contains("SET OutBodyRef.Result.Size = 'BIG';\n"));
		assertTrue(esql, esql.endsWith("END MODULE;"));
		// This is the error from the second run, on the output that was edited outside the
		// workbench.
		assertTrue(output, output.contains("WizardDriver: error shown: "));
		assertTrue(output, output.contains("out of sync with the file system"));
		esql = new String(Files.readAllBytes(new File(workspace, "maps/Generated_order_msgmap.esql").toPath()), "UTF-8");
		assertTrue(esql, esql.contains("CREATE COMPUTE MODULE order_msgmap_Compute\n"));
	}
}
