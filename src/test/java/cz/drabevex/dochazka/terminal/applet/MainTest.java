/*
 * Runs the Main applet in the test JVM through init and start, as the page would. COM8 points at a
 * two-chip file, and System.out is swapped for a buffer where JSObject.eval prints each script.
 * The test polls that buffer until the second chip's changeValue script shows, then stops and
 * destroys the applet and checks both scripts for each chip.
 */
package cz.drabevex.dochazka.terminal.applet;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The applet as the page runs it; the stand-in page window prints each script it is given.
 */
public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 20000)
    public void pushesEachChipEscapedIntoThePage() throws Exception {
        File chips = folder.newFile("chips.bin");
        // The second chip holds a single quote and one backslash, both 16 characters long like the
        // first, to exercise escaping.
        Files.write(chips.toPath(), "0012345678ABCDEF\nO'BR\\IEN-0000042\n".getBytes("US-ASCII"));
        System.setProperty("javax.comm.COM8", chips.getPath());
        PrintStream console = System.out;
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // Auto-flush makes each println reach the buffer at once, so the polling below sees it.
        System.setOut(new PrintStream(page, true));
        Main applet = new Main();
        try {
            applet.init();
            applet.start();
            // The Java literal is the text changeValue('O\'BR, the escaped quote; if it never
            // appears, the 20 second timeout ends the test.
            while (!page.toString().contains("changeValue('O\\'BR")) {
                Thread.sleep(100);
            }
        } finally {
            // The finally block restores the console and stops the applet even when the wait
            // fails.
            applet.stop();
            applet.destroy();
            System.setOut(console);
        }
        String scripts = page.toString();
        assertTrue(scripts, scripts.contains("setValue('0012345678ABCDEF')"));
        assertTrue(scripts, scripts.contains("changeValue('0012345678ABCDEF')"));
        // The literal stands for O\'BR\\IEN: the quote gets a backslash and the backslash is
        // doubled.
        assertTrue(scripts, scripts.contains("setValue('O\\'BR\\\\IEN-0000042')"));
        assertTrue(scripts, scripts.contains("changeValue('O\\'BR\\\\IEN-0000042')"));
    }

}
