import java.applet.Applet;
import java.awt.Component;

//base of the applets: each control is placed by pixel coordinates
public class BApplet extends Applet
 {
	private static final long serialVersionUID = 1L;

	public void init() {
		setLayout(null);
	}

	public void addPosition(Component c, int x, int y, int w, int h) {
		add(c);
		c.setBounds(x,y,w,h);
	}
}
