/*
 * Stand-in for the web page and the browser's Java Plug-in that load an applet:
 * AppletPage <applet class name> creates the applet by that name, as an <applet code=...> tag
 * names it, calls init() and start(), waits until a line or the end of standard input (the page
 * is closed), then calls stop() and destroy(). It shows no window.
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AppletPage {

    public static void main(String[] args) throws Exception {
        Applet applet = (Applet) Class.forName(args[0]).newInstance();
        applet.init();
        applet.start();
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        applet.stop();
        applet.destroy();
    }

}
