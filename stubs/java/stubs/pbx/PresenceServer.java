// Stand-in for the PBX presence web service: the SOAP 1.1 (.NET style, namespace http://tempuri.org/)
// PresenceServer and ClickToDial services the app's ws/ classes call, on 127.0.0.1, over a data file
// of users (stubs/pbx/users.json). Changes are kept in memory while it runs.
package stubs.pbx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves every path; the method comes from the SOAPAction header ("http://tempuri.org/Method").
 * Every call must carry Basic credentials of a user in the data (HTTP 401 otherwise); GSMDial is
 * sent with "userID:number" and is checked against its body. A refused or malformed call gets a
 * SOAP Fault (HTTP 500).
 *
 * Start alone: mvn -q compile exec:java -Dexec.mainClass=stubs.pbx.PresenceServer
 * -Dexec.classpathScope=compile -Dexec.args="PORT [DATA_FILE]"
 */
public class PresenceServer {

	static final String NS = "http://tempuri.org/";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private final HttpServer server;
	private final ExecutorService executor;
	private final Directory directory;
	private final Set<String> signedIn = new HashSet<String>();
	private final List<String> callBacks = new ArrayList<String>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/pbx/users.json");
		PresenceServer pbx = start(port, data);
		System.out.println("PBX presence web service stand-in on " + pbx.getUrl() + " (data " + data + ")");
		new CountDownLatch(1).await();
	}

	public static PresenceServer start(int port, File data) throws IOException {
		InputStream in = new FileInputStream(data);
		try {
			return start(port, in);
		} finally {
			in.close();
		}
	}

	/** Starts on 127.0.0.1 (port 0 picks a free one) over the JSON data read from the stream. */
	public static PresenceServer start(int port, InputStream data) throws IOException {
		try {
			return new PresenceServer(port, new Directory(new String(readAll(data), "UTF-8")));
		} catch (JSONException e) {
			throw new IOException("Bad data file: " + e.getMessage());
		}
	}

	private PresenceServer(int port, Directory directory) throws IOException {
		this.directory = directory;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "pbx-stand-in");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				PresenceServer.this.handle(exchange);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** http://127.0.0.1:PORT/ ; any path under it is served. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Whether the user signed in (a login method) and has not logged out since. */
	public synchronized boolean isSignedIn(String username) {
		return signedIn.contains(username);
	}

	/** The GSM call-backs asked for, as "userID:number", oldest first. */
	public synchronized List<String> getCallBacks() {
		return new ArrayList<String>(callBacks);
	}

	/** A refused or malformed call, answered with a SOAP Fault. */
	private static class Fault extends Exception {
		Fault(String message) {
			super(message);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String body;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Allow", "POST");
				send(exchange, 405, "text/plain", "POST a SOAP 1.1 request");
				return;
			}
			String[] credentials = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
			String action = exchange.getRequestHeaders().getFirst("SOAPAction");
			action = action == null ? "" : action.replace("\"", "").trim();
			String method = action.substring(action.lastIndexOf('/') + 1);
			if (!method.equals("GSMDial") && !authenticates(credentials)) {
				unauthorized(exchange);
				return;
			}
			Element call = parseCall(exchange.getRequestBody());
			if (method.length() == 0)
				method = call.getLocalName();
			Map<String, Element> params = new HashMap<String, Element>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE)
					params.put(n.getLocalName(), (Element) n);
			String result;
			synchronized (this) {
				result = answer(method, credentials, params);
			}
			if (result == null) {
				unauthorized(exchange);
				return;
			}
			body = "<" + method + "Response xmlns=\"" + NS + "\">" + result + "</" + method + "Response>";
		} catch (Fault e) {
			code = 500;
			body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(e.getMessage())
					+ "</faultstring></soap:Fault>";
		} catch (Exception e) {
			code = 500;
			body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e))
					+ "</faultstring></soap:Fault>";
		}
		send(exchange, code, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
				+ ENV + "\" xmlns:xsi=\"" + XSI + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>");
	}

	private synchronized boolean authenticates(String[] credentials) {
		return credentials != null && directory.authenticate(credentials[0], credentials[1]) != null;
	}

	private static void unauthorized(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"PBX\"");
		send(exchange, 401, "text/plain", "Unauthorized");
	}

	private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Element parseCall(InputStream in) throws Fault {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
			Element body = child(envelope, "Body");
			Element call = body == null ? null : child(body, null);
			if (call == null)
				throw new Fault("No SOAP body");
			return call;
		} catch (Fault e) {
			throw e;
		} catch (Exception e) {
			throw new Fault("Unreadable request: " + e.getMessage());
		}
	}

	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}

	private static String[] basicCredentials(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		try {
			String pair = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()), "UTF-8");
			int colon = pair.indexOf(':');
			return colon == -1 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Map<String, Element> params, String name) throws Fault {
		Element e = params.get(name);
		if (e == null)
			throw new Fault("Missing parameter " + name);
		return "true".equals(e.getAttributeNS(XSI, "nil")) ? "" : e.getTextContent().trim();
	}

	private static int number(Map<String, Element> params, String name) throws Fault {
		try {
			return Integer.parseInt(text(params, name));
		} catch (NumberFormatException e) {
			throw new Fault("Parameter " + name + " is not a number");
		}
	}

	/** The inner XML of MethodResponse (the MethodResult element), or null for a refused login (401). */
	private String answer(String method, String[] credentials, Map<String, Element> params) throws Fault, JSONException {
		if (method.equals("GSMDial"))
			return gsmDial(credentials, params);
		JSONObject user = credentials == null ? null : directory.authenticate(credentials[0], credentials[1]);
		if (user == null)
			return null;
		String result = method + "Result";
		Xml x = new Xml();
		if (method.equals("LoginUser") || method.equals("LoginUserWithCaps") || method.equals("ResidentialLogin")) {
			if (!text(params, "email").equals(credentials[0]))
				throw new Fault("email does not match the credentials");
			if (method.equals("LoginUserWithCaps") && text(params, "capabilities").length() > 0)
				user.put("Capabilities", text(params, "capabilities"));
			signedIn.add(user.getString("Username"));
			x.open(result, null);
			userFields(x, user, user.optString("ContactNumber"));
			if (user.has("FixedNumbers") || user.has("MobileNumbers")) {
				list(x, "FixedNumbers", Directory.strings(user, "FixedNumbers"));
				list(x, "MobileNumbers", Directory.strings(user, "MobileNumbers"));
			}
			return x.close(result).toString();
		}
		if (method.equals("RefreshLogin")) {
			if (!text(params, "username").equals(credentials[0]))
				throw new Fault("username does not match the credentials");
			signedIn.add(user.getString("Username"));
			String fixed = user.optString("FixedNumber");
			x.open(result, null);
			userFields(x, user, fixed.length() > 0 ? fixed : user.optString("ContactNumber"));
			return x.close(result).toString();
		}
		if (method.equals("LogoutUser") || method.equals("Logout")) {
			boolean was = signedIn.remove(user.getString("Username"));
			return x.open(result, null).value("UserID", user.getInt("UserID")).value("Username", user.getString("Username"))
					.value("WasSignedIn", was).close(result).toString();
		}
		if (method.equals("GetUsers")) {
			x.open(result, "ArrayOfPresenceUser");
			for (JSONObject u : directory.users()) {
				if (u.optInt("UserID") <= 0)
					continue;
				JSONObject status = directory.currentStatus(u);
				x.open("PresenceUser", null).value("UserID", u.getInt("UserID")).value("Name", u.optString("Name"))
						.value("StatusCode", status.getInt("StatusCode")).value("StatusName", status.optString("StatusName"))
						.value("ContactNumber", u.optString("ContactNumber")).value("ShortNumber", u.optString("ShortNumber"))
						.value("Capabilities", u.optString("Capabilities")).close("PresenceUser");
			}
			return x.close(result).toString();
		}
		if (method.equals("GetMissedCalls")) {
			if (number(params, "userId") != user.getInt("UserID"))
				throw new Fault("userId is not the signed-in user");
			x.open(result, "ArrayOfMissedCall");
			org.json.JSONArray calls = user.optJSONArray("MissedCalls");
			for (int i = 0; calls != null && i < calls.length(); i++) {
				JSONObject c = calls.getJSONObject(i);
				x.open("MissedCall", null).value("ID", c.getInt("ID")).value("CallTime", c.getString("CallTime"))
						.value("FromUser", c.optString("FromUser")).value("FromHost", c.optString("FromHost")).close("MissedCall");
			}
			return x.close(result).toString();
		}
		if (method.equals("GetStatesEx")) {
			x.open(result, "ArrayOfPresenceStatus");
			for (JSONObject s : directory.statusesOf(user))
				x.open("PresenceStatus", null).value("StatusID", s.getInt("StatusID")).value("StatusCode", s.getInt("StatusCode"))
						.value("StatusName", s.optString("StatusName")).value("ShowName", s.optBoolean("ShowName"))
						.value("UserID", s.optInt("UserID")).value("IsSystem", s.optBoolean("IsSystem"))
						.value("RoutingProfileID", s.optInt("RoutingProfileID")).close("PresenceStatus");
			return x.close(result).toString();
		}
		if (method.equals("ChangeState"))
			return x.value(result, directory.changeState(user, number(params, "statusId"))).toString();
		if (method.equals("DeleteState"))
			return x.value(result, directory.deleteState(user, number(params, "statusId"))).toString();
		if (method.equals("UpdateState")) {
			Element state = params.get("state");
			if (state == null)
				throw new Fault("Missing parameter state");
			Map<String, Element> fields = new HashMap<String, Element>();
			for (Node n = state.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE)
					fields.put(n.getLocalName(), (Element) n);
			int id = directory.updateState(user, number(fields, "StatusID"), number(fields, "StatusCode"),
					text(fields, "StatusName"), Boolean.parseBoolean(text(fields, "ShowName")),
					fields.containsKey("RoutingProfileID") ? number(fields, "RoutingProfileID") : 0);
			return x.value(result, id).toString();
		}
		if (method.equals("GetRoutingProfiles")) {
			JSONObject r = directory.routing(user);
			return x.open(result, null).value("RoutingProfileID", r.getInt("RoutingProfileID"))
					.value("RoutingBusy", r.optString("RoutingBusy")).value("RoutingFail", r.optString("RoutingFail"))
					.value("RoutingTimeout", r.optString("RoutingTimeout")).value("TimeoutMilis", r.optInt("TimeoutMilis"))
					.close(result).toString();
		}
		if (method.equals("UpdateRoutingProfiles"))
			return x.value(result, directory.updateRouting(user, text(params, "routingBusy"), text(params, "routingFail"),
					text(params, "routingTimeout"), number(params, "timeoutMilis"))).toString();
		if (method.equals("UpdateUserPublicNumbers")) {
			String fixed = text(params, "fixedNumber");
			String mobile = text(params, "mobileNumber");
			if (!directory.bindPublicNumbers(user, fixed, mobile))
				throw new Fault("Not a public number of this user");
			return x.open(result, null).value("UserID", user.getInt("UserID")).value("FixedNumber", fixed)
					.value("MobileNumber", mobile).close(result).toString();
		}
		throw new Fault("Unknown method " + method);
	}

	/** The header carries "userID:number" as the app sends it; it must match the body. */
	private String gsmDial(String[] credentials, Map<String, Element> params) throws Fault {
		String userId = text(params, "userID");
		String to = text(params, "to");
		if (credentials == null || !credentials[0].equals(userId) || !credentials[1].equals(to))
			return null;
		boolean placed;
		try {
			placed = directory.userById(Integer.parseInt(userId)) != null && to.length() > 0;
		} catch (NumberFormatException e) {
			throw new Fault("userID is not a number");
		}
		if (placed) {
			callBacks.add(userId + ":" + to);
			System.out.println("ClickToDial: call-back of user " + userId + " to " + to);
		}
		return new Xml().value("GSMDialResult", placed).toString();
	}

	/** The user's fields in the order LogInScreen reads them. */
	private void userFields(Xml x, JSONObject u, String contactNumber) throws JSONException {
		JSONObject status = directory.currentStatus(u);
		x.value("UserID", u.getInt("UserID")).value("Username", u.getString("Username")).value("Name", u.optString("Name"))
				.value("StatusCode", status.getInt("StatusCode")).value("StatusName", status.optString("StatusName"))
				.value("ShowName", status.optBoolean("IsSystem") || status.optBoolean("ShowName"))
				.value("ContactNumber", contactNumber).value("ShortNumber", u.optString("ShortNumber"))
				.value("SIPUsername", u.optString("SIPUsername")).value("SIPPassword", u.optString("SIPPassword"))
				.value("Domain", u.optString("Domain")).value("ExtensionID", u.optInt("ExtensionID"))
				.value("SiteID", u.optInt("SiteID")).value("TypeID", u.optInt("TypeID"))
				.value("IMEnabled", u.optBoolean("IMEnabled"));
	}

	private static void list(Xml x, String name, List<String> items) {
		x.open(name, "ArrayOfString");
		for (String item : items)
			x.value("string", item);
		x.close(name);
	}

	/** Builds result XML; a typed element (xsi:type) reads as complex even when empty. */
	private static final class Xml {
		private final StringBuilder sb = new StringBuilder();

		Xml open(String name, String type) {
			sb.append('<').append(name);
			if (type != null)
				sb.append(" xsi:type=\"").append(type).append('"');
			sb.append('>');
			return this;
		}

		Xml close(String name) {
			sb.append("</").append(name).append('>');
			return this;
		}

		Xml value(String name, Object value) {
			return open(name, null).text(String.valueOf(value)).close(name);
		}

		private Xml text(String text) {
			sb.append(escape(text));
			return this;
		}

		@Override
		public String toString() {
			return sb.toString();
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
