import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

//the error dialog of PostPay: a message and an OK button that hands back to the applet
public class PayErr extends Dialog
 {
	private static final long serialVersionUID = 1L;

	private PostPay applet;
	Label message = new Label("");
	Button ok = new Button("OK");

	public PayErr(Frame parent, PostPay app) {
		super(parent,false);
		applet=app;
		add("Center",message);
		add("South",ok);
	}

	public void myshow() {
		message.setText("");
	}

	public void setlabel(String msg) {
		message.setText(msg);
	}

	public boolean action(Event evt, Object what) {
		if (evt.target==ok)
			applet.removeError();
		return true;
	}

	public boolean handleEvent(Event evt) {
		if (evt.id==Event.WINDOW_DESTROY){
			applet.removeError();
			return true;
		}
		return super.handleEvent(evt);
	}
}
