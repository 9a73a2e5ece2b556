/*
 * Drives PostPay end to end: each test copies the sample data into a temporary folder, starts
 * MillServer on a free port over it, and opens the applet through AppletHost with a page URL on
 * that server. Tests act only through the applet's controls, pressing buttons with synthetic
 * action events, and read results from labels, the allocation list, the visible PayErr dialog,
 * what AppletHost prints and the balances MillServer writes back into file1.txt. The helpers build
 * on one another: spread selects, edits and updates one allocation through press, and
 * error_message closes the dialog it reads so that the next step finds the applet enabled again.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

//PostPay in the host stand-in, talking to the mill scripts' stand-in over a copy of the sample data
class PostPayTest {
	/**
	 * Postings rewrite file1.txt, so every test works on its own copy and the sample files stay
	 * untouched.
	 */
	@TempDir
	Path data;
	HttpServer server;
	List<AppletHost> hosts = new ArrayList<>();
	AppletHost host;
	PostPay pay;

	//each test runs on the event dispatch thread, as the applet's events do
	@RegisterExtension
	static InvocationInterceptor on_event_thread = new InvocationInterceptor() {
		// Runs the test body inside invokeAndWait and rethrows what it threw on the JUnit thread,
		// so a failed assertion reaches JUnit as itself and not wrapped by the event queue.
		public void interceptTestMethod(Invocation<Void> test, ReflectiveInvocationContext<Method> method, ExtensionContext context) throws Throwable {
			Throwable[] thrown = new Throwable[1];
			EventQueue.invokeAndWait(() -> {
				try {
					test.proceed();
				} catch (Throwable t) {
					thrown[0] = t;
				}
			});
			if (thrown[0] != null)
				throw thrown[0];
		}
	};

	@BeforeEach
	void start_server() throws Exception {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		for (Path p : Files.newDirectoryStream(Paths.get("stubs/data")))
			Files.copy(p, data.resolve(p.getFileName()));
		// Port 0 lets the system pick a free port; open reads it back from the server's address.
		server = MillServer.start(0, data);
	}

	@AfterEach
	void stop() {
		// A test may open the applet more than once, and every frame it opened is disposed here,
		// not just the last.
		for (AppletHost h : hosts)
			h.frame.dispose();
		server.stop(0);
	}

	//starts PostPay as its page would, with these parameters over the usual ones
	void open(String... params) throws Exception {
		// The parameters go into AppletHost's map in order, so a later NAME=VALUE replaces a
		// default: open("Amount=-50.00") turns the payment into a write-off of 50.
		List<String> args = new ArrayList<>(Arrays.asList("PostPay", "http://localhost:" + server.getAddress().getPort() + "/java/postpay/",
			"UserID=ADMIN", "Key=1998120100001", "Fnum=1", "Joint=0", "Amount=100.00", "Return=done.html", "Cancel=cancel.html", "CancelTarget=_self"));
		args.addAll(Arrays.asList(params));
		host = new AppletHost(args.toArray(new String[0]));
		hosts.add(host);
		pay = (PostPay) host.applet;
	}

	//what the host prints while the button is pressed
	String press(Button b) {
		// AppletHost reports showDocument and showStatus on standard output, so the stream is
		// swapped for the length of the dispatch; the finally puts it back even if the handler
		// throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	void spread(int allocation, String amount) {
		// The helper treats the list as seven rows per allocation, so allocation 0 is row 0 and
		// allocation 1 is row 7.
		pay.Clist.select(allocation * 7);
		press(pay.Edit);
		pay.amount.setText(amount);
		press(pay.Update);
	}

	PayErr error() {
		// Only a visible PayErr counts, so a dialog that is already hidden and still owned by the
		// frame is skipped; null means no error is showing.
		for (Window w : host.frame.getOwnedWindows())
			if (w instanceof PayErr && w.isVisible())
				return (PayErr) w;
		return null;
	}

	String error_message() {
		PayErr e = error();
		assertNotNull(e, "no error dialog");
		String message = e.message.getText();
		// Pressing OK hides the dialog and gives control back to the applet before the message is
		// returned.
		press(e.ok);
		return message;
	}

	String balance(String timekey) throws Exception {
		// Field 1 of a record is the timekey and field 4 the balance left after postings; null if
		// no record has that timekey.
		for (String line : Files.readAllLines(data.resolve("file1.txt")))
			if (line.split("\\|")[1].equals(timekey))
				return line.split("\\|")[4];
		return null;
	}

	@Test
	void opens_with_the_allocations_and_their_names() throws Exception {
		open();
		assertEquals("$100.00", pay.p_amount.getText());
		assertEquals("$0.00", pay.a_amount.getText());
		assertEquals(14, pay.Clist.getItemCount());
		assertTrue(pay.Clist.getItem(0).startsWith("Pledge:"));
		assertTrue(pay.Clist.getItem(0).contains("$500.00"));
		assertTrue(pay.Clist.getItem(2).contains("Annual Fund"));
		assertTrue(pay.Clist.getItem(3).contains("1998 - Annual Giving"));
		assertTrue(pay.Clist.getItem(4).contains("Individual"));
		assertTrue(pay.Clist.getItem(5).contains("Alumni"));
		assertTrue(pay.Clist.getItem(9).contains("Building Fund"));
		assertNull(error());
	}

	@Test
	void edit_fills_the_fields_from_the_allocation() throws Exception {
		open();
		// Clears the selection the applet starts with, so Edit meets an empty selection.
		pay.Clist.deselect(pay.Clist.getSelectedIndex());
		press(pay.Edit);
		assertEquals("An allocation must first be selected.", error_message());

		// Row 8 is inside the second allocation's rows, and Edit loads that allocation, not the
		// first.
		pay.Clist.select(8);
		press(pay.Edit);
		assertEquals("0.00", pay.amount.getText());
		assertTrue(pay.amount.isEnabled());
		assertEquals("Building Fund", pay.purpose.getText().trim());
		assertEquals("Capital Campaign", pay.campaign.getText().trim());
		assertEquals("1998", pay.camp_year.getText());
		assertEquals("Corporation", pay.lblclass1.getText().trim());
		assertEquals("Friend", pay.lblclass2.getText().trim());
		// While editing, Update is on the applet and Save is not; after an update Save comes back.
		assertSame(pay, pay.Update.getParent());
		assertNull(pay.Save.getParent());
	}

	@Test
	void update_changes_the_row_and_the_distributed_amount() throws Exception {
		open();
		spread(0, "60");
		assertTrue(pay.Clist.getItem(1).startsWith("Payment:"));
		assertTrue(pay.Clist.getItem(1).contains("$60.00"));
		assertEquals("$60.00", pay.a_amount.getText());
		assertSame(pay, pay.Save.getParent());
		assertFalse(pay.amount.isEnabled());

		spread(0, "0");//an amount of 0 takes the allocation's share back
		assertEquals("$0.00", pay.a_amount.getText());
		assertNull(error());
	}

	@Test
	void cancel_ends_the_edit() throws Exception {
		open();
		pay.Clist.select(0);
		press(pay.Edit);
		pay.amount.setText("60");
		assertEquals("", press(pay.Cancel));
		assertSame(pay, pay.Edit.getParent());
		assertSame(pay, pay.Save.getParent());
		assertSame(pay, pay.Cancel.getParent());
		assertNull(pay.Update.getParent());
		assertFalse(pay.amount.isEnabled());
		assertEquals("$0.00", pay.a_amount.getText());
	}

	@Test
	void finish_posts_each_allocation_and_goes_to_return() throws Exception {
		open("FinishTarget=_top");
		spread(0, "60");
		spread(1, "40");
		Path file = data.resolve("file1.txt");
		List<String> lines = Files.readAllLines(file);
		Files.write(file, lines.subList(0, 1));//the server refuses the second allocation
		press(pay.Save);
		assertEquals("Error: no allocation 1998120100002 in file 1", error_message());
		// Keeps the first allocation as the failed Save left it, already paid, and restores the
		// second; the second Save then posts only the second, so the first ends at 500.00 - 60 =
		// 440.00 and not 380.00.
		lines.set(0, Files.readAllLines(file).get(0));
		Files.write(file, lines);
		String printed = press(pay.Save);//posts the second alone
		assertNull(error());
		// 500.00 - 60 = 440.00 and 50.00 - 40 = 10.00.
		assertEquals("440.00", balance("1998120100001"));
		assertEquals("10.00", balance("1998120100002"));
		assertTrue(printed.contains("Show document: http://localhost:" + server.getAddress().getPort() + "/java/postpay/done.html in _top"), printed);
	}

	@Test
	void cancel_goes_to_the_cancel_page() throws Exception {
		open();
		String printed = press(pay.Cancel);
		assertTrue(printed.contains("/java/postpay/cancel.html in _self"), printed);
	}

	@Test
	void error_dialog_shows_its_message_and_hands_back() throws Exception {
		open();
		press(pay.Save);//before the whole payment is spread
		PayErr e = error();
		assertEquals("Save Payments", e.getTitle());
		assertEquals("The full payment amount has not been applied.", e.message.getText());
		assertFalse(pay.isEnabled());
		press(e.ok);
		assertFalse(e.isVisible());
		assertTrue(pay.isEnabled());

		press(pay.Save);
		// Closing the window does the same as OK: the dialog hides and the applet is enabled
		// again.
		error().dispatchEvent(new WindowEvent(e, WindowEvent.WINDOW_CLOSING));
		assertFalse(e.isVisible());
		assertTrue(pay.isEnabled());
	}

	@Test
	void write_off_posts_through_woalloc() throws Exception {
		open("Amount=-50.00");
		// A negative amount makes a write-off: the deductible, asset and npv fields are not placed
		// on the applet.
		assertEquals("$-50.00", pay.p_amount.getText());
		assertNull(pay.deduct.getParent());
		assertNull(pay.asset.getParent());
		assertNull(pay.npv.getParent());
		spread(0, "-50");
		assertTrue(pay.Clist.getItem(1).startsWith("Write-off:"));
		String printed = press(pay.Save);
		assertNull(error());
		// The posting subtracts the absolute amount, so -50 leaves 500.00 - 50 = 450.00; the
		// second allocation keeps its 50.00, and with no FinishTarget the return page opens in
		// main.
		assertEquals("450.00", balance("1998120100001"));
		assertEquals("50.00", balance("1998120100002"));
		assertTrue(printed.contains("/java/postpay/done.html in main"), printed);
	}

	@Test
	void check_fields_refuses_bad_amounts_and_warns_of_overpaying() throws Exception {
		open();
		String[][] cases = {
			{"", "An amount must be entered."},
			{"abc", "Invalid amount field: java.lang.NumberFormatException: For input string: \"abc\""},
			{"-5", "The amount must be greater than 0."},
			{"150", "The amount cannot exceed $100.00"}};
		// The cases run in order against one edit, each one's dialog closed by error_message
		// before the next amount is tried.
		pay.Clist.select(7);
		press(pay.Edit);
		for (String[] c : cases) {
			pay.amount.setText(c[0]);
			press(pay.Update);
			assertEquals(c[1], error_message(), c[0]);
		}
		pay.amount.setText("60");
		pay.deduct.setText("x");
		press(pay.Update);
		assertTrue(error_message().startsWith("Invalid deductible amount"));
		pay.deduct.setText("");
		press(pay.Update);
		assertNull(error());
		assertEquals("Warning: You have overpaid the allocation.", pay.info.getText());//its balance is 50.00
		assertEquals("$60.00", pay.a_amount.getText());
	}

	@Test
	void check_fields_keeps_a_write_off_within_its_bounds() throws Exception {
		open("Amount=-50.00");
		pay.Clist.select(0);
		press(pay.Edit);
		pay.amount.setText("5");
		press(pay.Update);
		assertEquals("The amount must be less than or equal to 0.", error_message());
		pay.amount.setText("-60");
		press(pay.Update);
		assertEquals("The amount cannot be less than $-50.00", error_message());
		pay.amount.setText("0");
		press(pay.Update);
		assertNull(error());
		assertEquals("$0.00", pay.a_amount.getText());
	}

	@Test
	void server_errors_are_shown() throws Exception {
		// An unknown key fails already while the applet opens, under the title of that step.
		open("Key=1998120199999");
		assertEquals("Get Transaction Information", error().getTitle());
		assertEquals("Error: no pledge 1998120199999 in file 1", error_message());

		// Opens a second host; the field host now points to it, and stop disposes both.
		open();
		spread(0, "100");
		// Replaces file1.txt with a single record under another timekey, so the posting of
		// 1998120100001 is refused.
		Files.write(data.resolve("file1.txt"), Arrays.asList("1998120200001|1998120200001|ANNUAL|1998|75.00|0.00|75.00|P|400300|IND|FRIEND|0.00"));
		String printed = press(pay.Save);
		assertEquals("Insert Allocation", error().getTitle());
		assertEquals("Error: no allocation 1998120100001 in file 1", error_message());
		assertFalse(printed.contains("Show document"), printed);
	}

	@Test
	void formats_money_and_fields() throws Exception {
		open("Amount=12345678.90");
		assertEquals("$12,345,678.90", pay.p_amount.getText());
		// Exponent notation is written out with two decimals, money gets a dollar sign, thousands
		// separators and a minus after the sign, and a blank string gives an empty result.
		assertEquals("0.00", pay.format_field("1.0E-4"));
		assertEquals("$-0.50", pay.format_money("-.5"));
		assertEquals("$1,234.50", pay.format_money("1234.5"));
		assertEquals("$-12,345,678.90", pay.format_money("-12345678.9"));
		assertEquals("", pay.format_money(" "));
		assertEquals("15000000.00", pay.format_field("1.5E7"));
		assertEquals("20000000.00", pay.format_field("2e+07"));
	}
}
