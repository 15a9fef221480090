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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Proxy settings against a real tinyproxy on 127.0.0.1 (Debian's /usr/bin/tinyproxy). tinyproxy
 * offers Basic authentication only, so the Digest scheme is not covered here; it also answers a wrong
 * password with 401, not 407, which the app's probe takes as success.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxySettingTest {
	private Process mProxy;
	private File mLog;

	@Before
	public void noLoginPending() {
		LoginController.loginClicked(false);
	}

	@After
	public void stopProxy() throws Exception {
		HttpProxyDiscovery.setDisableProxy();
		if (mProxy != null) {
			mProxy.destroy();
			mProxy.waitFor();
		}
	}

	/** Starts tinyproxy on a free loopback port, with BasicAuth when basicAuth is not null; returns the port. */
	private int startProxy(String basicAuth) throws Exception {
		File dir = Files.createTempDirectory("tinyproxy").toFile();
		mLog = new File(dir, "log");
		int port = freePort();
		File conf = new File(dir, "conf");
		Files.write(conf.toPath(), ("Port " + port + "\nListen 127.0.0.1\nAllow 127.0.0.1\nLogLevel Connect\nLogFile \""
				+ mLog + "\"\n" + (basicAuth == null ? "" : "BasicAuth " + basicAuth + "\n")).getBytes());
		mProxy = new ProcessBuilder("/usr/bin/tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out")).start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return port;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		throw new AssertionError("tinyproxy did not start");
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private String proxyLog() throws Exception {
		return new String(Files.readAllBytes(mLog.toPath()));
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
		ps.findViewById(ok ? R.id.proxyIB_ok : R.id.proxyIB_cancel).performClick();
		host.pump();
	}

	/** Signs in through the proxy the test started, and returns the host. */
	private AppHost signInThrough(int port, String user, String pwd) throws Exception {
		AppHost host = new AppHost(null);
		SignInTest.register("alice");
		setProxy(host, port, user, pwd, true);
		host.waitFor(Login.class).findViewById(R.id.loginIB_login).performClick();
		host.waitFor(ContactList.class);
		assertTrue(proxyLog(), proxyLog().contains("POST " + WebServiceStandIn.url() + "updateSession"));
		return host;
	}

	@Test
	public void basicProxyCarriesTheWebCallsUntilCancelled() throws Exception {
		AppHost host = signInThrough(startProxy("proxyuser proxypass"), "proxyuser", "proxypass");
		SignOutTest.menu(host.waitFor(ContactList.class), R.id.clom_ItemLogout);
		setProxy(host, 1, "", "", false);
		SignInTest.signIn(host, "alice", "secret1");
		host.waitFor(ContactList.class);
		assertTrue(proxyLog(), proxyLog().lastIndexOf("/ws/login") < proxyLog().indexOf("/ws/logout"));
	}

	@Test
	public void passThroughProxyCarriesTheWebCalls() throws Exception {
		signInThrough(startProxy(null), "", "");
	}

	/** The proxy refuses the connection (nothing listens on the port given); see the class comment for a wrong password. */
	@Test
	public void refusedProxyBringsProxyScreenBack() throws Exception {
		int port = startProxy("proxyuser proxypass");
		AppHost host = new AppHost(null);
		SignInTest.register("alice");
		setProxy(host, freePort(), "proxyuser", "proxypass", true);
		SignInTest.signIn(host, "alice", "secret1");
		ProxySetting ps = host.waitFor(ProxySetting.class);
		((EditText) ps.findViewById(R.id.proxyET_port)).setText("" + port);
		ps.findViewById(R.id.proxyIB_ok).performClick();
		SignInTest.signIn(host, "alice", "secret1");
		host.waitFor(ContactList.class);
		assertTrue(proxyLog(), proxyLog().contains("updateSession"));
	}
}
