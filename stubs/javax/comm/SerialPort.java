/*
 * Stand-in for the Java Communications API (javax.comm): an open port reads the path that its
 * setting names. The line parameters are kept, not applied; a rate below 1 baud is refused.
 */
package javax.comm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SerialPort {

    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final CommPortIdentifier portId;

    private InputStream inputStream;

    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;
    private boolean carrierDetect;

    SerialPort(CommPortIdentifier portId) {
        this.portId = portId;
    }

    public InputStream getInputStream() throws IOException {
        if (inputStream == null) {
            inputStream = new FileInputStream(portId.path);
        }
        return inputStream;
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
        // This throws IllegalArgumentException, whereas javax.comm throws the checked
        // UnsupportedCommOperationException.
        if (baudRate < 1) {
            throw new IllegalArgumentException("baud rate " + baudRate);
        }
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public void notifyOnCarrierDetect(boolean enable) {
        this.carrierDetect = enable;
    }

    /** Closes the stream and frees the port. */
    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            // the port is freed all the same
        }
        portId.close();
    }

}
