/*
 * Stand-in for the vendor's web service that the app signs in to, written for this project.
 * It runs in-process on 127.0.0.1 over the JDK's com.sun.net.httpserver and answers the commands
 * that dWS/WebServices posts to base URL + command name, keeping its state in memory.
 */
package com.gartero.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WebServiceStandIn {

	/** Base URL the app is given, as the engine stand-in's GetURL reads it. */
	private static final String DEFAULT_URL = "http://127.0.0.1:8080/ws/";
	/** This machine as the login answer names it for the engine (Stun, Reflector, Tunnel, RTSP, PSTN proxy). */
	private static final String HOST = "127.0.0.1";

	private static HttpServer sServer;
	/** Guards the state; handlers run on the server's thread, call() on the caller's. */
	private static final Object LOCK = new Object();
	private static String sPath = "/ws/";

	private static final class Account {
		String aid, login, pwd, fname, lname, email, meid, device, winormac;
		final Map<String, String> groups = new LinkedHashMap<String, String>();	// gid -> name
		final Map<String, Entry> book = new LinkedHashMap<String, Entry>();		// abid -> entry
		Map<String, String> session;	// sid, ip, port, natip, natport, nattype, hidden, machinetype
	}

	private static final class Entry {
		String abid, sipid, fname, lname, hphone, wphone, mphone, ophone, fax, email, gid, state;
		Account owner;
	}

	private static final Map<String, Account> sAccounts = new LinkedHashMap<String, Account>();	// lower-case login
	private static final List<String[]> sRequests = new ArrayList<String[]>();	// {from, to} logins
	private static final List<Map<String, String>> sCalls = new ArrayList<Map<String, String>>();
	private static int sNextId;

	private WebServiceStandIn() {
	}

	/** Starts on the port and path of GARTERO_WS_URL, or of http://127.0.0.1:8080/ws/. */
	public static void start() {
		String url = System.getenv("GARTERO_WS_URL");
		URI uri = URI.create(url == null || url.isEmpty() ? DEFAULT_URL : url);
		sPath = uri.getPath().endsWith("/") ? uri.getPath() : uri.getPath() + "/";
		start(uri.getPort() < 0 ? 80 : uri.getPort());
	}

	/** Starts on 127.0.0.1:port (0 = any free port) with empty state; a running instance is stopped first. */
	public static synchronized void start(int port) {
		stop();
		synchronized (LOCK) {
			sAccounts.clear();
			sRequests.clear();
			sCalls.clear();
			sNextId = 100;
		}
		try {
			sServer = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		} catch (IOException e) {
			throw new IllegalStateException("web service stand-in cannot listen on port " + port, e);
		}
		sServer.createContext(sPath, WebServiceStandIn::handle);
		sServer.start();
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	public static synchronized int port() {
		return sServer.getAddress().getPort();
	}

	/** The base URL to hand the app, ending in '/'. */
	public static synchronized String url() {
		return "http://" + HOST + ":" + port() + sPath;
	}

	/** Runs a command as a client would post it, e.g. call("addContact", "aid", aid("bob"), "SipPhone", "alice"). */
	public static String call(String cmd, String... fieldPairs) {
		Map<String, String> f = new HashMap<String, String>();
		for (int i = 0; i + 1 < fieldPairs.length; i += 2)
			f.put(fieldPairs[i], fieldPairs[i + 1]);
		return answer(cmd, f);
	}

	/** The AID of an account, or null. */
	public static String aid(String login) {
		synchronized (LOCK) {
			Account a = account(login);
			return a == null ? null : a.aid;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			// The client URL-encodes each value as UTF-8.
			Map<String, String> f = new HashMap<String, String>();
			for (String part : body.split("&")) {
				int eq = part.indexOf('=');
				if (eq > 0)
					f.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
			// Answered in UTF-8, as the client reads it.
			byte[] out = answer(ex.getRequestURI().getPath().substring(sPath.length()), f)
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml");
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} finally {
			ex.close();
		}
	}

	private static String answer(String cmd, Map<String, String> f) {
		synchronized (LOCK) {
			try {
				return dispatch(cmd, f);
			} catch (RuntimeException e) {
				return err(9, "Server error: " + e);
			}
		}
	}

	private static String dispatch(String cmd, Map<String, String> f) {
		switch (cmd) {
		case "RegisterFromDevice": return register(f);
		case "login": return login(f);
		case "updateSession": return updateSession(f);
		case "addContact": return addContact(f);
		case "updateContact": return updateContact(f);
		case "deleteContact": return deleteContact(f);
		case "authorizeContact": return authorizeContact(f);
		case "blockUnblockContact": return blockUnblock(f);
		case "addgroup": case "renamegroup": case "deletegroup": return group(cmd, f);
		case "logout": return logout(f);
		case "getAuthRequestorInfo": return requestorInfo(f);
		case "buddyConfirm": return buddyConfirm(f);
		case "startVideoCall": case "endVideoCall": return callLog(cmd, f);
		default: return err(9, "Unknown command " + cmd);
		}
	}

	// ---------------------------------------------------------------- commands

	private static String register(Map<String, String> f) {
		String id = f.get("loginId"), pwd = f.get("password");
		if (id == null || !id.matches("[A-Za-z0-9._]{5,32}"))
			return err(1, "Login ID must be 5 to 32 letters, digits, dots or underscores.");
		if (pwd == null || pwd.length() < 6 || pwd.length() > 40)
			return err(1, "Password must be 6 to 40 characters.");
		if (account(id) != null)
			return err(4, "This Login ID is already taken.");
		Account a = new Account();
		a.aid = newId();
		a.login = id.toLowerCase();
		a.pwd = pwd;
		a.fname = val(f, "fname");
		a.lname = val(f, "lname");
		a.email = val(f, "email");
		a.meid = val(f, "meid");
		a.device = val(f, "device");
		a.winormac = val(f, "winormac");
		// Two groups, as the contact list needs at least two to build its view.
		a.groups.put(newId(), "Friends");
		a.groups.put(newId(), "Other");
		sAccounts.put(a.login, a);
		StringBuilder sb = new StringBuilder("<damaka>");
		el(sb, "AID", a.aid);
		el(sb, "LoginID", a.login);
		return sb.append("</damaka>").toString();
	}

	private static String login(Map<String, String> f) {
		Account a = account(f.get("login"));
		if (a == null || !a.pwd.equals(f.get("pwd")))
			return err(2, "Invalid Username or Password");
		StringBuilder sb = new StringBuilder("<damaka><PF>");
		el(sb, "AID", a.aid);
		el(sb, "FirstName", a.fname);
		el(sb, "LastName", a.lname);
		for (String t : new String[] { "HomePhone", "WorkPhone", "MobilePhone", "OtherPhone", "Fax" })
			el(sb, t, "");
		el(sb, "Email", a.email);
		sb.append("</PF><Table5>");
		el(sb, "Stun", HOST);
		el(sb, "Reflector", HOST);
		el(sb, "TunnelIP", HOST);
		el(sb, "TunnelPort", "443");
		sb.append("</Table5><RTSPServer>");
		el(sb, "IP", HOST);
		el(sb, "Port", "554");
		sb.append("</RTSPServer>");
		directory(sb, a);
		// The account's own PSTN line (handed to the engine with DialOut).
		sb.append("<PSTN>");
		el(sb, "Username", a.login);
		el(sb, "Password", a.pwd);
		el(sb, "CallerId", a.login);
		el(sb, "ProviderID", "1");
		el(sb, "Domain", "sipdomain.example");
		el(sb, "ProxyAddress", HOST);
		el(sb, "ProxyPort", "4000");
		el(sb, "ExpirationHeader", "3600");
		el(sb, "Transport", "UDP");
		el(sb, "Vendor", "standin");
		el(sb, "PublicID", "sip:" + a.login + "@sipdomain.example");
		el(sb, "PrivateID", a.login);
		el(sb, "SupportPresence", "0");
		return sb.append("</PSTN></damaka>").toString();
	}

	private static String updateSession(Map<String, String> f) {
		Account a = byAid(f.get("aid"));
		if (a == null)
			return err(3, "Unknown account.");
		StringBuilder sb = new StringBuilder("<damaka>");
		if (a.session != null) {
			sb.append("<PREV_SESSION>");
			el(sb, "AID", a.aid);
			el(sb, "IP", a.session.get("ip"));
			el(sb, "PORT", a.session.get("port"));
			el(sb, "NATIP", a.session.get("natip"));
			el(sb, "NATPORT", a.session.get("natport"));
			el(sb, "NATTYPE", a.session.get("nattype"));
			el(sb, "SID", a.session.get("sid"));
			sb.append("</PREV_SESSION>");
		}
		a.session = new HashMap<String, String>();
		for (String k : new String[] { "ip", "port", "natip", "natport", "nattype", "hidden", "machinetype" })
			a.session.put(k, val(f, k));
		a.session.put("sid", newId());
		sb.append("<NEWSID>");
		el(sb, "SID", a.session.get("sid"));
		sb.append("</NEWSID>");
		directory(sb, a);
		return sb.append("</damaka>").toString();
	}

	private static String addContact(Map<String, String> f) {
		Account a = byAid(f.get("aid"));
		if (a == null)
			return err(3, "Unknown account.");
		String sip = val(f, "SipPhone");
		Account peer = null;
		if (sip.length() > 0) {
			peer = account(sip);
			if (peer == a)
				return err(5, "You cannot add yourself.");
			if (peer == null)
				return err(3, "No such user: " + sip);
			if (entryFor(a, peer.login) != null)
				return err(4, "This contact already exists.");
		}
		Entry e = new Entry();
		e.owner = a;
		e.abid = newId();
		e.sipid = peer == null ? "" : peer.login;
		details(e, f);
		e.state = "Active";
		if (peer != null) {
			Entry back = entryFor(peer, a.login);
			if (back == null || !"Active".equals(back.state)) {
				e.state = "Pending";
				sRequests.add(new String[] { a.login, peer.login });
			}
		}
		a.book.put(e.abid, e);
		StringBuilder sb = new StringBuilder("<damaka><AB>");
		el(sb, "ABID", e.abid);
		sb.append("<CONTACT><CT>");
		el(sb, "SIPID", e.sipid);
		el(sb, "AID", peer == null ? "" : peer.aid);
		address(sb, peer);
		return sb.append("</CT></CONTACT></AB></damaka>").toString();
	}

	private static String updateContact(Map<String, String> f) {
		Entry e = entry(f.get("abid"));
		if (e == null)
			return err(3, "Contact not found.");
		details(e, f);
		return "<damaka>" + contactCt(e) + "</damaka>";
	}

	private static String deleteContact(Map<String, String> f) {
		Entry e = entry(f.get("abid"));
		if (e == null)
			return err(3, "Contact not found.");
		e.owner.book.remove(e.abid);
		Account peer = account(e.sipid);
		if (peer != null) {
			// The relation is mutual: the peer's entry for me and requests either way go too.
			Entry back = entryFor(peer, e.owner.login);
			if (back != null)
				peer.book.remove(back.abid);
			dropRequest(e.owner.login, peer.login);
			dropRequest(peer.login, e.owner.login);
		}
		return "<damaka>" + dbuCt(e, peer) + "</damaka>";
	}

	private static String authorizeContact(Map<String, String> f) {
		Account me = account(f.get("requestedLoginID")), them = account(f.get("requestorLoginID"));
		if (me == null || them == null || !dropRequest(them.login, me.login))
			return err(3, "There is no such buddy request.");
		Entry theirs = entryFor(them, me.login);
		Entry mine = entryFor(me, them.login);
		if ("Accepted".equals(f.get("action"))) {
			dropRequest(me.login, them.login);
			if (mine == null) {
				mine = new Entry();
				mine.owner = me;
				mine.abid = newId();
				mine.sipid = them.login;
				mine.fname = them.fname;
				mine.lname = them.lname;
				mine.hphone = mine.wphone = mine.mphone = mine.ophone = mine.fax = "";
				mine.email = them.email;
				mine.gid = otherGid(me);
				me.book.put(mine.abid, mine);
			}
			mine.state = "Active";
			if (theirs != null && "Pending".equals(theirs.state))
				theirs.state = "Active";
		} else {
			if (theirs != null)
				them.book.remove(theirs.abid);
			if (mine == null) {
				// Nothing is kept for a rejected requestor; the answer still describes them.
				mine = new Entry();
				mine.abid = "";
				mine.sipid = them.login;
				mine.fname = them.fname;
				mine.lname = them.lname;
				mine.hphone = mine.wphone = mine.mphone = mine.ophone = mine.fax = mine.gid = "";
				mine.email = them.email;
				mine.state = "Rejected";
			}
		}
		return "<damaka>" + contactCt(mine) + "</damaka>";
	}

	private static String blockUnblock(Map<String, String> f) {
		Entry e = entry(f.get("abid"));
		if (e == null)
			return err(3, "Contact not found.");
		String state = f.get("state");
		if (!"Blocked".equals(state) && !"Active".equals(state))
			return err(1, "Invalid state.");
		e.state = state;
		return "<damaka>" + dbuCt(e, account(e.sipid)) + "</damaka>";
	}

	private static String group(String cmd, Map<String, String> f) {
		Account a = byAid(f.get("aid"));
		if (a == null)
			return err(3, "Unknown account.");
		String gid = f.get("gid"), name = f.get("name");
		if (!cmd.equals("addgroup") && (gid == null || !a.groups.containsKey(gid)))
			return err(3, "Group not found.");
		if (cmd.equals("deletegroup")) {
			for (Entry e : a.book.values())
				if (gid.equals(e.gid))
					return err(5, "The group is not empty.");
			name = a.groups.remove(gid);
		} else {
			if (name == null || name.trim().isEmpty())
				return err(1, "Group name is empty.");
			for (Map.Entry<String, String> g : a.groups.entrySet())
				if (g.getValue().equalsIgnoreCase(name) && !g.getKey().equals(gid))
					return err(4, "This group already exists.");
			if (gid == null)
				gid = newId();
			a.groups.put(gid, name);
		}
		StringBuilder sb = new StringBuilder("<damaka><GP>");
		el(sb, "GID", gid);
		el(sb, "GN", name);
		return sb.append("</GP></damaka>").toString();
	}

	private static String logout(Map<String, String> f) {
		Account a = byAid(f.get("aid"));
		if (a != null)
			a.session = null;
		return "<damaka><LOGOUT>OK</LOGOUT></damaka>";
	}

	private static String requestorInfo(Map<String, String> f) {
		Account me = account(f.get("loginid")), them = account(f.get("sipid"));
		if (me == null || them == null || !hasRequest(them.login, me.login))
			return err(3, "There is no such buddy request.");
		StringBuilder sb = new StringBuilder("<damaka><RR>");
		el(sb, "LoginID", them.login);
		el(sb, "FirstName", them.fname);
		el(sb, "LastName", them.lname);
		return sb.append("</RR></damaka>").toString();
	}

	private static String buddyConfirm(Map<String, String> f) {
		Account me = byAid(f.get("aid"));
		if (me == null)
			return err(3, "Unknown account.");
		String sip = val(f, "sipid");
		Account peer = account(sip);
		Entry mine = entryFor(me, sip);
		Entry theirs = peer == null ? null : entryFor(peer, me.login);
		StringBuilder sb = new StringBuilder("<damaka>");
		if (mine == null || theirs == null) {
			if (mine != null)
				me.book.remove(mine.abid);
			el(sb, "BUDDYDELETEDSIPID", sip);
		} else {
			if ("Pending".equals(mine.state) && "Active".equals(theirs.state))
				mine.state = "Active";
			el(sb, "BUDDYCONFIRMED", sip);
		}
		return sb.append("</damaka>").toString();
	}

	private static String callLog(String cmd, Map<String, String> f) {
		Map<String, String> rec = new HashMap<String, String>(f);
		rec.put("cmd", cmd);
		sCalls.add(rec);
		return "<damaka><CALLLOG>" + sCalls.size() + "</CALLLOG></damaka>";
	}

	// ---------------------------------------------------------------- answers

	/** GP, CT, RR and Table9 of the login and updateSession answers. */
	private static void directory(StringBuilder sb, Account a) {
		for (Map.Entry<String, String> g : a.groups.entrySet()) {
			sb.append("<GP>");
			el(sb, "GroupName", g.getValue());
			el(sb, "GID", g.getKey());
			sb.append("</GP>");
		}
		for (Entry e : a.book.values())
			sb.append(contactCt(e));
		for (String[] r : sRequests) {
			Account from = account(r[0]);
			if (r[1].equals(a.login) && from != null) {
				sb.append("<RR>");
				el(sb, "AID", from.aid);
				el(sb, "SipPhone", from.login);
				el(sb, "FirstName", from.fname);
				el(sb, "LastName", from.lname);
				sb.append("</RR>");
			}
		}
		for (Account other : sAccounts.values()) {
			Entry e = entryFor(other, a.login);
			if (other != a && e != null && "Blocked".equals(e.state)) {
				sb.append("<Table9>");
				el(sb, "LoginID", other.login);
				sb.append("</Table9>");
			}
		}
	}

	/** A full CT, with the peer's current address. */
	private static String contactCt(Entry e) {
		Account peer = account(e.sipid);
		StringBuilder sb = new StringBuilder("<CT>");
		el(sb, "ABID", e.abid);
		el(sb, "CTAID", peer == null ? "" : peer.aid);
		el(sb, "SipPhone", e.sipid);
		el(sb, "FirstName", e.fname);
		el(sb, "LastName", e.lname);
		el(sb, "HomePhone", e.hphone);
		el(sb, "WorkPhone", e.wphone);
		el(sb, "MobilePhone", e.mphone);
		el(sb, "OtherPhone", e.ophone);
		el(sb, "Fax", e.fax);
		el(sb, "Email", e.email);
		el(sb, "State", e.state);
		el(sb, "GID", e.gid);
		address(sb, peer);
		return sb.append("</CT>").toString();
	}

	/** The short CT of deleteContact and blockUnblockContact. */
	private static String dbuCt(Entry e, Account peer) {
		StringBuilder sb = new StringBuilder("<CT>");
		el(sb, "ABID", e.abid);
		el(sb, "AID", peer == null ? "" : peer.aid);
		el(sb, "SIPID", e.sipid);
		address(sb, peer);
		return sb.append("</CT>").toString();
	}

	/** IP..NATTYPE of the peer's session; empty (read as -1 for numbers) while signed out. */
	private static void address(StringBuilder sb, Account peer) {
		Map<String, String> s = peer == null || peer.session == null ? new HashMap<String, String>() : peer.session;
		el(sb, "IP", s.get("ip"));
		el(sb, "PORT", s.get("port"));
		el(sb, "NATIP", s.get("natip"));
		el(sb, "NATPORT", s.get("natport"));
		el(sb, "NATTYPE", s.get("nattype"));
	}

	private static String err(int code, String msg) {
		StringBuilder sb = new StringBuilder("<damaka>");
		el(sb, "err", "" + code);
		el(sb, "errMsg", msg);
		return sb.append("</damaka>").toString();
	}

	/** Appends an element; &amp; is escaped and '<', '>' and non-ASCII become numeric references. */
	private static void el(StringBuilder sb, String tag, String v) {
		sb.append('<').append(tag).append('>');
		if (v != null) {
			for (int i = 0; i < v.length(); i++) {
				char c = v.charAt(i);
				if (c == '&')
					sb.append("&amp;");
				else if (c == '<' || c == '>' || c > 126)
					sb.append("&#").append((int) c).append(';');
				else
					sb.append(c);
			}
		}
		sb.append("</").append(tag).append('>');
	}

	// ---------------------------------------------------------------- state helpers

	private static String newId() {
		return "" + (sNextId++);
	}

	private static String val(Map<String, String> f, String k) {
		String v = f.get(k);
		return v == null ? "" : v;
	}

	private static Account account(String login) {
		return login == null ? null : sAccounts.get(login.toLowerCase());
	}

	private static Account byAid(String aid) {
		for (Account a : sAccounts.values())
			if (a.aid.equals(aid))
				return a;
		return null;
	}

	private static Entry entry(String abid) {
		for (Account a : sAccounts.values())
			if (a.book.containsKey(abid))
				return a.book.get(abid);
		return null;
	}

	private static Entry entryFor(Account owner, String sipid) {
		for (Entry e : owner.book.values())
			if (e.sipid.length() > 0 && e.sipid.equalsIgnoreCase(sipid))
				return e;
		return null;
	}

	private static void details(Entry e, Map<String, String> f) {
		e.fname = val(f, "FirstName");
		e.lname = val(f, "LastName");
		e.hphone = val(f, "HomePhone");
		e.wphone = val(f, "WorkPhone");
		e.mphone = val(f, "MobilePhone");
		e.ophone = val(f, "OtherPhone");
		e.fax = val(f, "Fax");
		e.email = val(f, "Email");
		String gid = f.get("GID");
		e.gid = gid != null && e.owner.groups.containsKey(gid) ? gid : otherGid(e.owner);
	}

	/** The account's group "Other", created again if it was deleted. */
	private static String otherGid(Account a) {
		for (Map.Entry<String, String> g : a.groups.entrySet())
			if (g.getValue().equalsIgnoreCase("Other"))
				return g.getKey();
		String gid = newId();
		a.groups.put(gid, "Other");
		return gid;
	}

	private static boolean hasRequest(String from, String to) {
		for (String[] r : sRequests)
			if (r[0].equals(from) && r[1].equals(to))
				return true;
		return false;
	}

	private static boolean dropRequest(String from, String to) {
		boolean found = false;
		for (Iterator<String[]> it = sRequests.iterator(); it.hasNext();) {
			String[] r = it.next();
			if (r[0].equals(from) && r[1].equals(to)) {
				it.remove();
				found = true;
			}
		}
		return found;
	}
}
