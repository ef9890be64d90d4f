package com.solsavio.choreslistfrgoog.cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app maker's cloud account and sync server, which can't be had. It does the
 * work the app's callers expect (accounts, passwords, lists stored per account, merge by
 * last-modified time, sharing), keeps everything in memory and listens on 127.0.0.1 only. Runs and
 * tests point the app's cloud URL settings at url("login"), url("sync") and the rest.
 *
 * Endpoints take form-encoded POST fields (UTF-8) and answer a bare status number, except time
 * (the epoch ms and the settings, "t=<ms>,u=<interval>,v=<time url>,...,s=<login url>") and sync
 * (JSON in the keys of SyncDto, ListDto, CategoryDto, ItemDto and UserListDto, every value a
 * string, as the app itself writes them).
 */
public class CloudServer {

	// Fields of each row kind as {value key, LMD key}. A null value key is a field that is only an
	// LMD (the list-guid LMD of categories and items). Rows are keyed by "Q", "Y" and "AO".
	private static final String[][] LIST_FIELDS = { { "H", "I" }, { "L", "M" } };
	private static final String[][] CATEGORY_FIELDS = { { null, "R" }, { "S", "T" }, { "U", "V" }, { "W", "X" } };
	private static final String[][] ITEM_FIELDS = { { "Q", "Z" }, { null, "R" }, { "AA", "AB" }, { "AC", "AD" },
			{ "AE", "AF" }, { "AT", "AU" }, { "AG", "AH" }, { "AI", "AJ" }, { "AK", "AL" }, { "AM", "AN" } };
	private static final String[][] SHARE_FIELDS = { { "J", "K" }, { "AP", "AQ" }, { "AR", "AS" }, { "AV", "AW" } };

	/** LMD keys a member may change on its own share row: order and app id, and status only to removed. */
	private static final List<String> MEMBER_KEYS = List.of("K", "AW");
	private static final List<String> MEMBER_REMOVAL_KEYS = List.of("K", "AW", "AS");

	private static final int MAX_SIZE = 100;

	/** How often the app is told to check its clock, in ms (one day). */
	public static final long TIME_CHECK_INTERVAL = 86400000L;

	/** One stored field: value (null when the client sent none), its LMD and the list revision it last changed at. */
	private static class Field {
		final String value;
		final long lmd;
		final long rev;

		Field(String value, long lmd, long rev) {
			this.value = value;
			this.lmd = lmd;
			this.rev = rev;
		}
	}

	/** One list as the server keeps it; every row is its fields keyed by LMD key. */
	private static class StoredList {
		String owner;
		long rev;
		final Map<String, Field> fields = new HashMap<String, Field>();
		final Map<String, Map<String, Field>> categories = new LinkedHashMap<String, Map<String, Field>>();
		final Map<String, Map<String, Field>> items = new LinkedHashMap<String, Map<String, Field>>();
		final Map<String, Map<String, Field>> shares = new LinkedHashMap<String, Map<String, Field>>();
	}

	private final HttpServer server;
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, StoredList> lists = new LinkedHashMap<String, StoredList>();

	private CloudServer(HttpServer server) {
		this.server = server;
	}

