/*
 * Shows the user's deposit amount and asks the server to refund it. On creation the shared Dom
 * value is shown at once, then a worker thread reloads the user profile into Dom and posts message
 * 1 so the handler redraws the amount. The refund button shows a blocking loading dialog and sends
 * the refund request for Dom.YJOrderNumber on another thread. The handler, which runs on the main
 * thread, then either shows the refund notice and finishes (2) or shows the server's message and
 * finishes (3). Both requests send Dom.UserToKen as the login token.
 */
package cn.selbemex.bike;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.andhan1.loadingprogress.LoadingDialog;
import cn.andhan1.util.Dom;
import cn.andhan1.util.StreamTool;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class TuiKuanActivity extends Activity {
	/**
	 * Written on the UI thread by the click listener and read by the refund worker, which
	 * dismisses it on a non-200 response or an exception.
	 */
	private LoadingDialog dialog;
	TextView tv_userYJ;
	/**
	 * Created during field initialisation on the main thread, so its messages run on the UI
	 * thread: 1 means the profile was reloaded, 2 means the refund was accepted and Dom.YJMoney is
	 * already "0", and 3 means the server refused and obj holds its text.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				tv_userYJ.setText(Dom.YJMoney);
				break;
			case 2:
				Toast.makeText(TuiKuanActivity.this, "1-7个工作日，押金原路退回", Toast.LENGTH_LONG).show();
				finish();
				break;
			case 3:
				String text = (String) msg.obj;
				Toast.makeText(TuiKuanActivity.this, text, Toast.LENGTH_LONG).show();
				// Message 3 can come from either request, so a failed profile load also closes
				// this screen.
				finish();
				
				break;

			}

		}
	};

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuikuan);
		// The status bar colour calls exist only from API 21, hence both this check and the
		// @TargetApi annotation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// 清除透明状态栏
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// 设置需要设置状态栏的颜色值
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// 设置颜色
			window.setStatusBarColor(getResources().getColor(R.color.green));
		}
		Button mButtonBack = (Button) findViewById(R.id.button_back);// 返回按钮
		mButtonBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();

			}
		});
		tv_userYJ = (TextView) findViewById(R.id.tv_userYJ);
		// Shows the cached value at once; the worker below replaces it when the fresh profile
		// arrives.
		tv_userYJ.setText(Dom.YJMoney);
		// The request runs on a worker thread because Android rejects network calls on the main
		// thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				UserToken_GET();

			}
		}).start();
		
		// 现金退款======================================================
		Button bt_tuikuan = (Button) findViewById(R.id.bt_tuikuan);
		bt_tuikuan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog cannot be dismissed by the user, so it stays up until the activity
				// finishes or the refund request fails.
				dialog = new LoadingDialog(TuiKuanActivity.this, R.layout.view_tips_loading);
				dialog.setCancelable(false);// 不可以用“返回键”取消
				dialog.setCanceledOnTouchOutside(false);// 不可以点击外部取消
				dialog.show();
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							UserRefund_GET(Dom.YJMoney);

						} catch (Exception e) {
							Log.e("LoginActivity", e.toString());
							Toast.makeText(TuiKuanActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
						}
					}
				}).start();

			}
		});
		
		
	}

	/*
	 * onCreate 结束 ============================================		
	 * 获取用户信息
	 * 			=========================================================================
	 */
	private void UserToken_GET() {
		try {
			// Profile request: a GET on Dom.UserApi with cmd=getinfo and the login token; the 5000
			// ms timeout covers only connecting.
			String path = Dom.UserApi + "?cmd=getinfo&logintoken=" + Dom.UserToKen;
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();

			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			// A non-200 response or any exception (I/O, parsing, missing key) posts nothing, so
			// the cached Dom values and the current text stay.
			if (conn.getResponseCode() == 200) {
				InputStream inStream = conn.getInputStream();
				byte[] data = StreamTool.read(inStream);
				String Stringjson = new String(data);
				JSONObject json = new JSONObject(Stringjson);
				// getString turns a JSON boolean into "true" as well, so both a string and a
				// boolean success field match.
				if (json.getString("success").equals("true")) {
					// The data value is read as text and parsed again, which works whether the
					// server sends a nested object or a JSON string.
					JSONObject userjson = new JSONObject(json.getString("data"));
					Dom.UserFace = userjson.getString("UserFace");
					Dom.AppMoney = userjson.getString("AppMoney");
					Dom.YJMoney = userjson.getString("YJMoney");
					Dom.YJOrderNumber = userjson.getString("YJOrderNumber");
					Dom.YJPayType = userjson.getString("YJPayType");
					Dom.AppProfit = userjson.getString("AppProfit");
					Dom.AppHadProfit = userjson.getString("AppHadProfit");

					// Every Dom field is written before message 1 is sent, so the handler reads
					// the new YJMoney.
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 3;
					msg.obj = json.getString("msg");
					handler.sendMessage(msg);
				}
			}
		} catch (Exception ex) {
		}
	}

	/*
	 * 用户退款 ========================================
	 */
	private void UserRefund_GET(String money) {

		try {
			// Refund request: the deposit order number and the login token are sent as query
			// parameters to Dom.AlipayRefund.
			String path = Dom.AlipayRefund + "?number=" + Dom.YJOrderNumber + "&logintoken=" + Dom.UserToKen;
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			// The first getResponseCode call sends the request; the check below reuses the stored
			// code.
			System.out.println(conn.getResponseCode());
			if (conn.getResponseCode() == 200) {
				InputStream inStream = conn.getInputStream();
				byte[] data = StreamTool.read(inStream);
				String Stringjson = new String(data);
				JSONObject json = new JSONObject(Stringjson);
				if (json.getString("success").equals("true")) {
					// Set to "0" before posting 2, so Dom shows no deposit after this screen
					// closes.
					Dom.YJMoney = "0";
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 3;
					msg.obj = json.getString("msg");
					handler.sendMessage(msg);
				}
			} else {
				// Only the dialog is closed here and the screen stays open, so the user can tap
				// refund again.
				dialog.dismiss();
			}
		} catch (Exception ex) {
			System.err.println("数据异常");
			dialog.dismiss();
		}

	}

	

}
