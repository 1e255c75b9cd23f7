/*
 * Runs the serial chip reader from the command line for ten seconds, printing each chip through
 * the test task, then stops the reader and its scheduler.
 */
package cz.drabevex.dochazka.terminal.applet;

import cz.drabevex.dochazka.terminal.comm.CommHelper;

public class App {

    public static void main(String[] args) throws InterruptedException {
        
        System.out.println("create helper");
        CommHelper comm = new CommHelper();
        System.out.println("start");
        comm.start(new ChipNumberTestTask());

        System.out.println("sleep");
        Thread.sleep(10000);
        
        
        System.out.println("finish");
        comm.finish();
        
        
    }

    
}
