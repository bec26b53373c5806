/*
 * Stand-in for the app's chat server, which can't be had here. A small working replacement: it
 * keeps accounts, friendships, messages and pictures in memory and answers the calls the app makes
 * (see README). GCM is not rebuilt: each push it would send is kept, in order, under the receiver's
 * registration id, and GET gcm/<registration id> hands them over as a JSON array and empties that
 * queue, for a run or test to deliver to the app as com.google.android.c2dm.intent.RECEIVE.
 * Start: mvn -q compile exec:java -Dexec.args=8080
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatServer {

	static class Account {
		int id;
		String email, password, fullname, phone, unix, status = "";
		byte[] picture;
	}

	static class Friendship {
		int id, inviter, invitee, type = 1;
		boolean accepted;
	}

	static class Chat {
		int id, from, to;
		String chat, image, date;
	}

	private final List<Account> accounts = new ArrayList<>();
	private final List<Friendship> friendships = new ArrayList<>();
	private final List<Chat> chats = new ArrayList<>();
	private final Map<String, JSONArray> pushes = new HashMap<>();
	private int lastFriendshipId, lastChatId;
	private HttpServer http;

	public static ChatServer start(int port) throws IOException {
		ChatServer server = new ChatServer();
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stub chat server at http://127.0.0.1:" + server.port() + "/");
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				p.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
			}
			if (path.startsWith("public/pic") && path.endsWith(".jpg")) {
				Account a = account(Integer.parseInt(path.substring(10, path.length() - 4)));
				send(ex, a == null || a.picture == null ? 404 : 200, "image/jpeg", a == null ? null : a.picture);
			} else if (path.startsWith("gcm/")) {
				JSONArray queue = pushes.remove(path.substring(4));
				send(ex, 200, "application/json", (queue == null ? new JSONArray() : queue).toString().getBytes(StandardCharsets.UTF_8));
			} else {
				JSONObject answer = answer(path, p);
				send(ex, answer == null ? 404 : 200, "application/json", answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException | JSONException e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject answer(String path, Map<String, String> p) throws JSONException {
		switch (path) {
		case "user/register_android": {
			if (accountByEmail(p.get("email")) != null) return refuse(301, "Email is already registered.");
			Account a = new Account();
			a.id = accounts.size() + 1;
			a.email = p.get("email");
			a.password = p.get("password");
			a.fullname = p.get("fullname");
			a.phone = p.get("phone");
			a.unix = p.get("unix");
			accounts.add(a);
			return done(new JSONObject().put("user_id", a.id));
		}
		case "user/login_android": {
			Account a = accountByEmail(p.get("email"));
			if (a == null) return refuse(300, "Email is not registered.");
			if (!a.password.equals(p.get("password"))) return refuse(301, "Wrong password.");
			a.unix = p.get("gcm");
			JSONArray friends = new JSONArray();
			for (Friendship f : friendships) {
				if (!f.accepted || (f.inviter != a.id && f.invitee != a.id)) continue;
				Account o = account(f.inviter == a.id ? f.invitee : f.inviter);
				friends.put(new JSONObject().put("user_id", o.id).put("fullname", o.fullname).put("status", o.status)
						.put("unix_id_phone", o.unix).put("image_url", "public/pic" + o.id + ".jpg").put("type", f.type));
			}
			return done(new JSONObject().put("user_id", a.id).put("fullname", a.fullname).put("phone", a.phone).put("status", a.status))
					.put("friend", friends.length() == 0 ? "false" : friends);
		}
		case "user/invite_friend": {
			Account from = account(number(p.get("user_id")));
			Account to = accountByEmail(p.get("email"));
			if (from == null || to == null || to == from || friendship(from.id, to.id, false) != null) {
				return refuse(301, "This email can't be invited.");
			}
			Friendship f = new Friendship();
			f.id = ++lastFriendshipId;
			f.inviter = from.id;
			f.invitee = to.id;
			friendships.add(f);
			push(to, new JSONObject().put("type", "invite").put("msg_id", f.id).put("sender_id", from.id)
					.put("receiver_id", from.fullname).put("message", from.status).put("time", f.type));
			return done(new JSONObject().put("user_friend_id", f.id).put("friend_id", to.id))
					.put("detail", new JSONObject().put("user_id", to.id).put("fullname", to.fullname).put("status", to.status));
		}
		case "user/get_invitation": {
			JSONArray invites = new JSONArray();
			for (Friendship f : friendships) {
				if (f.accepted || f.invitee != number(p.get("user_id"))) continue;
				Account from = account(f.inviter);
				invites.put(new JSONObject().put("users_friend_id", f.id).put("friend_id", from.id)
						.put("fullname", from.fullname).put("status", from.status).put("type", f.type));
			}
			if (invites.length() == 0) return refuse(300, "No invitation.");
			return done(new JSONObject()).put("invite", invites);
		}
		case "user/accept_invite": {
			Friendship f = null;
			for (Friendship g : friendships) {
				if (g.id == number(p.get("users_friend_id")) && !g.accepted && g.invitee == number(p.get("user_id"))
						&& g.inviter == number(p.get("to_user_id"))) f = g;
			}
			if (f == null) return refuse(301, "No such invitation.");
			f.accepted = true;
			Account accepter = account(f.invitee), inviter = account(f.inviter);
			push(inviter, new JSONObject().put("type", "accept").put("sender_id", accepter.id).put("receiver_id", accepter.fullname)
					.put("message", accepter.status).put("time", String.valueOf(accepter.unix)).put("msg_id", f.id).put("type_friend", f.type));
			return done(new JSONObject().put("unix", String.valueOf(inviter.unix)));
		}
		case "user/chatting_android2": {
			int from = number(p.get("user_id")), to = number(p.get("to_user_id"));
			if (friendship(from, to, true) == null) return refuse(301, "Not friends.");
			Chat c = new Chat();
			c.id = ++lastChatId;
			c.from = from;
			c.to = to;
			c.chat = p.get("chat");
			c.image = p.get("image");
			c.date = p.get("date");
			chats.add(c);
			push(account(to), new JSONObject().put("type", "chat").put("sender_id", from).put("receiver_id", to)
					.put("sender_name", account(from).fullname).put("time", c.date).put("msg_id", c.id));
			return done(new JSONObject().put("chat_id", c.id).put("date_chat", c.date));
		}
		case "user/get_data_chat": {
			for (Chat c : chats) {
				Friendship f = friendship(c.from, c.to, true);
				if (c.id == number(p.get("chat_id")) && c.from == number(p.get("sender")) && f != null) {
					return done(new JSONObject().put("chat", c.chat).put("image", c.image).put("date_chat", c.date).put("msg", f.type));
				}
			}
			return refuse(300, "No such message.");
		}
		case "user/update_profile": {
			Account a = account(number(p.get("user_id")));
			if (a == null) return refuse(301, "No such user.");
			a.fullname = p.get("name");
			a.status = p.get("status");
			if (!"-1".equals(p.get("image"))) a.picture = Base64.getMimeDecoder().decode(p.get("image"));
			for (Friendship f : friendships) {
				if (f.accepted && (f.inviter == a.id || f.invitee == a.id)) {
					push(account(f.inviter == a.id ? f.invitee : f.inviter), new JSONObject().put("type", "update_profile")
							.put("user_id", a.id).put("name", a.fullname).put("status", a.status));
				}
			}
			return done(new JSONObject());
		}
		case "user/delete_contact": {
			Friendship f = friendship(number(p.get("user_id")), number(p.get("to_user_id")), true);
			if (f == null) return refuse(301, "Not friends.");
			friendships.remove(f);
			return done(new JSONObject());
		}
		default:
			return null;
		}
	}

	private Account account(int id) {
		return id >= 1 && id <= accounts.size() ? accounts.get(id - 1) : null;
	}

	private Account accountByEmail(String email) {
		for (Account a : accounts) {
			if (a.email.equalsIgnoreCase(email)) return a;
		}
		return null;
	}

	/** The friendship of two users in either direction; only an accepted one when acceptedOnly. */
	private Friendship friendship(int a, int b, boolean acceptedOnly) {
		for (Friendship f : friendships) {
			if ((f.inviter == a && f.invitee == b || f.inviter == b && f.invitee == a) && (f.accepted || !acceptedOnly)) return f;
		}
		return null;
	}

	/** Keeps a push for the account's registration id; every value travels as a string extra. */
	private void push(Account to, JSONObject extras) throws JSONException {
		JSONObject strings = new JSONObject();
		for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
			String key = keys.next();
			strings.put(key, String.valueOf(extras.get(key)));
		}
		pushes.computeIfAbsent(String.valueOf(to.unix), k -> new JSONArray()).put(strings);
	}

	private static JSONObject done(JSONObject data) throws JSONException {
		return new JSONObject().put("response_code", 302).put("data", data);
	}

	private static JSONObject refuse(int code, String msg) throws JSONException {
		return new JSONObject().put("response_code", code).put("data", new JSONObject().put("msg", msg));
	}

	private static int number(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Map<String, String> params(String encoded) {
		Map<String, String> map = new HashMap<>();
		if (encoded == null || encoded.isEmpty()) return map;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
