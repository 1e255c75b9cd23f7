/*
 * Reads fixed-length chip numbers from a serial port on a dedicated thread and hands them to a
 * caller-supplied task through a shared queue. start launches the reader thread, then schedules
 * the task at a fixed rate on a one-thread scheduler; each run polls the queue once and passes the
 * result, possibly null, to processChip. finish interrupts the reader, cancels the task and waits
 * for the reader to exit, which closes the port. A static running flag makes a new reader return
 * at once while another is marked running.
 */
package cz.drabevex.dochazka.terminal.comm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

public final class CommHelper {
   
    protected final static Logger log = Logger.getLogger(CommHelper.class
            .getSimpleName());

    /**
     * Unbounded hand-off: the reader thread puts each trimmed chip and each task run polls one, so
     * chips that arrive faster than actionRate pile up here.
     */
    protected final LinkedBlockingQueue<String> data = new LinkedBlockingQueue<String>();

    private ScheduledExecutorService scheduler;
    
    private ScheduledFuture<?> taskHandle;
    
    private Thread commThread;
        
    protected int baudRate = 9600; // baudRate;
    protected int connectionTimeout = 2000; // timeout;
    protected int checkMillis = 200; // checkMillis;
    protected int pollMillis = 200;
    /**
     * Period in seconds between task runs; with the default 1 s and a 200 ms poll, each run ends
     * well before the next begins.
     */
    protected int actionRate = 1;

    protected String portName = "COM8"; // com port;

    /**
     * Static, so every instance shares it: it is the byte count a read waits for, and also the
     * reader buffer size, which is fixed when a port session begins, so a later change moves only
     * the wait threshold.
     */
    public static int estimatedLength = 17;

    /**
     * Static and volatile, so all threads and instances see one value; run sets it and clears it
     * in its finally.
     */
    protected static volatile boolean running = false;    

    public void start(ChipTask chipTask) {
        if (chipTask == null) {
            throw new IllegalArgumentException("Task parameter must not be null");
        }
        
        commThread = new Thread(new ChipReadTask());
        commThread.start();
        
        // This must come before scheduling because ChipTask.run dereferences comm; the first run
        // comes one second later, then one every actionRate seconds.
        chipTask.setComm(this);
        // finish() shuts the scheduler down, so each start gets its own.
        scheduler = Executors.newScheduledThreadPool(1);
        taskHandle = scheduler.scheduleAtFixedRate(chipTask, 1, actionRate, TimeUnit.SECONDS);
        
    }
    
