/*
 * Drives the app's start and sign-in screens against a test server and checks the texts, toasts
 * and activities that result. No time passes on its own: each test advances the app with host.run
 * before any check that waits on a delay, a countdown or a server answer. The tests cover splash
 * to main to login without a saved login, skipping the splash, SMS login, refusals for bad input
 * or a failing server, the agreement page and the guide.
 */
package cn.selbemex.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import cn.andhan1.util.Dom;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SplashLoginTest extends Hosted {

	@Test
	public void splashShowsTheAdThenMainOpensLoginWithoutSavedLogin() {
		WelcomeActivity w = (WelcomeActivity) host.launch();
		// The drawable is captured before any run time, so the later assertNotSame shows the ad
		// image replaced it, whatever the placeholder is.
		Drawable placeholder = ((ImageView) w.findViewById(R.id.iv_bg)).getDrawable();
		host.run(2500);
		assertEquals("关闭1s", text(w, R.id.textView1));
		host.run(2000);
		// By 4.5 s in total the ad has loaded, the version check has toasted and set
		// Dom.ServerCode, and three screens opened in this order.
		assertNotSame(placeholder, ((ImageView) w.findViewById(R.id.iv_bg)).getDrawable());
		assertTrue(ShadowToast.showedToast("已经是最新版本"));
		assertEquals(10, Dom.ServerCode);
		assertEquals(Arrays.asList("WelcomeActivity", "MainActivity", "LoginActivity"), host.opened);
	}

	@Test
	public void tapOnCountdownSkipsTheSplash() {
		WelcomeActivity w = (WelcomeActivity) host.launch();
		click(w, R.id.textView1);
		host.run(300);
		assertTrue(w.isFinishing());
		assertEquals("LoginActivity", host.top().getClass().getSimpleName());
		// Running well past the countdown's end checks that the skipped timer opens nothing more:
		// the list stays at three screens.
		host.run(3500);
		assertEquals(3, host.opened.size());
	}

	@Test
	public void smsLoginOpensMainWithTheUsersName() {
		LoginActivity a = host.launch(LoginActivity.class);
		assertGreenStatusBar(a);
		((EditText) a.findViewById(R.id.et_username)).setText("13800000001");
		click(a, R.id.bt_sendmsg);
		host.run(1500);
		assertTrue(text(a, R.id.bt_sendmsg).endsWith("秒"));
		// A running countdown shows on the send button as a seconds label and makes it untappable.
		assertFalse(a.findViewById(R.id.bt_sendmsg).isClickable());
		((EditText) a.findViewById(R.id.et_msg)).setText(server.smsCode("13800000001"));
		((CheckBox) a.findViewById(R.id.user_text_ok)).setChecked(true);
		// The code typed is read from the server's record for the phone, so this works whatever
		// code was generated.
		click(a, R.id.bt_login);
		host.run(1500);
		assertTrue(a.isFinishing());
		// 13800000001 shows as its first three and last four digits around asterisks, 138****0001.
		assertEquals("用户138****0001", text(top(MainActivity.class), R.id.tv_username));
		assertGreenStatusBar(host.top());
	}

	@Test
	public void loginReportsAServerThatIsDownOrFailsAndStartsNoCountdown() throws Exception {
		LoginActivity a = host.launch(LoginActivity.class);
		// The label before any tap is kept so later checks show that no countdown replaced it.
		String send = text(a, R.id.bt_sendmsg);
		((EditText) a.findViewById(R.id.et_username)).setText("13800000003");
		((EditText) a.findViewById(R.id.et_msg)).setText("1234");
		((CheckBox) a.findViewById(R.id.user_text_ok)).setChecked(true);
		server.stop();
		click(a, R.id.bt_sendmsg);
		assertNetworkFailureShown();
		assertEquals(send, text(a, R.id.bt_sendmsg));
		assertTrue(a.findViewById(R.id.bt_sendmsg).isClickable());
		click(a, R.id.bt_login);
		assertNetworkFailureShown();
		// After the stopped server, an HTTP 500 answer must be reported the same way, and the
		// login screen stays on top throughout.
		serverAnswers(500);
		click(a, R.id.bt_sendmsg);
		assertNetworkFailureShown();
		assertEquals(send, text(a, R.id.bt_sendmsg));
		click(a, R.id.bt_login);
		assertNetworkFailureShown();
		assertEquals(a, host.top());
	}

	@Test
	public void loginRefusesEmptyPhoneUntickedBoxAndWrongCode() {
		LoginActivity a = host.launch(LoginActivity.class);
		click(a, R.id.bt_sendmsg);
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.et_msg)).setText("0000");
		click(a, R.id.bt_login);
		assertEquals("请阅读协议，并勾选选项", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.et_username)).setText("13800000002");
		click(a, R.id.bt_sendmsg);
		host.run(1000);
		((EditText) a.findViewById(R.id.et_msg)).setText(server.smsCode("13800000002").equals("0000") ? "1111" : "0000");
		((CheckBox) a.findViewById(R.id.user_text_ok)).setChecked(true);
		// The typed code always differs from the server's: 1111 if the real code is 0000,
		// otherwise 0000, so login must fail.
		click(a, R.id.bt_login);
		host.run(1000);
		assertEquals("登入失败", ShadowToast.getTextOfLatestToast());
		assertEquals(a, host.top());
	}

	@Test
	public void agreementTextShowsTheServersAgreementPage() {
		LoginActivity a = host.launch(LoginActivity.class);
		click(a, R.id.user_text);
		host.run(100);
		ShareActivity s = top(ShareActivity.class);
		assertEquals("用户协议", text(s, R.id.textview_title));
		assertEquals(Dom.Path + "share/user.html", shadowOf((WebView) s.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void guideOpensMain() {
		GuideActivity g = host.launch(GuideActivity.class);
		click(g, R.id.bt_guide_login);
		host.run(100);
		assertTrue(g.isFinishing());
		// Index 1, because index 0 is the guide screen itself.
		assertEquals("MainActivity", host.opened.get(1));
	}
}
