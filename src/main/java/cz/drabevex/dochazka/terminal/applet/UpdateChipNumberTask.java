/*
 * Chip task that pushes each non-null chip into the page by evaluating JavaScript in the applet's
 * window, which sets, signals and focuses the element returned by $View('chip') if one exists.
 */
package cz.drabevex.dochazka.terminal.applet;

import cz.drabevex.dochazka.terminal.comm.CommHelper;

import java.applet.Applet;

import netscape.javascript.JSObject;

public class UpdateChipNumberTask extends CommHelper.ChipTask {

    private Applet applet;
    
    public UpdateChipNumberTask(Applet applet) {
        this.applet = applet;
    }
    
    @Override
    protected void processChip(String chip) {       
        if (chip != null) {
            // escape the value so it stays inside the JavaScript string literal
            String escaped = chip.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\r", "\\r").replace("\n", "\\n");
            JSObject win = JSObject.getWindow(applet);
            win
                    .eval("var chipElt = $View('chip'); if (chipElt) { chipElt.setValue('"
                            + escaped
                            + "'); "
                            + " chipElt.changeValue('"
                            + escaped
                            + "'); chipElt.focusElement(); }");
        }
    }

}
