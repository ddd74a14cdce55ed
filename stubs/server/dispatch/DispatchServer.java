package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the taxi service's dispatch server (it can't be had): a plain JDK HTTP server that
 * answers the app's GET /taxi/index.php from its own state, as ../shared/notes/protocol.md tells
 * (tags <name>rows</name>, rows joined by <br>, cells by |). It also answers OSRM-shaped routes
 * (GET /route/v1/driving/lon,lat;lon,lat...) and the app-update site (GET /app/, /app/<v>.apk);
 * anything else is 404. A dispatcher's console (standard input, or command(line) from tests)
 * adds orders, offers orders, sends messages, opens auctions, moves other cars.
 *
 * Run: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=dispatch.DispatchServer -Dexec.args=<port>
 * Data: stubs/server/dispatch/data.txt (or -Ddispatch.data=<file>), lines key=value, # comments:
 *   login=, password=       the driver's credentials (id_car, pass)
 *   login_row=              the 71 login cells joined by | (cell 36 is set to 127.0.0.1:<port>)
 *   sector=id|name|cars     a sector and the number of other cars in its queue (repeated)
 *   my_sector=id            the sector the driver stands in at start ("" = none)
 *   account_info=row        account history rows, 3 per page (repeated)
 *   center=lat|lon          default coordinates of the console's orders
 *   any other name=row      a row of tag <name>, sent with the login answer (tarif, tarif_add,
 *                           cancel_reasons, pay_links, printer, rating, taxi_name, account_balance,
 *                           tarif_area, tarif_km, tarif_time, area_border ...; repeated = more rows)
 */
public class DispatchServer {

	// Contract: the query fragments the app sends that the first commit leaves unnamed.
	/** Global_vars.setURL_get_car_line_areas: asks for the sector list (car_line_areas, areas_info). */
	public static final String GET_CAR_LINE_AREAS = "&get_car_line_areas=1";
	/** Global_vars.setURL_sector_info: asks for sinfo (the driver's sector and place) and areas_info. */
	public static final String GET_SECTOR_INFO = "&get_sector_info=1";
	/** Global_vars.setQueryForPaymentStatus(String.format(PAYMENT_STATUS_QUERY, id)): answered by
	 * <unpaid_orders>id|sum|currency|payment link URL|SMS available t/f</unpaid_orders> or "false". */
	public static final String PAYMENT_STATUS_QUERY = "&get_unpaid_orders=1&id_order=%s";

	/** Keys that start a command; any other key is a parameter of the command before it. */
	static final List<String> COMMANDS = Arrays.asList("get_time", "id_car", "get_order", "get_my_order",
			"set_order", "take_order", "set_left_order", "set_sos", "x", "set_work_status", "get_account_info",
			"set_message", "log_in", "get_cars_position", "set_phone_to_client", "pay_order_by_cash",
			"send_pay_link_by_sms", "get_unpaid_orders", "set_real_time", "set_auction", "set_car_line",
			"get_car_line_areas", "get_sector_info", "call_position");

	private HttpServer server;
	private String login = "", password = "", mySector = "";
	private String[] loginRow;
	private double[] center = {50.4501, 30.5234};
	private final Map<String, List<String>> tables = new LinkedHashMap<>();
	private final List<String[]> sectors = new ArrayList<>();
	private final List<String> accountRows = new ArrayList<>();

	private final Map<String, String[]> free = new LinkedHashMap<>(), pre = new LinkedHashMap<>(),
			mine = new LinkedHashMap<>(), cars = new LinkedHashMap<>(), unpaid = new LinkedHashMap<>();
	private final Map<String, String> states = new LinkedHashMap<>();
	private String[] assigned, auction;
	private boolean assignedAdv;
	private String message, versions = "2.23";
	private int workStatus, nextId = 501, auctionId, messageId, timeOffset;
	private final List<String> received = new ArrayList<>();
	private final List<Map<String, String>> commands = new ArrayList<>();

