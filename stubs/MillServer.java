/*
 * Stand-in for the fundraising server's mill scripts (vrisapi.dll, millmoon.dll, ppayment.dll),
 * which can't be had here: a small HTTP server on localhost over the text files of a data folder,
 * one record a line, fields split by '|':
 *   chart_of_accounts.txt   code|name
 *   table<N>.txt            code|name (lookup table N)
 *   file<F>.txt             the allocations of donor file F:
 *                           pledge|timekey|campaign|year|balance|asset|deductible|stored|account|class1|class2|npv
 * A posting takes its amount off the allocation's balance and writes the file back.
 * Usage: java MillServer PORT DATA_FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MillServer
 {
	static final String GIFT_LINE = "%-13s%-6s%-4s%-30s%-30s%-30s%-6s%-6s%-6s%-6s%-30s  ";

	final Path data;

	MillServer(Path data) {
		this.data = data;
	}

	public static HttpServer start(int port, Path data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new MillServer(data)::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Mill scripts at http://localhost:" + server.getAddress().getPort() + "/scripts/mill/ over " + args[1]);
	}

	void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.normalize().getPath();//resolves ../ as a web server does
		String query = uri.getRawQuery() == null ? null//Java sends the tilde line's characters as UTF-8
			: new String(uri.getRawQuery().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		String answer = null;
		if (path.startsWith("/scripts/mill/") && query != null) {
			int q = query.indexOf('?');
			Map<String, String> args = new HashMap<>();
			for (String pair : query.substring(q + 1).split("&"))
				if (pair.indexOf('=') > 0)
					args.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			answer = answer(path.substring(14) + "?" + (q < 0 ? query : query.substring(0, q)), args);
		}
		byte[] body = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.ISO_8859_1);
		ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	String answer(String script, Map<String, String> args) throws IOException {
		StringBuilder out = new StringBuilder();
		switch (script) {
		case "vrisapi.dll?GetTable":
			if (!"chart_of_accounts".equals(args.get("Lookup")))
				return "Error: no lookup " + args.get("Lookup") + "\n";
			List<String[]> accounts = read("chart_of_accounts.txt");
			if ("Y".equals(args.get("CodeSort")))
				accounts.sort((a, b) -> a[0].compareTo(b[0]));
			for (String[] a : accounts)
				out.append(String.format("%-50s%-6s\n", a[1], a[0]));
			return out.toString();
		case "millmoon.dll?JavaLookup":
			if (!Files.exists(data.resolve("table" + args.get("TableNum") + ".txt")))
				return "Error: no lookup table " + args.get("TableNum") + "\n";
			for (String[] t : read("table" + args.get("TableNum") + ".txt"))
				out.append(String.format("%-6s%-30s\n", t[0], t[1]));
			return out.toString();
		case "ppayment.dll?GetGiftInfo":
			for (String[] g : gifts(args.get("Linkfile")))
				if (g[0].equals(args.get("Timekey")))
					out.append(String.format(GIFT_LINE, (Object[]) Arrays.copyOfRange(g, 1, 12))).append('\n');
			return out.length() > 0 ? out.toString()
				: "Error: no pledge " + args.get("Timekey") + " in file " + args.get("Linkfile") + "\n";
		case "millmoon.dll?PayAlloc":
			return post(args.get("File"), args.get("PldgKey"), args.get("Info"), false);
		case "millmoon.dll?WOAlloc":
			return post(args.get("File"), null, args.get("Stuff"), true);
		default:
			return null;
		}
	}

	//posts one allocation line of a payment (under pledge) or of a write-off
	String post(String file, String pledge, String info, boolean writeoff) throws IOException {
		String line = info == null ? "" : info.replace('~', ' ').replace('\u00fa', '&').replace('\u00f9', '#');
		BigDecimal amount;
		try {
			amount = new BigDecimal(line.substring(23, 53).trim());
		} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			return "Error: invalid allocation line: " + line + "\n";
		}
		List<String[]> gifts = gifts(file);
		for (String[] g : gifts)
			if (g[1].equals(line.substring(0, 13).trim()) && (pledge == null || g[0].equals(pledge))) {
				g[4] = new BigDecimal(g[4]).subtract(writeoff ? amount.abs() : amount).toString();
				List<String> lines = new ArrayList<>();
				for (String[] h : gifts)
					lines.add(String.join("|", h));
				Files.write(data.resolve("file" + file + ".txt"), lines);
				System.out.println((writeoff ? "Wrote off " : "Paid ") + amount.abs() + " on " + g[1] + " of file " + file + ", balance " + g[4]);
				return "Posted " + g[1] + "\n";
			}
		return "Error: no allocation " + line.substring(0, 13).trim() + " in file " + file + "\n";
	}

	List<String[]> gifts(String file) throws IOException {
		return Files.exists(data.resolve("file" + file + ".txt")) ? read("file" + file + ".txt") : new ArrayList<>();
	}

	List<String[]> read(String name) throws IOException {
		List<String[]> records = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve(name)))
			if (!line.trim().isEmpty())
				records.add(line.split("\\|", -1));
		return records;
	}
}
