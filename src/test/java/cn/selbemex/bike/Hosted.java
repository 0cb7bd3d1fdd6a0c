/*
 * Gives the Robolectric tests a shared base. Before each test it starts BikeServer on port 8086
 * and wraps it in an AppHost; after each test it stops that server and any replacement made by
 * serverAnswers. The helpers sign a phone in through the same HTTP API the app uses and query that
 * API with the stored token. Others read views and dialogs and return the topmost activity as a
 * given class.
 */
package cn.selbemex.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import bikehost.AppHost;
import bikeserver.BikeServer;
import cn.andhan1.util.Dom;
import cn.andhan1.util.StreamTool;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each test runs the app in its host against a fresh server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {
	protected BikeServer server;
	protected AppHost host;
	private HttpServer failing;

	@Before
	public void startServer() {
		server = BikeServer.start(8086);
		host = new AppHost(server);
	}

	@After
	public void stopServer() {
		server.stop();
		// failing is set only by serverAnswers, so most tests skip this; stop(0) closes it without
		// waiting for open exchanges.
		if (failing != null) failing.stop(0);
	}

	/** Puts a server in the stand-in's place that answers every request with this HTTP status. */
	protected void serverAnswers(int status) throws IOException {
		// The first server must stop to free port 8086 before the replacement binds it. A length
		// of -1 sends headers with no body, so the app gets only the status.
		server.stop();
		failing = HttpServer.create(new InetSocketAddress(8086), 0);
		failing.createContext("/", ex -> {
			ex.sendResponseHeaders(status, -1);
			ex.close();
		});
		failing.start();
	}

	/** Runs the host on and checks that the loading dialog closed with the failure toast. */
	protected void assertNetworkFailureShown() {
		host.run(1500);
		assertFalse(latestDialog().isShowing());
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
		// Resetting the toast record keeps a later check from passing on this same toast.
		ShadowToast.reset();
	}

	protected void assertGreenStatusBar(Activity a) {
		assertEquals(a.getResources().getColor(R.color.green), a.getWindow().getStatusBarColor());
	}

	/** Signs the phone in on the server and keeps the login the way LoginActivity does. */
	protected void signIn(String phone) throws Exception {
		// The two calls must come in order: sendsms returns an smsid, and login needs that id plus
		// the code the server holds for this phone.
		String smsid = get("cmd=sendsms&phone=" + phone).getString("smsid");
		JSONObject user = get("cmd=login&phone=" + phone + "&smsid=" + smsid + "&code=" + server.smsCode(phone))
				.getJSONObject("user");
		host.app.getSharedPreferences("person", 0).edit().putString("UserID", user.getString("userid"))
				.putString("UserName", user.getString("nickname")).putString("UserToKen", user.getString("token"))
				.commit();
		// The token goes into Dom.UserToKen as well as the preferences, because get() appends it
		// to every query.
		Dom.UserToKen = user.getString("token");
	}

	protected JSONObject get(String query) throws Exception {
		return new JSONObject(new String(StreamTool.read(new URL(Dom.UserApi + "?" + query + "&logintoken="
				+ Dom.UserToKen).openStream()), "UTF-8"));
	}

	protected void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected <T extends Activity> T top(Class<T> cls) {
		return cls.cast(host.top());
	}
}
