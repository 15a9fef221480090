/*
 * Signs in through a squid proxy on loopback and reads squid's access log to see which requests it
 * carried. startSquid writes password files and a config, runs squid in the foreground, and waits
 * until its three ports accept connections; stopSquid ends the process after the class. Before
 * each test no login is marked pending, and after each test the proxy is disabled. setProxy types
 * the account into Login, then fills the proxy screen. signInThrough signs in and checks that the
 * session update passed through the chosen port as the expected user.
 */
package com.gartero.UI.e;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import com.gartero.dUtil.http.HttpProxyDiscovery;
import com.gartero.host.AppHost;
import com.gartero.stub.WebServiceStandIn;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Proxy settings against a real squid on 127.0.0.1 (Debian's /usr/sbin/squid), started once for the
 * class with three ports: one asks for Basic, one for Digest, one lets every request through. Its
 * access log names the port, the user, the status and the request.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxySettingTest {
	private static File sDir;
	private static Process sSquid;
	private static int sBasic, sDigest, sOpen;

	@BeforeClass
	public static void startSquid() throws Exception {
		sDir = Files.createTempDirectory("squid").toFile();
		sDir.setWritable(true, false); // squid started by root runs as user proxy
		sDir.setExecutable(true, false);
		write("basic", "proxyuser:$1$proxy$99BypjbfitK8/pXwUR2SW.\n"); // openssl passwd -1 -salt proxy proxypass
		// The digest helper reads the password in plain text.
		write("digest", "proxyuser:proxypass\n");
		InetAddress lo = InetAddress.getLoopbackAddress();
		// Binding port 0 three times yields three free loopback ports; the sockets close at the
		// end of the try so squid can bind those numbers.
		try (ServerSocket b = new ServerSocket(0, 1, lo); ServerSocket d = new ServerSocket(0, 1, lo);
				ServerSocket o = new ServerSocket(0, 1, lo)) {
			sBasic = b.getLocalPort();
			sDigest = d.getLocalPort();
			sOpen = o.getLocalPort();
		}
		// Each port is named and matched by myportname: "open" is allowed without auth, while
		// auth_schemes limits the basic port to Basic and the digest port to Digest. Log format t
		// writes local port, user, status, method and URL, the layout carried searches for.
		File conf = write("conf", "http_port 127.0.0.1:" + sBasic + " name=basic\nhttp_port 127.0.0.1:" + sDigest
				+ " name=digest\nhttp_port 127.0.0.1:" + sOpen + " name=open\n"
				+ "auth_param basic program /usr/lib/squid/basic_ncsa_auth " + sDir + "/basic\n"
				+ "auth_param digest program /usr/lib/squid/digest_file_auth " + sDir + "/digest\n"
				+ "auth_param digest realm proxy\nacl basic myportname basic\nacl digest myportname digest\n"
				+ "acl open myportname open\nacl users proxy_auth REQUIRED\nauth_schemes basic basic\n"
				+ "auth_schemes digest digest\nhttp_access allow open\nhttp_access allow users\nhttp_access deny all\n"
				+ "cache deny all\nlogformat t %>lp %un %>Hs %rm %ru\naccess_log stdio:" + sDir + "/access.log t\n"
				+ "cache_log " + sDir + "/cache.log\npid_filename " + sDir + "/pid\ncoredump_dir " + sDir + "\n"
				+ "visible_hostname localhost\nnetdb_filename none\npinger_enable off\nshutdown_lifetime 0 seconds\n");
		// -N keeps squid in the foreground, so this Process is squid itself and destroy stops it;
		// its output goes to the file "out".
		sSquid = new ProcessBuilder("/usr/sbin/squid", "-N", "-f", conf.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(sDir, "out")).start();
		// Tries each port up to 201 times at 50 ms intervals, about 10 seconds, before giving up.
		for (int port : new int[] { sBasic, sDigest, sOpen })
			for (int i = 0;; i++) {
				try (Socket s = new Socket(lo, port)) {
					break;
				} catch (Exception e) {
					if (i == 200)
						throw new AssertionError("squid did not start");
					Thread.sleep(50);
				}
			}
	}

	@AfterClass
	public static void stopSquid() throws Exception {
		sSquid.destroy();
		sSquid.waitFor();
	}

	private static File write(String name, String text) throws Exception {
		File f = new File(sDir, name);
		Files.write(f.toPath(), text.getBytes());
		// Readable by every user, so squid can read the files after it drops its privileges.
		f.setReadable(true, false);
		return f;
	}

	@Before
	public void noLoginPending() {
		LoginController.loginClicked(false);
	}

	@After
	public void disableProxy() {
		// Turns the proxy off so a later test connects directly unless it sets a proxy of its own.
		HttpProxyDiscovery.setDisableProxy();
	}

	private static String proxyLog() throws Exception {
		return new String(Files.readAllBytes(new File(sDir, "access.log").toPath()));
	}

	/** Asserts that squid carried the sign-in's updateSession on that port for that user ("-" for none). */
	private static void carried(int port, String user) throws Exception {
		// For example, port 3128 with no user gives "3128 - 200 POST <service url>updateSession".
		String line = port + " " + user + " 200 POST " + WebServiceStandIn.url() + "updateSession";
		assertTrue(proxyLog(), proxyLog().contains(line));
	}

	/** Types the account into Login, then fills the proxy screen and presses OK or Cancel. */
	private static void setProxy(AppHost host, int port, String user, String pwd, boolean ok) {
		Login login = host.waitFor(Login.class);
		((EditText) login.findViewById(R.id.loginET_username)).setText("alice");
		((EditText) login.findViewById(R.id.loginET_password)).setText("secret1");
		login.findViewById(R.id.loginIB_proxy).performClick();
		ProxySetting ps = host.waitFor(ProxySetting.class);
		((EditText) ps.findViewById(R.id.proxyET_url)).setText("127.0.0.1");
		((EditText) ps.findViewById(R.id.proxyET_port)).setText("" + port);
		((EditText) ps.findViewById(R.id.proxyET_username)).setText(user);
		((EditText) ps.findViewById(R.id.proxyET_password)).setText(pwd);
		// Cancel leaves the typed values unsaved.
		ps.findViewById(ok ? R.id.proxyIB_ok : R.id.proxyIB_cancel).performClick();
		// Lets the screen close and Login return before the caller goes on.
		host.pump();
	}

	/** Signs in through the given squid port, and returns the host. */
	private static AppHost signInThrough(int port, String user, String pwd) throws Exception {
		AppHost host = new AppHost(null);
		SignInTest.register("alice");
		setProxy(host, port, user, pwd, true);
		host.waitFor(Login.class).findViewById(R.id.loginIB_login).performClick();
		host.waitFor(ContactList.class);
		// Squid logs "-" for a request that carried no user.
		carried(port, user.isEmpty() ? "-" : user);
		return host;
	}

	@Test
	public void basicProxyCarriesTheWebCallsUntilCancelled() throws Exception {
		AppHost host = signInThrough(sBasic, "proxyuser", "proxypass");
		SignOutTest.menu(host.waitFor(ContactList.class), R.id.clom_ItemLogout);
		// Port 1 is entered but cancelled, so the sign-in after logout must not go to port 1.
		setProxy(host, 1, "", "", false);
		SignInTest.signIn(host, "alice", "secret1");
		host.waitFor(ContactList.class);
		String url = WebServiceStandIn.url();
		// Requires logout to have gone through squid, and no login to have been logged after it,
		// so the second sign-in did not pass through the proxy.
		assertTrue(proxyLog(), proxyLog().lastIndexOf(url + "login") < proxyLog().indexOf(url + "logout"));
	}

	@Test
	public void digestProxyCarriesTheWebCalls() throws Exception {
		signInThrough(sDigest, "proxyuser", "proxypass");
	}

	@Test
	public void passThroughProxyCarriesTheWebCalls() throws Exception {
		signInThrough(sOpen, "", "");
	}

	@Test
	public void refusedCredentialsBringProxyScreenBack() throws Exception {
		AppHost host = new AppHost(null);
		SignInTest.register("alice");
		// A wrong password makes squid refuse, and the sign-in then shows the proxy screen again.
		setProxy(host, sBasic, "proxyuser", "wrong", true);
		SignInTest.signIn(host, "alice", "secret1");
		ProxySetting ps = host.waitFor(ProxySetting.class);
		((EditText) ps.findViewById(R.id.proxyET_password)).setText("proxypass");
		ps.findViewById(R.id.proxyIB_ok).performClick();
		SignInTest.signIn(host, "alice", "secret1");
		host.waitFor(ContactList.class);
		// The corrected password lets the second sign-in pass through the Basic port as proxyuser.
		carried(sBasic, "proxyuser");
	}
}
