/*
 * Drives CommHelper in the test JVM with a CollectingTask that queues each chip and a log handler
 * that queues each log message. Ports come from javax.comm.* properties that point at temporary
 * files written by frames(). Tests poll these queues with 5 second limits, so a missing chip or
 * message fails instead of hanging. After each test the helper is finished, the static running
 * flag is awaited, and the handler, the static frame length and every javax.comm property are
 * reset so no test leaks into the next.
 */
package cz.drabevex.dochazka.terminal.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CommHelper with a caller's own ChipTask, the ports coming from javax.comm.&lt;port name&gt; settings.
 */
public class CommHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the reader thread and drained by the test thread, so a blocking queue lets the
     * test wait for each chip.
     */
    private final BlockingQueue<String> chips = new LinkedBlockingQueue<String>();

    private final BlockingQueue<String> warnings = new LinkedBlockingQueue<String>();

    /**
     * Records every message the logger passes on, not only warnings; assertWarning skips the ones
     * that don't match.
     */
    private final Handler warningHandler = new Handler() {
        public void publish(LogRecord record) {
            warnings.add(record.getMessage());
        }
        public void flush() {
        }
        public void close() {
        }
    };

    private CommHelper helper;

    @Before
    public void listen() {
        CommHelper.log.addHandler(warningHandler);
    }

    @After
    public void finish() throws InterruptedException {
        // The helper is null when a test never assigned one.
        if (helper != null) {
            helper.finish();
        }
        awaitReaderEnd();
        CommHelper.log.removeHandler(warningHandler);
        // estimatedLength is static, so the 8 set by one test would otherwise change the frames of
        // later ones.
        CommHelper.setEstimatedLength(17);
        // getPortIdentifiers lists every javax.comm property, so leftovers would add ports to a
        // later fallback.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("javax.comm.")) {
                System.clearProperty(key);
            }
        }
    }

    @Test
    public void deliversEachChipToTheTask() throws Exception {
        System.setProperty("javax.comm.COM8", frames("0012345678ABCDEF", "0012345678ABCDE1"));
        start();
        assertEquals("0012345678ABCDEF", chips.poll(5, TimeUnit.SECONDS));
        assertEquals("0012345678ABCDE1", chips.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void fallsBackToTheLastComPortWhenTheNameIsUnknown() throws Exception {
        // The ports sort as COM1, COM3, LPT1 and there is no COM8, so the helper warns and takes
        // COM3, the last COM name, skipping LPT1.
        System.setProperty("javax.comm.COM1", frames("FIRST"));
        System.setProperty("javax.comm.COM3", frames("LAST"));
        System.setProperty("javax.comm.LPT1", frames("PRINTER"));
        start();
        assertEquals("LAST", chips.poll(5, TimeUnit.SECONDS));
        assertEquals("COM3", helper.getPortName());
        assertWarning("No such port: COM8");
    }

    @Test
    public void readsFramesOfTheLengthSetAndTrimsThem() throws Exception {
        // With length 8, frames() writes "AB12CD\r\n", 8 bytes, and the chip must arrive without
        // CR LF.
        CommHelper.setEstimatedLength(8);
        System.setProperty("javax.comm.COM8", frames("AB12CD"));
        start();
        assertEquals("AB12CD", chips.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void findsNoPortWhenNoneIsConfigured() throws Exception {
        start();
        assertWarning("Cannot find any COM port");
        assertTrue(chips.isEmpty());
    }

    @Test
    public void givesUpOnAPortInUse() throws Exception {
        System.setProperty("javax.comm.COM8", frames("0012345678ABCDEF"));
        // The test holds COM8 itself, so the helper's open waits out its 100 ms connectionTimeout
        // and gives up.
        SerialPort held = CommPortIdentifier.getPortIdentifier("COM8").open("test", 0);
        try {
            helper = new CommHelper();
            helper.connectionTimeout = 100;
            helper.start(new CollectingTask());
            assertWarning("Port in use: COM8");
            assertTrue(chips.isEmpty());
        } finally {
            // Open ports are tracked statically, so COM8 must be freed for later tests.
            held.close();
        }
    }

    @Test
    public void closesThePortWhenItsPathCannotBeOpened() throws Exception {
        // The path does not exist, so opening the port's input stream throws.
        System.setProperty("javax.comm.COM8", new File(folder.getRoot(), "missing").getPath());
        start();
        assertWarning("Port open error");
        awaitReaderEnd();
        // Opening with timeout 0 succeeds only if the helper closed COM8; otherwise
        // PortInUseException fails the test.
        CommPortIdentifier.getPortIdentifier("COM8").open("test", 0).close();
        assertTrue(chips.isEmpty());
    }

    @Test(timeout = 10000)
    public void stopsWhileTheSerialParametersAreRefused() throws Exception {
        System.setProperty("javax.comm.COM8", frames("0012345678ABCDEF"));
        helper = new CommHelper();
        // SerialPort refuses a rate below 1, so the parameters can never be set.
        helper.setBaudRate(0);
        helper.start(new CollectingTask());
        assertWarning("SetSerialPortParams failed!...");
        helper.finish();
        awaitReaderEnd();
        CommPortIdentifier.getPortIdentifier("COM8").open("test", 0).close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANullTask() {
        new CommHelper().start(null);
    }

    private void start() {
        helper = new CommHelper();
        helper.start(new CollectingTask());
    }

    /** A file of frames as the chip reader sends them: each chip padded and ended by CR LF. */
    private String frames(String... values) throws Exception {
        StringBuilder frames = new StringBuilder();
        for (String value : values) {
            // With the default 17 this is "%-15s\r\n": "FIRST" padded to 15 characters plus CR LF
            // gives 17 bytes.
            frames.append(String.format("%-" + (CommHelper.estimatedLength - 2) + "s\r\n", value));
        }
        // An unnamed newFile gives each call its own file, so several ports in one test stay
        // apart.
        File file = folder.newFile();
        Files.write(file.toPath(), frames.toString().getBytes("US-ASCII"));
        return file.getPath();
    }

    private void assertWarning(String message) throws InterruptedException {
        String warning;
        do {
            warning = warnings.poll(5, TimeUnit.SECONDS);
            assertNotNull("no warning: " + message, warning);
        } while (!warning.equals(message));
    }

    /**
     * Polls the static running flag every 10 ms and fails after 5 seconds.
     */
    private static void awaitReaderEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (CommHelper.running) {
            if (System.currentTimeMillis() > end) {
                fail("the reader is still running");
            }
            Thread.sleep(10);
        }
    }

    private class CollectingTask extends CommHelper.ChipTask {
        @Override
        protected void processChip(String chip) {
            // LinkedBlockingQueue refuses null, so a null chip is dropped.
            if (chip != null) {
                chips.add(chip);
            }
        }
    }

}
