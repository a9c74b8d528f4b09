/*
 * Stand-in for the IM server: a WebSocket server (Java-WebSocket 1.3.0) on 127.0.0.1 speaking the JSON
 * of com.lanmeno.im.Protocol as ManagerProtocolCommunication builds and reads it. It checks register
 * requests against the IM-enabled users of the PBX stand-in's data file (stubs/pbx/users.json), routes
 * messages "number@domain" to the recipient's open connections, handles unregister and keeps device
 * tokens (no push is sent).
 *
 * Alone:      mvn -q compile exec:java -Dexec.mainClass=stubs.im.IMServer -Dexec.classpathScope=compile
 *                 -Dexec.args="<port> <dataFile>"
 * In-process: IMServer.start(port, dataFile) returns the port listened on (port 0 picks a free one, also
 *             given by IMServer.getPort()); IMServer.stop().
 */
package stubs.im;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMServer {

	/** One IM account: login, password and the addresses given back in the register ACK. */
	public static class User {
		public final String username, password, number, domain, contactNumber;

		public User(String username, String password, String number, String domain, String contactNumber) {
			this.username = username;
			this.password = password;
			this.number = number;
			this.domain = domain;
			this.contactNumber = contactNumber;
		}

		String address() {
			return number + "@" + domain;
		}
	}

	private static Server running;

	/** Starts a server on 127.0.0.1 over the users of the data file and returns its port. */
	public static int start(int port, File dataFile) throws IOException {
		return start(port, loadUsers(dataFile));
	}

	/**
	 * Starts a server on 127.0.0.1 over these users (by username), stopping one started before, and
	 * returns its port once it listens.
	 */
	public static synchronized int start(int port, Map<String, User> users) throws IOException {
		stop();
		Server server = new Server(port, users);
		server.start();
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			if (server.startError != null) {
				throw new IOException("IM server could not listen on port " + port, server.startError);
			}
			int bound = server.getPort();
			if (bound > 0) {
				try {
					new Socket("127.0.0.1", bound).close();
					break;
				} catch (IOException notYet) {
					// not listening yet
				}
			}
			if (System.currentTimeMillis() > deadline) {
				throw new IOException("IM server did not start on port " + port);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		running = server;
		return server.getPort();
	}

	/** @return the port of the running server, or -1 if none runs. */
	public static synchronized int getPort() {
		return running != null ? running.getPort() : -1;
	}

	/**
	 * Stops the server started by start, if any. Its connections are closed and gone first:
	 * WebSocketServer.stop closes them while holding their set, and a connection that is closing at
	 * that moment holds itself while it waits for the set.
	 */
	public static synchronized void stop() {
		if (running != null) {
			try {
				List<WebSocket> open;
				synchronized (running.connections()) {
					open = new ArrayList<WebSocket>(running.connections());
				}
				for (WebSocket conn : open) {
					conn.close(CloseFrame.GOING_AWAY);
				}
				long deadline = System.currentTimeMillis() + 2000;
				while (System.currentTimeMillis() < deadline) {
					synchronized (running.connections()) {
						if (running.connections().isEmpty()) break;
					}
					Thread.sleep(10);
				}
				running.stop(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			running = null;
		}
	}

	/**
	 * Reads the IM accounts from the PBX stand-in's data file (stubs/pbx/users.json): the "users" whose
	 * IMEnabled is true, with their Username, Password, ShortNumber, Domain and ContactNumber.
	 */
	public static Map<String, User> loadUsers(File dataFile) throws IOException {
		try {
			JSONObject root = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
			JSONArray list = root.getJSONArray("users");
			Map<String, User> users = new LinkedHashMap<String, User>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject u = list.getJSONObject(i);
				if (u.optBoolean("IMEnabled")) {
					users.put(u.getString("Username"), new User(u.getString("Username"), u.getString("Password"), u
							.optString("ShortNumber"), u.optString("Domain"), u.optString("ContactNumber")));
				}
			}
			return users;
		} catch (JSONException e) {
			throw new IOException("Bad data file " + dataFile + ": " + e.getMessage(), e);
		}
	}

	/** The WebSocket server speaking the IM protocol. */
	private static class Server extends WebSocketServer {

		private final Map<String, User> users;
		/** Open connections that passed register, with their user. */
		private final Map<WebSocket, User> registered = new ConcurrentHashMap<WebSocket, User>();
		/** "number@domain" -> {device token, app id, app type} from "register devicetoken". */
		private final Map<String, String[]> deviceTokens = new ConcurrentHashMap<String, String[]>();
		private final AtomicLong messageIds = new AtomicLong();
		private volatile Exception startError;

		Server(int port, Map<String, User> users) {
			super(new InetSocketAddress("127.0.0.1", port));
			this.users = users;
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			registered.remove(conn);
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			if (conn == null) {
				// the server socket itself failed (e.g. port in use)
				startError = ex;
			}
			ex.printStackTrace();
		}

		@Override
		public synchronized void onMessage(WebSocket conn, String text) {
			String transactionId = "";
			String type = "";
			try {
				JSONObject request = new JSONObject(text);
				transactionId = request.optString("transaction_id");
				type = request.optString("type");
				if (type.equals("register")) {
					register(conn, transactionId, request);
				} else if (type.equals("message")) {
					message(conn, transactionId, request);
				} else if (type.equals("unregister")) {
					unregister(conn, transactionId, request);
				} else if (type.equals("register devicetoken")) {
					registerDeviceToken(conn, transactionId, request);
				} else {
					conn.send(error(transactionId, type, "Unknown type").toString());
				}
			} catch (JSONException e) {
				conn.send(error(transactionId, type, "Bad request: " + e.getMessage()).toString());
			}
		}

		private void register(WebSocket conn, String transactionId, JSONObject request) throws JSONException {
			User user = users.get(request.optString("username"));
			if (user == null || !user.password.equals(request.optString("password"))) {
				registered.remove(conn);
				conn.send(error(transactionId, "register", "Invalid username or password").toString());
				return;
			}
			registered.put(conn, user);
			JSONObject contacts = new JSONObject();
			contacts.put("short_number", user.number);
			contacts.put("domain", user.domain);
			contacts.put("contact_number", user.contactNumber);
			JSONObject data = new JSONObject();
			data.put("user_contacts", contacts);
			conn.send(ack(transactionId, "register", data).toString());
		}

		private void message(WebSocket conn, String transactionId, JSONObject request) throws JSONException {
			User from = registered.get(conn);
			if (from == null) {
				conn.send(error(transactionId, "message", "Not registered").toString());
				return;
			}
			String to = request.getString("to");
			User recipient = null;
			for (User user : users.values()) {
				if (to.equals(user.address()) || (!to.contains("@") && to.equals(user.number))) {
					recipient = user;
				}
			}
			if (recipient == null) {
				conn.send(error(transactionId, "message", "Unknown recipient " + to).toString());
				return;
			}
			JSONObject delivery = new JSONObject();
			delivery.put("transaction_id", UUID.randomUUID().toString());
			delivery.put("id", messageIds.incrementAndGet());
			delivery.put("type", "message");
			delivery.put("from", from.address());
			delivery.put("to", recipient.address());
			delivery.put("content_type", request.optString("content_type", "text/plain"));
			delivery.put("data", request.optString("data"));
			delivery.put("date", request.optLong("date", System.currentTimeMillis()));
			int delivered = 0;
			for (Map.Entry<WebSocket, User> entry : registered.entrySet()) {
				if (entry.getValue() == recipient && entry.getKey().isOpen()) {
					entry.getKey().send(delivery.toString());
					delivered++;
				}
			}
			JSONObject data = new JSONObject();
			data.put("message", delivered > 0 ? "delivered" : "offline");
			conn.send(ack(transactionId, "message", data).toString());
		}

		private void unregister(WebSocket conn, String transactionId, JSONObject request) throws JSONException {
			User user = registered.remove(conn);
			if (user != null && request.optBoolean("logout")) {
				// a logged out user gets no more notifications
				deviceTokens.remove(user.address());
			}
			JSONObject data = new JSONObject();
			data.put("message", user != null ? "unregistered" : "not registered");
			conn.send(ack(transactionId, "unregister", data).toString());
		}

		private void registerDeviceToken(WebSocket conn, String transactionId, JSONObject request)
				throws JSONException {
			User user = registered.get(conn);
			if (user == null || !user.address().equals(request.optString("username"))) {
				conn.send(error(transactionId, "register devicetoken", "Not registered").toString());
				return;
			}
			deviceTokens.put(user.address(), new String[] { request.optString("devicetoken"),
					request.optString("appid"), request.optString("apptype") });
			JSONObject data = new JSONObject();
			data.put("message", "registered");
			conn.send(ack(transactionId, "register devicetoken", data).toString());
		}

		private static JSONObject ack(String transactionId, String operation, JSONObject data) throws JSONException {
			JSONObject ack = new JSONObject();
			ack.put("transaction_id", transactionId);
			ack.put("type", "ack");
			ack.put("operation", operation);
			ack.put("data", data);
			return ack;
		}

		private static JSONObject error(String transactionId, String operation, String message) {
			JSONObject error = new JSONObject();
			try {
				error.put("transaction_id", transactionId);
				error.put("type", "error");
				error.put("operation", operation);
				error.put("data", new JSONObject().put("message", message));
			} catch (JSONException e) {
				// keys and values are plain strings
			}
			return error;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: IMServer <port> <dataFile>");
			System.exit(2);
		}
		int port = start(Integer.parseInt(args[0]), new File(args[1]));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				IMServer.stop();
			}
		});
		System.out.println("IM server stand-in listening on ws://127.0.0.1:" + port);
	}
}
