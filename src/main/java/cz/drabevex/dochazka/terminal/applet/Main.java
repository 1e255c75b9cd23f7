/*
 * Browser applet that loads the Windows serial driver and ties the chip reader to its lifecycle:
 * start begins feeding chips into the page, and stop and destroy end reading.
 */
package cz.drabevex.dochazka.terminal.applet;

import cz.drabevex.dochazka.terminal.comm.CommHelper;

import java.applet.Applet;

import javax.comm.CommDriver;

public class Main extends Applet {

    private static final long serialVersionUID = 1L;

    
    private CommHelper comm;
    
    @Override
    public void init() {
        super.init();
        
        
        String driverName = "com.sun.comm.Win32Driver";
        try {
            // Any failure here, including a missing driver class, is swallowed, and init still
            // creates the helper.
            CommDriver driver = (CommDriver) Class.forName(driverName)
                    .newInstance();
            driver.initialize();
        } catch (Throwable th) {
            // driver initialization failure is ignored
        }        
        
        comm = new CommHelper();
        
    }

    @Override
    public void start() {
        super.start();
        if (comm != null) {
            comm
                    .start(new UpdateChipNumberTask(this));
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (comm != null) {
            comm.finish();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (comm != null) {
            // Because stop runs before destroy, finish runs twice; the repeat finds the reader
            // already ended and the scheduler already shut down.
            comm.finish();
            comm = null;
        }
    }

}
