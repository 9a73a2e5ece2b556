/*
 * Stand-in for the applet's host, a browser's Java plug-in, which can't run here: it puts the
 * applet into a Frame, gives it its page's URL (document and code base) and parameters, calls
 * init() and start(), and prints the status line and the pages that a browser would open.
 * Closing the frame calls stop() and destroy() and ends the program.
 * Usage: java AppletHost CLASS PAGE_URL [NAME=VALUE ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings({"deprecation", "removal"})
public class AppletHost implements AppletStub, AppletContext
 {
	final Frame frame = new Frame();
	final Applet applet;
	final URL page;
	final Map<String, String> params = new HashMap<>();

	AppletHost(String[] args) throws Exception {
		applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		page = new URL(args[1]);
		for (int i = 2; i < args.length; i++)
			params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		applet.setStub(this);
		frame.setTitle(args[0]);
		frame.add(applet);
		frame.setSize(560, 460);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		applet.init();
		applet.start();
		frame.setVisible(true);
	}

	public static void main(String[] args) throws Exception {
		new AppletHost(args);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		return page;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("Show document: " + url + " in " + target);
	}

	public void showStatus(String status) {
		System.out.println("Status: " + status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
