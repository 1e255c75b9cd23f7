/*
 * Prints each chip number that the scheduled poll delivers, and skips the null passed when a poll
 * times out.
 */
package cz.drabevex.dochazka.terminal.applet;

import cz.drabevex.dochazka.terminal.comm.CommHelper;

public class ChipNumberTestTask extends CommHelper.ChipTask {

    @Override
    protected void processChip(String chip) {        
        if (chip != null) {
            System.out.println("CHIP: " + chip);
        }                      
    }

}
