/*
 * Checks the wallet screens of a signed-in user: balance, recharge, deposit refund, the charge and
 * ride lists, and how they handle a stopped or failing server. Some tests change the server's
 * state directly, through get or a raw URL, before opening a screen, so each screen must show what
 * the server holds when it opens. Screens are reached by taps from the main screen's side menu,
 * each followed by a fixed stretch of run time.
 */
package cn.selbemex.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.andhan1.util.Dom;

import com.alipay.sdk.app.PayTask;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WalletTest extends Hosted {

	@Before
	public void logIn() throws Exception {
		// Every test starts signed in with this phone number.
		signIn("13800000021");
	}

	@After
	public void unpaid() {
		// A test that marks payment as done would otherwise leave it so; resetting after each test
		// lets the unpaid recharge test rely on the unpaid default.
		PayTask.setPaidForTest(false);
	}

	private MainActivity main() {
		MainActivity m = host.launch(MainActivity.class);
		// Gives the main screen 500 ms of run time before any tap.
		host.run(500);
		return m;
	}

	/** Starts the app logged in and taps the side menu item. */
	private <T extends Activity> T fromMenu(int item, Class<T> cls) {
		return open(main(), item, cls);
	}

	private <T extends Activity> T open(Activity from, int button, Class<T> cls) {
		click(from, button);
		// The tap's screen is only looked up after 800 ms of run time.
		host.run(800);
		return top(cls);
	}

	/** The texts of the list's first row, bound through the adapter as the list shows it. */
	private String row(ListView list, int... ids) {
		// A null convertView makes the adapter build a fresh row; the texts are joined with "|",
		// so ids devid, price and type give "order|1.00元|骑行扣费".
		View v = list.getAdapter().getView(0, null, list);
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(sb.length() > 0 ? "|" : "").append(((TextView) v.findViewById(id)).getText());
		}
		return sb.toString();
	}

	private void rideOnServer() throws Exception {
		// One complete ride on bike 1001, opened and closed through the API and not the UI, with
		// the same coordinates at both ends; each list test then expects one entry.
		assertEquals("true", get("cmd=macopenlock&deviceid=1001&lat=30.2741&lng=120.1551").getString("success"));
		assertEquals("true", get("cmd=appcloserid&lat=30.2741&lng=120.1551").getString("success"));
	}

	@Test
	public void walletShowsTheBalanceFromGetinfo() throws Exception {
		MainActivity m = main();
		// The ride is made after the main screen is up, so the wallet must fetch the balance again
		// when opened rather than reuse what main loaded.
		rideOnServer();
		MyQianBaoActivity w = open(m, R.id.ll_qianbao_button, MyQianBaoActivity.class);
		assertEquals("19.00", text(w, R.id.tv_yue));
		assertGreenStatusBar(w);
	}

	@Test
	public void paidRechargeSaysSoAndCloses() throws Exception {
		MyQianBaoActivity w = fromMenu(R.id.ll_qianbao_button, MyQianBaoActivity.class);
		ChongZhiActivity c = open(w, R.id.bt_chongzhi, ChongZhiActivity.class);
		click(c, R.id.button_10);
		assertEquals("10", text(c, R.id.et_number));
		click(c, R.id.RadioButton2);
		// Payment is marked as done only after the amount and method are chosen, just before
		// confirming.
		PayTask.setPaidForTest(true);
		click(c, R.id.bt_ok);
		host.run(500);
		assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
		assertTrue(c.isFinishing());
		assertEquals(w, host.top());
	}

	@Test
	public void rechargeRefusesNoAmountAndStaysWhenUnpaid() throws Exception {
		MyQianBaoActivity w = fromMenu(R.id.ll_qianbao_button, MyQianBaoActivity.class);
		ChongZhiActivity c = open(w, R.id.bt_chongzhi, ChongZhiActivity.class);
		click(c, R.id.bt_ok);
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
		((EditText) c.findViewById(R.id.et_number)).setText("abc");
		click(c, R.id.bt_ok);
		// "abc" counts as no amount: a second toast with the same prompt, not a payment attempt.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
		click(c, R.id.button_50);
		click(c, R.id.bt_ok);
		host.run(500);
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertFalse(c.isFinishing());
		assertEquals(c, host.top());
	}

	@Test
	public void refundReturnsTheDepositAndListsIt() throws Exception {
		MyQianBaoActivity w = fromMenu(R.id.ll_qianbao_button, MyQianBaoActivity.class);
		TuiKuanActivity t = open(w, R.id.bt_tuikuan, TuiKuanActivity.class);
		assertEquals("99.00", text(t, R.id.tv_userYJ));
		assertGreenStatusBar(t);
		click(t, R.id.bt_tuikuan);
		host.run(800);
		assertEquals("1-7个工作日，押金原路退回", ShadowToast.getTextOfLatestToast());
		assertTrue(t.isFinishing());
		// The server side is checked too: the deposit is now 0.00 and the refund is the only
		// charge.
		assertEquals("0.00", get("cmd=getinfo").getJSONObject("data").getString("YJMoney"));
		JSONArray charges = get("cmd=chargedetail").getJSONArray("data");
		assertEquals(1, charges.length());
		assertEquals("押金退款", charges.getJSONObject(0).getString("PayType"));
	}

	@Test
	public void refundRefusalShowsTheServersMessage() throws Exception {
		String order = get("cmd=getinfo").getJSONObject("data").getString("YJOrderNumber");
		// Refunds the deposit by calling the refund URL with the order number and token, without
		// the app, so the screen opens showing 0.00.
		new URL(Dom.AlipayRefund + "?number=" + order + "&logintoken=" + Dom.UserToKen).openStream().close();
		MyQianBaoActivity w = fromMenu(R.id.ll_qianbao_button, MyQianBaoActivity.class);
		TuiKuanActivity t = open(w, R.id.bt_tuikuan, TuiKuanActivity.class);
		assertEquals("0.00", text(t, R.id.tv_userYJ));
		click(t, R.id.bt_tuikuan);
		host.run(800);
		assertEquals("没有可退的押金", ShadowToast.getTextOfLatestToast());
		assertTrue(t.isFinishing());
		// Still one charge: the refused second attempt added none.
		assertEquals(1, get("cmd=chargedetail").getJSONArray("data").length());
	}

	@Test
	public void detailsListTheUsersCharges() throws Exception {
		rideOnServer();
		JSONObject c = get("cmd=chargedetail").getJSONArray("data").getJSONObject(0);
		MyQianBaoActivity w = fromMenu(R.id.ll_qianbao_button, MyQianBaoActivity.class);
		MingXiActivity m = open(w, R.id.mingxi, MingXiActivity.class);
		assertGreenStatusBar(m);
		ListView list = (ListView) m.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		// The date column is only checked by pattern, because its value depends on the clock.
		assertEquals(c.getString("OrderNum") + "|1.00元|骑行扣费", row(list, R.id.devid, R.id.price, R.id.type));
		assertTrue(row(list, R.id.date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void ridesListTheUsersRides() throws Exception {
		rideOnServer();
		JSONObject r = get("cmd=riddingdetail").getJSONArray("data").getJSONObject(0);
		XingChengActivity x = fromMenu(R.id.ll_xingcheng_button, XingChengActivity.class);
		assertGreenStatusBar(x);
		ListView list = (ListView) x.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		// Expected row: order, status 1, device 1001, 1.00元, times 1, and distance 0.00 because
		// both ride calls sent the same coordinates.
		assertEquals(r.getString("OrderNum") + "|1|1001|1.00元|1|0.00",
				row(list, R.id.order, R.id.status, R.id.devid, R.id.usermoney, R.id.usertimes, R.id.ridingdist));
		assertTrue(row(list, R.id.date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertFalse(shown(x, R.id.textView1));
	}

	@Test
	public void ridesShowTheEmptyHintWithNoRides() throws Exception {
		XingChengActivity x = fromMenu(R.id.ll_xingcheng_button, XingChengActivity.class);
		assertTrue(shown(x, R.id.imageView1));
		assertTrue(shown(x, R.id.textView1));
		// With no rides the list gets no adapter at all, only the empty hint.
		assertEquals(null, ((ListView) x.findViewById(R.id.listview)).getAdapter());
	}

	@Test
	public void listsAndRefundCloseTheirDialogWhenTheServerIsDownOrFails() throws Exception {
		// Each list screen must report failure when launched, first with the server stopped, then
		// with serverAnswers(500).
		server.stop();
		host.launch(MingXiActivity.class);
		assertNetworkFailureShown();
		host.launch(XingChengActivity.class);
		assertNetworkFailureShown();
		serverAnswers(500);
		host.launch(MingXiActivity.class);
		assertNetworkFailureShown();
		host.launch(XingChengActivity.class);
		assertNetworkFailureShown();
		TuiKuanActivity t = host.launch(TuiKuanActivity.class);
		click(t, R.id.bt_tuikuan);
		host.run(800);
		// A failed refund must close its progress dialog but keep the screen open, unlike a
		// refusal, which closes it.
		assertFalse(latestDialog().isShowing());
		assertFalse(t.isFinishing());
	}
}