	/** Starts a server on 127.0.0.1 at the given port (0 picks a free one). */
	public static CloudServer start(int port) {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			CloudServer cloudServer = new CloudServer(http);
			http.createContext("/", cloudServer::handle);
			http.start();
			return cloudServer;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String url(String endpoint) {
		return "http://127.0.0.1:" + getPort() + "/" + endpoint;
	}

	public void stop() {
		server.stop(0);
	}

	/** The current password of an account, as the mail of forgotPassword would carry it; null when unknown. */
	public synchronized String password(String emailId) {
		return passwords.get(emailId);
	}

	public static void main(String[] args) {
		CloudServer cloudServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		for (String endpoint : new String[] { "login", "createAccount", "forgotPassword", "changePassword", "time", "sync" }) {
			System.out.println(cloudServer.url(endpoint));
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String answer;
		try {
			answer = answer(exchange.getRequestURI().getPath().replaceAll("^/+|/+$", ""), readForm(exchange));
			if (answer == null) {
				code = 404;
				answer = "not found";
			}
		} catch (RuntimeException e) {
			answer = "96";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Fields of the form-encoded body, plus any in the query string. */
	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			text = query + "&" + text;
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}

	/** The answer for one endpoint, or null for an unknown one. */
	private synchronized String answer(String endpoint, Map<String, String> form) {
		String emailId = form.get("emailId");
		String password = form.get("password");
		switch (endpoint) {
		case "login":
			return isLoginValid(emailId, password) ? "98" : "97";
		case "createAccount":
			if (emailId == null || emailId.indexOf('@') < 1 || emailId.length() > MAX_SIZE || !isPasswordSizeValid(password)) {
				return "81";
			}
			if (passwords.containsKey(emailId)) {
				return "82";
			}
			passwords.put(emailId, password);
			return "80";
		case "forgotPassword":
			if (!passwords.containsKey(emailId)) {
				return "72";
			}
			// The temporary password replaces the old one; the real server mails it, here it is
			// printed and readable through password(emailId).
			String temporary = UUID.randomUUID().toString().substring(0, 8);
			passwords.put(emailId, temporary);
			System.out.println("CloudServer: mail to " + emailId + ": temporary password " + temporary);
			return "74";
		case "changePassword":
			String current = form.get("currentPassword");
			if (emailId == null || emailId.isEmpty() || current == null || current.isEmpty() || !isPasswordSizeValid(password)) {
				return "61";
			}
			if (!passwords.containsKey(emailId)) {
				return "62";
			}
			if (!passwords.get(emailId).equals(current)) {
				return "64";
			}
			passwords.put(emailId, password);
			return "63";
		case "time":
			// The current time, with the settings the app stores from it: the check interval and
			// the address of each endpoint of this server.
			return "t=" + System.currentTimeMillis() + ",u=" + TIME_CHECK_INTERVAL + ",v=" + url("time") + ",w=" + url("sync")
					+ ",x=" + url("changePassword") + ",y=" + url("createAccount") + ",z=" + url("forgotPassword") + ",s=" + url("login");
		case "sync":
			try {
				return sync(emailId, password, form.get("syncContent"));
			} catch (JSONException e) {
				return "{\"A\":\"58\"}";
			}
		default:
			return null;
		}
	}

	private boolean isLoginValid(String emailId, String password) {
		return emailId != null && password != null && password.equals(passwords.get(emailId));
	}

	private static boolean isPasswordSizeValid(String password) {
		return password != null && !password.isEmpty() && password.length() <= MAX_SIZE;
	}

	/**
	 * Applies every list of the request the caller may change, then answers each with what changed
	 * since the revision the client last saw, and adds the lists shared with the caller that the
	 * request did not mention, whole.
	 */
	private String sync(String emailId, String password, String syncContent) throws JSONException {
		if (!isLoginValid(emailId, password)) {
			return new JSONObject().put("A", "97").toString();
		}
		JSONArray clientLists = new JSONObject(syncContent == null ? "" : syncContent).optJSONArray("B");
		JSONArray answerLists = new JSONArray();
		Set<String> mentioned = new HashSet<String>();
		for (int i = 0; clientLists != null && i < clientLists.length(); i++) {
			JSONObject clientList = clientLists.optJSONObject(i);
			String guid = clientList == null ? null : clientList.optString("C", null);
			if (guid != null && mentioned.add(guid)) {
				JSONObject answerList = syncList(emailId, guid, clientList);
				if (answerList != null) {
					answerLists.put(answerList);
				}
			}
		}
		for (Map.Entry<String, StoredList> entry : lists.entrySet()) {
			StoredList list = entry.getValue();
			// A deleted list is not sent to a client that no longer has it.
			if (!mentioned.contains(entry.getKey()) && hasAccess(list, emailId) && !"2".equals(value(list.fields, "M"))) {
				answerLists.put(listAnswer(entry.getKey(), list, 0, null));
			}
		}
		return new JSONObject().put("A", "55").put("B", answerLists).toString();
	}

	/** Merges one list of the request and returns its answer, or null when the caller has nothing to get. */
	private JSONObject syncList(String emailId, String guid, JSONObject clientList) throws JSONException {
		String clientDelta = clientList.optString("D", null);
		StoredList list = lists.get(guid);
		if (list == null) {
			// A list new to the server belongs to the account that first sends its content.
			if (clientDelta == null) {
				return null;
			}
			list = new StoredList();
			list.owner = emailId;
			lists.put(guid, list);
		}
		boolean isOwner = emailId.equals(list.owner);
		if (hasAccess(list, emailId)) {
			long stamp = list.rev + 1;
			boolean changed = merge(list.fields, clientList, LIST_FIELDS, stamp, null);
			changed |= mergeRows(list.categories, clientList.optJSONArray("N"), "Q", CATEGORY_FIELDS, stamp);
			changed |= mergeRows(list.items, clientList.optJSONArray("O"), "Y", ITEM_FIELDS, stamp);
			JSONArray shares = clientList.optJSONArray("P");
			for (int i = 0; shares != null && i < shares.length(); i++) {
				JSONObject share = shares.optJSONObject(i);
				String shareEmailId = share == null ? null : share.optString("AO", null);
				if (shareEmailId == null) {
					continue;
				}
				Map<String, Field> row = list.shares.get(shareEmailId);
				if (isOwner) {
					if (row == null) {
						row = new HashMap<String, Field>();
						list.shares.put(shareEmailId, row);
					}
					changed |= merge(row, share, SHARE_FIELDS, stamp, null);
				} else if (shareEmailId.equals(emailId) && row != null) {
					changed |= merge(row, share, SHARE_FIELDS, stamp,
							"2".equals(share.optString("AR", null)) ? MEMBER_REMOVAL_KEYS : MEMBER_KEYS);
				}
			}
			if (changed) {
				list.rev = stamp;
			}
		}
		if (hasAccess(list, emailId)) {
			long since = toLong(clientList.optString("E", null));
			// A revision the server never gave (it forgot its state) gets everything.
			return listAnswer(guid, list, since > list.rev ? 0 : Math.max(since, 0), clientDelta);
		}
		// A caller whose share was removed gets only its own row back, so its app purges the list.
		Map<String, Field> ownRow = list.shares.get(emailId);
		if (ownRow == null) {
			return null;
		}
		JSONObject answerList = listHead(guid, list, clientDelta);
		JSONObject share = new JSONObject().put("AO", emailId);
		putFields(share, ownRow, SHARE_FIELDS, 0);
		return answerList.put("P", new JSONArray().put(share));
	}

	private static boolean hasAccess(StoredList list, String emailId) {
		return emailId.equals(list.owner) || "1".equals(value(list.shares.get(emailId), "AS"));
	}

	private static String value(Map<String, Field> row, String lmdKey) {
		Field field = row == null ? null : row.get(lmdKey);
		return field == null ? null : field.value;
	}

	private static long toLong(String text) {
		try {
			return text == null ? -1 : Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Takes each field the client sent whose LMD is newer than the stored one, stamped with the
	 * new revision; allowed, when not null, limits the LMD keys that may change.
	 */
	private static boolean merge(Map<String, Field> row, JSONObject in, String[][] keys, long stamp, List<String> allowed) {
		boolean changed = false;
		for (String[] key : keys) {
			long lmd = toLong(in.optString(key[1], null));
			Field old = row.get(key[1]);
			if (lmd >= 0 && (allowed == null || allowed.contains(key[1])) && (old == null || old.lmd < lmd)) {
				row.put(key[1], new Field(key[0] == null ? null : in.optString(key[0], null), lmd, stamp));
				changed = true;
			}
		}
		return changed;
	}

	private static boolean mergeRows(Map<String, Map<String, Field>> rows, JSONArray in, String idKey, String[][] keys, long stamp) {
		boolean changed = false;
		for (int i = 0; in != null && i < in.length(); i++) {
			JSONObject clientRow = in.optJSONObject(i);
			String id = clientRow == null ? null : clientRow.optString(idKey, null);
			if (id != null) {
				Map<String, Field> row = rows.get(id);
				if (row == null) {
					row = new HashMap<String, Field>();
					rows.put(id, row);
				}
				changed |= merge(row, clientRow, keys, stamp, null);
			}
		}
		return changed;
	}

	private static JSONObject listHead(String guid, StoredList list, String clientDelta) throws JSONException {
		JSONObject answerList = new JSONObject().put("C", guid).put("DD", "55").put("G", String.valueOf(list.rev));
		if (clientDelta != null) {
			answerList.put("F", clientDelta);
		}
		return answerList;
	}

	/** The list with every field and row changed after revision since (0 gives it whole). */
	private static JSONObject listAnswer(String guid, StoredList list, long since, String clientDelta) throws JSONException {
		JSONObject answerList = listHead(guid, list, clientDelta);
		putFields(answerList, list.fields, LIST_FIELDS, since);
		putRows(answerList, "N", list.categories, "Q", CATEGORY_FIELDS, since);
		putRows(answerList, "O", list.items, "Y", ITEM_FIELDS, since);
		putRows(answerList, "P", list.shares, "AO", SHARE_FIELDS, since);
		return answerList;
	}

	private static boolean putFields(JSONObject out, Map<String, Field> row, String[][] keys, long since) throws JSONException {
		boolean any = false;
		for (String[] key : keys) {
			Field field = row.get(key[1]);
			if (field != null && field.rev > since) {
				if (key[0] != null && field.value != null) {
					out.put(key[0], field.value);
				}
				out.put(key[1], String.valueOf(field.lmd));
				any = true;
			}
		}
		return any;
	}

	private static void putRows(JSONObject out, String name, Map<String, Map<String, Field>> rows, String idKey,
			String[][] keys, long since) throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, Map<String, Field>> entry : rows.entrySet()) {
			JSONObject row = new JSONObject().put(idKey, entry.getKey());
			if (putFields(row, entry.getValue(), keys, since)) {
				array.put(row);
			}
		}
		if (array.length() > 0) {
			out.put(name, array);
		}
	}
}
