/*
 * Tests the side menu and the screens reached from MainActivity. It covers sliding the menu by
 * tap, back key and drag; the user's name and face; and replacing the face by gallery or camera
 * plus crop. It also covers the guide, about screen, fault report, logout, start-up network
 * failures and the update prompt. Each test signs in its own phone number.
 */
package cn.selbemex.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.andhan1.dialog.SelfDialog;
import cn.andhan1.util.Dom;
import cn.andhan1.util.FileImageUpload;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends Hosted {

	@After
	public void sameVersion() {
		// Dom.ServerCode is static, so the 11 set by the update tests would otherwise carry into
		// later tests.
		Dom.ServerCode = 0;
	}

	private MainActivity main(String phone) throws Exception {
		signIn(phone);
		MainActivity m = host.launch(MainActivity.class);
		host.run(1000);
		return m;
	}

	private int margin(MainActivity m) {
		// The menu's state is read from mainLayout's left margin: 0 when closed, the leftLayout
		// width when open.
		return ((RelativeLayout.LayoutParams) m.findViewById(R.id.mainLayout).getLayoutParams()).leftMargin;
	}

	private void touch(View v, int action, float x, float y) {
		// Times and meta state are 0; the event is recycled after dispatch, and the 20 ms run lets
		// work posted by the touch happen.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		host.run(20);
	}

	private void drag(View v, float... xs) {
		// A drag is DOWN at the first x, one MOVE per later x and UP at the last, all at y = 300;
		// drag(slide, 50, 100, 150) moves 100 px right.
		touch(v, MotionEvent.ACTION_DOWN, xs[0], 300);
		for (int i = 1; i < xs.length; i++) {
			touch(v, MotionEvent.ACTION_MOVE, xs[i], 300);
		}
		touch(v, MotionEvent.ACTION_UP, xs[xs.length - 1], 300);
		host.run(500);
	}

	private SelfDialog updatePrompt() {
		// Returns the first SelfDialog among the shown dialogs, or null; a caller then fails on
		// its first use of the result.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof SelfDialog) {
				return (SelfDialog) d;
			}
		}
		return null;
	}

	@Test
	public void tapBackAndDragSlideTheMenu() throws Exception {
		MainActivity m = main("13800000001");
		View ivMore = m.findViewById(R.id.ivMore), slide = m.findViewById(R.id.layoutSlideMenu);
		int width = m.findViewById(R.id.leftLayout).getLayoutParams().width;
		// A DOWN then UP on ivMore makes a tap, which must leave the menu fully open.
		touch(ivMore, MotionEvent.ACTION_DOWN, 5, 5);
		touch(ivMore, MotionEvent.ACTION_UP, 5, 5);
		host.run(500);
		assertEquals(width, margin(m));
		// Back while the menu is open is consumed and closes it. Later, with the menu closed, a
		// back key-up is consumed too and only shows a toast.
		assertTrue(m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		host.run(500);
		assertEquals(0, margin(m));
		// Dragging 100 px right opens the menu; dragging 100 px left from x = 300 closes it.
		drag(slide, 50, 100, 150);
		assertEquals(width, margin(m));
		drag(slide, 300, 250, 200);
		assertEquals(0, margin(m));
		assertTrue(m.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuShowsNameAndFaceAndOpensTheProfile() throws Exception {
		signIn("13800000002");
		File f = new File(host.app.getCacheDir(), "face.jpg");
		// A 40×30 JPEG is uploaded before launch, so width 40 below proves the menu shows the
		// server's face; ivMore must hold the very same drawable.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
		assertEquals("true", FileImageUpload.saveFace(f).getString("success"));
		MainActivity m = host.launch(MainActivity.class);
		host.run(1500);
		// The name masks the middle four digits: 13800000002 shows as 138****0002.
		assertEquals("用户138****0002", text(m, R.id.tv_username));
		BitmapDrawable face = (BitmapDrawable) ((ImageView) m.findViewById(R.id.user_image)).getDrawable();
		assertEquals(40, face.getBitmap().getWidth());
		assertSame(face, ((ImageView) m.findViewById(R.id.ivMore)).getDrawable());
		click(m, R.id.user_image);
		host.run(100);
		GeRenXinXiActivity g = top(GeRenXinXiActivity.class);
		assertEquals("138****0002", text(g, R.id.tv_username));
		assertEquals(get("cmd=getinfo").getJSONObject("data").getString("UserTrueName"), text(g, R.id.tv_tname));
		assertEquals(get("cmd=getinfo").getJSONObject("data").getString("UserIDCard"), text(g, R.id.tv_idcart));
	}

	@Test
	public void startReportsAServerThatIsDownOrFails() throws Exception {
		signIn("13800000014");
		server.stop();
		host.launch(MainActivity.class);
		// Two failures: no server on the port at all, then one that answers 500. Each must close
		// the loading dialog with the failure toast, and the app stays on MainActivity.
		assertNetworkFailureShown();
		serverAnswers(500);
		MainActivity m = host.launch(MainActivity.class);
		assertNetworkFailureShown();
		assertEquals(m, host.top());
	}

	@Test
	public void longPressPicksCropsAndUploadsTheFace() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity m = main("13800000003");
		m.findViewById(R.id.user_image).performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("从相册选择", shadowOf(d).getItems()[0].toString());
		assertEquals("拍照", shadowOf(d).getItems()[1].toString());
		shadowOf(d).clickOnItem(0);
		// Item 0 must start a pick for result with code 101; the result is then delivered as if
		// the gallery returned picked.
		ShadowActivity.IntentForResult pick = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(101, pick.requestCode);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(m).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		cropAndUpload(m, picked);
	}

	@Test
	public void longPressTakesAPhotoThenCropsAndUploadsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity m = main("13800000010");
		m.findViewById(R.id.user_image).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult camera = shadowOf(m).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		assertEquals(102, camera.requestCode);
		File shot = new File(Environment.getExternalStorageDirectory(), "andhan.jpg");
		// The camera is told to write andhan.jpg on external storage, so the test writes a 64×48
		// JPEG there and returns RESULT_OK with no data.
		assertEquals(Uri.fromFile(shot), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", shot);
		shadowOf(m).receiveResult(camera.intent, Activity.RESULT_OK, null);
		cropAndUpload(m, Uri.fromFile(shot));
	}

	/** Plays the crop app on the picture the menu asks for, then sees the face shown and on the server. */
	private void cropAndUpload(MainActivity m, Uri picture) throws Exception {
		ShadowActivity.IntentForResult crop = shadowOf(m).getNextStartedActivityForResult();
		// Both sources end in a crop request, code 103, on the chosen picture. The bitmap in the
		// "data" extra must be shown at once and then uploaded.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(103, crop.requestCode);
		assertEquals(picture, crop.intent.getData());
		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		shadowOf(m).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertSame(photo, ((BitmapDrawable) ((ImageView) m.findViewById(R.id.user_image)).getDrawable()).getBitmap());
		host.run(1500);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		// The server must now point the user's face at upload/face/ plus the user id.
		assertEquals("upload/face/" + Dom.UserID + ".jpg", get("cmd=getinfo").getJSONObject("data").getString("UserFace"));
	}

	@Test
	public void guideAndAboutOpenTheirScreens() throws Exception {
		MainActivity m = main("13800000004");
		click(m, R.id.ll_zhinan_button);
		host.run(100);
		ShareActivity s = top(ShareActivity.class);
		// The guide item opens ShareActivity on the help page; back returns to the menu before the
		// about item is tried.
		assertEquals(Dom.Path + "share/help.html", shadowOf((WebView) s.findViewById(R.id.webview)).getLastLoadedUrl());
		click(s, R.id.button_back);
		host.run(100);
		click(m, R.id.ll_guanyu_button);
		host.run(100);
		assertTrue(text(top(GuanYuActivity.class), R.id.about_version_code).contains("1.0"));
	}

	@Test
	public void faultReportGoesToTheServer() throws Exception {
		MainActivity m = main("13800000005");
		click(m, R.id.bt_shigu);
		host.run(100);
		ShiGu_Activity s = top(ShiGu_Activity.class);
		((EditText) s.findViewById(R.id.et_bianhao)).setText("1001");
		((EditText) s.findViewById(R.id.et_text)).setText("链条掉了");
		click(s, R.id.bt_ok);
		// Success toasts the server's message and finishes the screen, leaving MainActivity on
		// top.
		host.run(1000);
		assertEquals("故障已提交", ShadowToast.getTextOfLatestToast());
		assertTrue(s.isFinishing());
		assertSame(m, host.top());
	}

	@Test
	public void faultReportNeedsNumberAndText() throws Exception {
		click(main("13800000006"), R.id.bt_shigu);
		host.run(100);
		ShiGu_Activity s = top(ShiGu_Activity.class);
		((EditText) s.findViewById(R.id.et_bianhao)).setText("1001");
		click(s, R.id.bt_ok);
		host.run(500);
		// With the description empty, the report is refused before any request and the screen
		// stays open.
		assertEquals("请输入车辆编号和故障描述", ShadowToast.getTextOfLatestToast());
		assertSame(s, host.top());
	}

	@Test
	public void logoutClearsTheLoginAndOpensLogin() throws Exception {
		MainActivity m = main("13800000007");
		click(m, R.id.ll_close_button);
		host.run(100);
		// Logout leaves an empty token, not a removed key, so reading with default null returns
		// "".
		assertEquals("", host.app.getSharedPreferences("person", 0).getString("UserToKen", null));
		assertTrue(m.isFinishing());
		top(LoginActivity.class);
	}

	@Test
	public void newerServerVersionOffersTheDownload() throws Exception {
		String link = "http://www.example.com/download/bike.apk";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		// Registers a browser for the link; without one, the next test shows that yes only toasts.
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
		// 11 must count as newer than the app, so the prompt appears and offers the getconfig
		// andriodapk link through a chooser.
		Dom.ServerCode = 11;
		MainActivity m = main("13800000008");
		SelfDialog d = updatePrompt();
		assertEquals("软件升级", ((TextView) d.findViewById(R.id.title)).getText().toString());
		assertEquals(link, get("cmd=getconfig").getJSONObject("config").getString("andriodapk"));
		d.findViewById(R.id.yes).performClick();
		Intent chooser = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(link, view.getDataString());
		assertFalse(d.isShowing());
	}

	@Test
	public void updatePromptCancelsAndNeedsABrowser() throws Exception {
		Dom.ServerCode = 11;
		main("13800000009");
		SelfDialog d = updatePrompt();
		d.findViewById(R.id.yes).performClick();
		// With nothing able to open the link, yes keeps the prompt up, and only no dismisses it.
		assertEquals("没有匹配的程序", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		d.findViewById(R.id.no).performClick();
		assertFalse(d.isShowing());
	}
}
