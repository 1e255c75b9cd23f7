/*
 * Runs App in its own JVM with port COM8 mapped by a system property to a temporary file of two
 * chip lines, gathers its merged standard output and error until the process ends, and then checks
 * for a zero exit status and one "CHIP: " line per chip.
 */
package cz.drabevex.dochazka.terminal.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * App started as the README says, with COM8 pointed at a file of two frames.
 */
public class AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 30000)
    public void printsEachChipAndEnds() throws Exception {
        File chips = folder.newFile("chips.bin");
        // Each chip line is 16 characters plus LF, 17 bytes in all.
        Files.write(chips.toPath(), "0012345678ABCDEF\n0012345678ABCDE1\n".getBytes("US-ASCII"));
        // The child uses the same Java installation as the test, and the relative class path means
        // the test needs compiled classes and the project root as its working directory.
        Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djavax.comm.COM8=" + chips, "-cp", "target/classes", App.class.getName())
                .redirectErrorStream(true).start();

        // The output ends only when App's JVM does.
        List<String> lines = new ArrayList<String>();
        BufferedReader output = new BufferedReader(new InputStreamReader(app.getInputStream()));
        // Reading to the end before waitFor keeps the child from blocking on a full output pipe;
        // if App never exits, the 30 second timeout fails the test.
        for (String line = output.readLine(); line != null; line = output.readLine()) {
            lines.add(line);
        }
        assertEquals(0, app.waitFor());
        // Passing the whole output as the message shows what App printed when a chip is missing.
        assertTrue(lines.toString(), lines.contains("CHIP: 0012345678ABCDEF"));
        assertTrue(lines.toString(), lines.contains("CHIP: 0012345678ABCDE1"));
    }

}