	public static DispatchServer start(int port) throws IOException {
		DispatchServer d = new DispatchServer();
		d.load(new File(System.getProperty("dispatch.data", "stubs/server/dispatch/data.txt")));
		d.server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
		d.server.createContext("/", d::handle);
		d.server.start();
		d.loginRow[36] = "127.0.0.1:" + d.port();
		return d;
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	/** The driver's login and password in the data file. */
	public String login() { return login; }

	public String password() { return password; }

	/** Every query string received on /taxi/index.php, raw, in order. */
	public synchronized List<String> received() { return new ArrayList<>(received); }

	/** The value of the last occurrence of key in any query (decoded), or null. */
	public synchronized String lastValue(String key) {
		for (int i = commands.size() - 1; i >= 0; i--)
			if (commands.get(i).containsKey(key)) return commands.get(i).get(key);
		return null;
	}

	/** The last command with this key, with its bound parameters (key -> decoded value), or null. */
	public synchronized Map<String, String> lastCommand(String key) {
		for (int i = commands.size() - 1; i >= 0; i--)
			if (commands.get(i).keySet().iterator().next().equals(key)) return commands.get(i);
		return null;
	}

	/** The last take_order code (or "1" after set_order) the driver sent for this order, or null. */
	public synchronized String orderState(String id) { return states.get(id); }

	/** Sets login row cells, e.g. setLogin(43, "f"). */
	public synchronized void setLogin(int col, String value) { loginRow[col] = value; }

	private void load(File f) throws IOException {
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0) continue;
			String k = line.substring(0, eq).trim(), v = line.substring(eq + 1);
			switch (k) {
				case "login": login = v; break;
				case "password": password = v; break;
				case "login_row": loginRow = v.split("\\|", -1); break;
				case "sector": sectors.add(v.split("\\|", -1)); break;
				case "my_sector": mySector = v; break;
				case "account_info": accountRows.add(v); break;
				case "center": center = new double[] {Double.parseDouble(v.split("\\|")[0]), Double.parseDouble(v.split("\\|")[1])}; break;
				default: tables.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		String type = "text/plain; charset=utf-8";
		int code = 200;
		if (path.equals("/taxi/index.php")) {
			body = answer(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/route/v1/driving/")) {
			body = route(path.substring("/route/v1/driving/".length())).getBytes(StandardCharsets.UTF_8);
			type = "application/json; charset=utf-8";
		} else if (path.equals("/app/") || path.equals("/app") || path.startsWith("/app/index")) {
			synchronized (this) { body = ("<s>1</s><versions>" + versions + "</versions>").getBytes(StandardCharsets.UTF_8); }
		} else if (path.startsWith("/app/") && path.endsWith(".apk")) {
			body = new byte[400];
			for (int i = 0; i < body.length; i++) body[i] = (byte) i;
			type = "application/vnd.android.package-archive";
		} else {
			body = "not found".getBytes(StandardCharsets.UTF_8);
			code = 404;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(body); }
	}

	/** A straight line through the given lon,lat points, with 4 points put between each pair. */
	static String route(String coords) {
		String[] pts = coords.split(";");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pts.length; i++) {
			String[] a = pts[i].split(","), b = pts[Math.min(i + 1, pts.length - 1)].split(",");
			double lon = Double.parseDouble(a[0]), lat = Double.parseDouble(a[1]);
			double lon2 = Double.parseDouble(b[0]), lat2 = Double.parseDouble(b[1]);
			for (int k = 0; k < (i < pts.length - 1 ? 5 : 1); k++)
				sb.append(sb.length() > 0 ? "," : "").append("[").append(lon + (lon2 - lon) * k / 5)
						.append(",").append(lat + (lat2 - lat) * k / 5).append("]");
		}
		return "{\"code\":\"Ok\",\"routes\":[{\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + sb + "]}}]}";
	}

	/** Splits the raw query on '&' in order; each command key takes the parameters after it. */
	static List<Map<String, String>> parse(String query) {
		List<Map<String, String>> list = new ArrayList<>();
		for (String part : (query == null ? "" : query).split("&")) {
			if (part.isEmpty()) continue;
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
			try { v = URLDecoder.decode(v, "UTF-8"); } catch (Exception e) { /* keep it raw */ }
			if (list.isEmpty() || COMMANDS.contains(k)) list.add(new LinkedHashMap<>());
			list.get(list.size() - 1).putIfAbsent(k, v);
		}
		return list;
	}

	private synchronized String answer(String query) {
		received.add(query);
		List<Map<String, String>> cmds = parse(query);
		commands.addAll(cmds);
		Map<String, String> out = new LinkedHashMap<>();
		out.put("s", "1");
		Map<String, String> all = new LinkedHashMap<>();
		for (Map<String, String> c : cmds) for (Map.Entry<String, String> e : c.entrySet()) all.putIfAbsent(e.getKey(), e.getValue());
		if (!login.equals(all.get("id_car")) || !password.equals(all.get("pass"))) return tags(out);

		for (Map<String, String> c : cmds) {
			String key = c.keySet().iterator().next(), val = c.get(key), id = c.getOrDefault("id_order", "");
			switch (key) {
				case "log_in":
					out.put("login", String.join("|", loginRow));
					if (c.containsKey("login_id")) out.put("login_id", c.get("login_id"));
					out.put("work_status", "" + workStatus);
					for (Map.Entry<String, List<String>> t : tables.entrySet()) out.put(t.getKey(), String.join("<br>", t.getValue()));
					out.put("car_line_areas", sectorRows(false));
					break;
				case "get_time":
					out.put("get_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + timeOffset * 60000L)));
					break;
				case "set_order":
					String[] row = free.containsKey(id) ? free.remove(id) : pre.remove(id);
					if (row != null) { mine.put(id, row); states.put(id, "1"); }
					out.put("set_order", "1");
					break;
				case "take_order":
					takeOrder(val, id, c);
					out.put("take_order", c.getOrDefault("take_order_id", ""));
					break;
				case "set_left_order": out.put("set_left_order", c.getOrDefault("left_order_id", "")); break;
				case "set_work_status":
					workStatus = Integer.parseInt(val);
					out.put("work_status", val);
					break;
				case "set_sos": out.put("set_sos", "1"); break;
				case "set_message": out.put("set_message", "1"); break;
				case "set_auction": auction = null; out.put("set_auction", "1"); break;
				case "set_phone_to_client": out.put("set_phone_to_client", "1"); break;
				case "set_car_line":
					mySector = "0".equals(c.get("id_area")) ? "" : c.getOrDefault("id_area", "");
					out.put("set_car_line", "1");
					break;
				case "get_car_line_areas":
					out.put("car_line_areas", sectorRows(false));
					out.put("areas_info", sectorRows(true));
					break;
				case "get_sector_info": out.put("areas_info", sectorRows(true)); break;
				case "get_account_info":
					int page = Integer.parseInt(c.getOrDefault("page", "1")), from = Math.max(0, Math.min((page - 1) * 3, accountRows.size() - 1));
					out.put("account_info", String.join("<br>", accountRows.subList(from, Math.min(from + 3, accountRows.size()))));
					if (tables.containsKey("account_balance")) out.put("account_balance", tables.get("account_balance").get(0));
					break;
				case "get_cars_position": out.put("cars_position", rows(cars)); break;
				case "pay_order_by_cash": unpaid.clear(); out.put("pay_by_cash", "t"); break; // the driver took the money (the request names no order)
				case "send_pay_link_by_sms": out.put("pay_sms_send", "t"); break;
				case "get_unpaid_orders": out.put("unpaid_orders", unpaid.containsKey(id) ? String.join("|", unpaid.get(id)) : "false"); break;
				default: break; // id_car, x, get_order, get_my_order, set_real_time: nothing to answer
			}
		}
		if (all.containsKey("get_order")) {
			out.put("order", rows(free));
			out.put("pr_order", rows(pre));
		}
		if (all.containsKey("get_my_order")) {
			StringBuilder sb = new StringBuilder();
			for (String[] r : mine.values()) sb.append(sb.length() > 0 ? "<br>" : "").append(String.join("|", myOrderRow(r)));
			out.put("my_order", sb.toString());
		}
		String[] sector = findSector(mySector);
		out.put("sinfo", sector == null ? "|0" : sector[1] + "|" + (Integer.parseInt(sector[2]) + 1));
		if (assigned != null) out.put("order_assigned", String.join("|", assignedRow()));
		if (auction != null) out.put("auction", String.join("|", auction));
		if (message != null) { out.put("message", message); message = null; }
		return tags(out);
	}

	private void takeOrder(String code, String id, Map<String, String> c) {
		if (code.equals("1") && assigned != null && assigned[0].equals(id)) { mine.put(id, assigned); assigned = null; }
		if (code.equals("5") && assigned != null && assigned[0].equals(id)) assigned = null;
		if (!mine.containsKey(id)) return; // a repeated or unknown command changes nothing
		states.put(id, code);
		if (code.equals("4") || code.equals("5") || code.equals("6")) {
			String[] r = mine.remove(id);
			if (code.equals("6") && (r[10].equals("2") || r[10].equals("3")))
				unpaid.put(id, new String[] {id, c.getOrDefault("price_fact", r[11]), loginRow[18], "http://pay.example/order/" + id, "t"});
		}
	}

	private static String tags(Map<String, String> out) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : out.entrySet())
			if (!e.getValue().isEmpty()) sb.append("<").append(e.getKey()).append(">").append(e.getValue()).append("</").append(e.getKey()).append(">");
		return sb.toString();
	}

	private static String rows(Map<String, String[]> m) {
		StringBuilder sb = new StringBuilder();
		for (String[] r : m.values()) sb.append(sb.length() > 0 ? "<br>" : "").append(String.join("|", r));
		return sb.toString();
	}

	/** car_line_areas rows [id, name], or areas_info rows [id, name, cars in its queue]. */
	private String sectorRows(boolean info) {
		StringBuilder sb = new StringBuilder();
		for (String[] s : sectors)
			sb.append(sb.length() > 0 ? "<br>" : "").append(s[0]).append("|").append(s[1])
					.append(info ? "|" + (Integer.parseInt(s[2]) + (s[0].equals(mySector) ? 1 : 0)) : "");
		return sb.toString();
	}

	private String[] findSector(String id) {
		for (String[] s : sectors) if (s[0].equals(id)) return s;
		return null;
	}

	/** my_order row (protocol.md 2.4) from a free-order row (2.3); the app leaves free column 19 unused, so it carries the route JSON of column 28. */
	private static String[] myOrderRow(String[] r) {
		return new String[] {r[0], r[2], r[3], r[4], r[5], r[6], "", r[8], r[9], r[10], r[11], "0", "0", "0",
				"+380000000000", "0", "0", r[12], r[13], "", "", r[8], r[9], r[15], r[16], "0", "", "", r[19]};
	}

	/** order_assigned row (2.5) from the offered free-order row. */
	private String[] assignedRow() {
		String[] r = assigned, s = findSector(r[12]);
		return new String[] {r[0], r[2], r[3], r[4], r[5], r[6], "", "", r[10].equals("1") ? "1" : "0",
				s == null ? "" : s[1], r[8], r[9], r[11], assignedAdv ? "1" : "0", r[15], r[16], r[18]};
	}

	private static String time(long plusMinutes) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + plusMinutes * 60000L));
	}

	/** A free-order row from: [id [lat lon [price [pay [address [/ destination]]]]]] [N=value ...]. */
	private String[] newOrder(String[] args, String preDate) {
		List<String> pos = new ArrayList<>();
		Map<Integer, String> cols = new LinkedHashMap<>();
		for (String a : args) {
			if (a.matches("\\d+=.*")) cols.put(Integer.parseInt(a.substring(0, a.indexOf('='))), a.substring(a.indexOf('=') + 1));
			else if (!a.isEmpty()) pos.add(a);
		}
		String id = pos.size() > 0 ? pos.get(0) : "" + nextId;
		if (id.matches("\\d+")) nextId = Math.max(nextId, Integer.parseInt(id) + 1);
		String text = pos.size() > 5 ? String.join(" ", pos.subList(5, pos.size())) : "Main St " + id + " / Airport";
		String[] ad = text.split(" / ", 2);
		String[] r = {id, "", ad[0], ad.length > 1 ? ad[1] : "", "", preDate, "1", "",
				pos.size() > 1 ? pos.get(1) : "" + center[0], pos.size() > 2 ? pos.get(2) : "" + center[1],
				pos.size() > 4 ? pos.get(4) : "0", pos.size() > 3 ? pos.get(3) : "120",
				sectors.isEmpty() ? "0" : sectors.get(0)[0], "5", time(0), "5", "", "", "", "", "", ""};
		for (Map.Entry<Integer, String> e : cols.entrySet()) r[e.getKey()] = e.getValue();
		return r;
	}

	/** Runs one console line, as typed on standard input, and returns its answer. */
	public synchronized String command(String line) {
		String[] w = line.trim().split("\\s+");
		String[] args = Arrays.copyOfRange(w, 1, w.length);
		String rest = line.trim().substring(w[0].length()).trim();
		switch (w[0]) {
			case "order": { String[] r = newOrder(args, ""); free.put(r[0], r); return "free order " + r[0]; }
			case "preorder": { String[] r = newOrder(args, time(120)); pre.put(r[0], r); return "pre-order " + r[0]; }
			case "assign":
			case "advassign": {
				String id = args.length > 0 ? args[0] : "";
				String[] r = free.containsKey(id) ? free.remove(id) : pre.containsKey(id) ? pre.remove(id)
						: newOrder(args, w[0].equals("advassign") ? time(60) : "");
				if (w[0].equals("advassign") && r[5].isEmpty()) r[5] = time(60);
				assigned = r;
				assignedAdv = w[0].equals("advassign");
				return "offered " + r[0];
			}
			case "message": message = rest + "|" + (++messageId); return "message " + messageId;
			case "auction":
				auction = new String[] {args.length > 0 ? args[0] : "" + (++auctionId), "Main St 1", "Airport", "1", args.length > 1 ? args[1] : "100"};
				return "auction " + auction[0];
			case "car": cars.put(args[0], new String[] {args[0], args[1], args[2], args[3]}); return "car " + args[0];
			case "car-gone": cars.remove(args[0]); return "car gone " + args[0];
			case "paid": unpaid.remove(args[0]); return "paid " + args[0];
			case "version": versions = args[0].equals("2.23") ? "2.23" : "2.23<br>" + args[0]; return "versions " + versions;
			case "login":
				for (String a : args) loginRow[Integer.parseInt(a.substring(0, a.indexOf('=')))] = a.substring(a.indexOf('=') + 1);
				return "login row changed";
			case "tag": tables.put(args[0], new ArrayList<>(Arrays.asList(rest.substring(args[0].length()).trim().split("<br>")))); return "tag " + args[0];
			case "time-offset": timeOffset = Integer.parseInt(args[0]); return "server time offset " + timeOffset + " min";
			case "status":
				return "free " + free.keySet() + " pre " + pre.keySet() + " mine " + mine.keySet() + " states " + states
						+ " assigned " + (assigned == null ? "-" : assigned[0]) + " auction " + (auction == null ? "-" : auction[0])
						+ " unpaid " + unpaid.keySet() + " sector " + mySector + " work_status " + workStatus;
			default:
				return "commands:\n"
						+ " order [id [lat lon [price [pay [address [/ destination]]]]]] [N=value ...]  free order (N = row column)\n"
						+ " preorder ...           the same, a pre-order in 2 hours\n"
						+ " assign <id> ...        offer a free/pre order (or a new one) to the driver until answered\n"
						+ " advassign <id> ...     offer a pre-order (advanced accept dialog)\n"
						+ " message <text>         a message once (also #clear, #sos <callsign>)\n"
						+ " auction [id [price]]   an auction until answered\n"
						+ " car <callsign> <lat> <lon> <status> | car-gone <callsign>\n"
						+ " paid <id>              the order's card payment is done\n"
						+ " version <v>            the app version on offer (2.23 = none newer)\n"
						+ " login <col>=<value> .. change login row cells\n"
						+ " tag <name> <rows>      rows (joined by <br>) of a tag sent with the login answer, e.g. tag printer 127.0.0.1:9100\n"
						+ " time-offset <minutes>  server time away from the real one\n"
						+ " status | help";
		}
	}

	public static void main(String[] args) throws Exception {
		DispatchServer d = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("dispatch stand-in on port " + d.port() + " (type help)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; )
			if (!line.trim().isEmpty()) {
				try { System.out.println(d.command(line)); } catch (RuntimeException e) { System.out.println("error: " + e); }
			}
		Thread.currentThread().join(); // stdin closed: keep serving
	}
}