    public void finish() {
        // Interrupting ends the reader at its next sleep; running is reset in run's finally, and
        // waiting for that lets a later start read again.
        commThread.interrupt();
        // cancel(true) interrupts a run in progress; ChipTask.run swallows that interrupt, so a
        // waiting poll just ends.
        taskHandle.cancel(true);
        scheduler.shutdown();
        try {
            // Waits until the reader has closed the port and cleared running; if the caller is
            // interrupted while waiting, its flag is restored and finish returns without waiting
            // further.
            commThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reads chip numbers from the serial port and puts them to the queue
     */
    public class ChipReadTask implements Runnable {

        public void run() {

            // This return comes before the try, so the other reader's flag stays set.
            if (running) {
                return;
            }

            running = true;

            CommPortIdentifier portId = null;
            try {
                // if portName does not exists anymore,
                // try iterate through all available ports
                // and use last COM*
                try {
                    portId = CommPortIdentifier.getPortIdentifier(portName);

                } catch (NoSuchPortException nspe) {
                    log.warning("No such port: " + portName);
                    Enumeration<CommPortIdentifier> identifiers = CommPortIdentifier
                            .getPortIdentifiers();
                    while (identifiers.hasMoreElements()) {
                        CommPortIdentifier ci = identifiers.nextElement();
                        log.finer("found: " + ci.getName());
                        if (ci.getName().startsWith("COM")) {
                            // we will use last found COM*
                            portId = ci;
                        }
                    }
                }

                if (portId != null) {
                    // The fallback keeps the last COM-prefixed identifier the enumeration yields;
                    // for example, with COM8 missing and COM1 then COM3 listed, COM3 is used and
                    // stored for later starts.
                    if (!portId.getName().equals(portName)) {
                        portName = portId.getName();
                    }
                    readFromSerialPort(portId);

                } else {
                    log.warning("Cannot find any COM port");
                }

            } catch (PortInUseException piue) {
                log.warning("Port in use: " + portName);
                return;
            } finally {
                running = false;
            }
        }

        private void readFromSerialPort(CommPortIdentifier portId)
                throws PortInUseException {

            SerialPort serialPort = null;
            InputStream inputStream = null;

            byte buffer[] = new byte[estimatedLength];

            try {
                // Waits up to connectionTimeout ms for another owner to release the port;
                // PortInUseException passes up to run, whose finally still clears running.
                serialPort = (SerialPort) portId.open("ACSReader",
                        connectionTimeout);

                // get the serial data stream
                try {
                    inputStream = serialPort.getInputStream();
                } catch (IOException ioe) {
                    log.log(Level.WARNING, "Port open error", ioe);
                }

                if (inputStream != null) {
                    initSerialPort(serialPort);
                    try {
                        // finish ends this loop through its interrupt, which surfaces as
                        // InterruptedException from the inner read's sleep; the finally below then
                        // closes the port.
                        while (running) {
                            readFromSerialPort(inputStream, buffer);
                        }
                        return;
                    } catch (InterruptedException ie) {
                        log.log(Level.FINE,
                                "interrupted while reading data from port", ie);
                    }
                }

            } finally {
                if (serialPort != null) {
                    serialPort.close();
                }
            }

        }
        
        private void readFromSerialPort(InputStream inputStream, byte buffer[])
                throws InterruptedException {

            try {
                log.finer("reading from serialPort");
                
                int available = 0;
                // Checks every checkMillis ms until at least estimatedLength bytes are buffered;
                // for example, with 17 expected and 20 available it reads 17 and leaves 3 toward
                // the next chip.
                while (true) {
                    Thread.sleep(checkMillis);
                    
                    available = inputStream.available();
                    log.finer("available: " + available);                    
                    if (available < estimatedLength) {
                        continue;
                    } else {
                        break;
                    }                    
                }

                log.finer("reading");
                int count = inputStream.read(buffer);
                if (count != estimatedLength) {
                    log.finer("readCount = " + count);
                }

                // Decodes the whole buffer with the platform default charset, even after a short
                // read; trim then drops leading and trailing spaces and control characters such as
                // CR and LF.
                String chip = new String(buffer);
                chip = chip.trim();

                log.finer("put to queue: " + chip);
                // On an unbounded queue put never waits for space, but it throws
                // InterruptedException if the thread is already interrupted.
                data.put(chip);

            } catch (IOException ioe) {
                log.log(Level.WARNING, "Error while reading from port", ioe);
            }

        }

        private void initSerialPort(SerialPort serialPort) {
            boolean resetSpeed = false;
            // Retries every 100 ms until the parameters take or the reader is interrupted.
            while (resetSpeed == false) {
                try {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // finish() stops the reader: keep the interrupt, so the read loop ends
                        Thread.currentThread().interrupt();
                        // Returning here skips carrier detect setup; the kept interrupt makes the
                        // read loop's first sleep throw at once.
                        return;
                    }
                    log.finer("Trying to set serial params...");
                    serialPort.setSerialPortParams(baudRate,
                            SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                            SerialPort.PARITY_NONE);
                    resetSpeed = true;
                    log.finer("Serial parameters set!");
                } catch (Exception ex) {
                    log.log(Level.WARNING,
                            "SetSerialPortParams failed!...");
                }
            }

            // enable carrier detect notification
            try {
                serialPort.notifyOnCarrierDetect(true);
            } catch (Exception ex) {
                log.log(Level.WARNING, "Error setting event notification:", ex);
            }

        }             

    }
    
    public abstract static class ChipTask implements Runnable {
    
        private CommHelper comm;
        
        public void setComm(CommHelper comm) {
            this.comm = comm; 
        }
        
        /**
         * Each run takes at most one chip, so a backlog drains at one chip per actionRate seconds;
         * an interrupt from cancel ends the run without calling processChip.
         */
        public void run() {
            String chip = null;
            try {
                log.finer("polling queue");
                chip = comm.data.poll(comm.pollMillis, TimeUnit.MILLISECONDS);
                log.finer("returned data from queue");
                
                if (chip != null) {
                    log.finer("chip: " + chip);
                }
                processChip(chip);
                
            } catch (InterruptedException e) {
            }
        } 

        /**
         * Runs on the scheduler thread once per period, with null when no chip arrived within
         * pollMillis.
         */
        protected abstract void processChip(String chip);
    }



    /** Getters and setters */
    public String getPortName() {
        return portName;
    }

    /**
     * run reads this when the reader thread starts, so a change takes effect at the next start.
     */
    public void setPortName(String portName) {
        this.portName = portName;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getCheckMillis() {
        return checkMillis;
    }

    public void setCheckMillis(int checkMillis) {
        this.checkMillis = checkMillis;
    }

    public int getPollMillis() {
        return pollMillis;
    }

    public void setPollMillis(int pollMillis) {
        this.pollMillis = pollMillis;
    }

    public int getActionRate() {
        return actionRate;
    }

    /**
     * Only start reads this, so a change applies to the next start.
     */
    public void setActionRate(int actionRate) {
        this.actionRate = actionRate;
    }

    public static int getEstimatedLength() {
        return estimatedLength;
    }

    /**
     * This changes the value for every instance; a running reader keeps its buffer size.
     */
    public static void setEstimatedLength(int estimatedLength) {
        CommHelper.estimatedLength = estimatedLength;
    }

}
