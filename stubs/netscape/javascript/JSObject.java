/*
 * Stand-in for the page's window that the browser's Java Plug-in hands an applet: each script
 * that the page is given is printed on standard output, one line each.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object eval(String script) {
        // The stub only prints the script and returns null, whereas the plug-in's eval runs it and
        // returns its result.
        System.out.println(script);
        return null;
    }

}
