/*
 * Lists the user's ride history. onCreate shows a blocking loading dialog and starts a worker that
 * requests the first page of up to 300 rides. The worker turns each ride into a map of strings
 * whose keys match the adapter's from array, stores the list in arrlist and posts message 1 so the
 * list is bound on the UI thread. An empty result posts 4 instead, and a server refusal or a
 * network failure posts 3.
 */
package cn.selbemex.bike;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.andhan1.loadingprogress.LoadingDialog;
import cn.andhan1.util.Dom;
import cn.andhan1.util.StreamTool;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class XingChengActivity extends Activity {
	/**
	 * Built whole by the worker before message 1 is posted, and the handler reads it only after
	 * that, so it is never bound half filled.
	 */
	ArrayList<HashMap<String, String>> arrlist;
	SimpleAdapter adapter;
	private LoadingDialog dialog;

	ListView listview;

	/**
	 * 1 binds arrlist to the list; 3 closes the dialog and shows the server's "msg" or the network
	 * failure; 4 shows the empty-list hint.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				imageView1.setVisibility(View.INVISIBLE);// 隐藏空列表提示
				textView1.setVisibility(View.INVISIBLE);
				// Each key in the from array is matched by position to a view id, for example
				// "UserMoney" to R.id.usermoney.
				adapter = new SimpleAdapter(
						XingChengActivity.this, arrlist,
						R.layout.itrm_xingcheng,
						new String[] { "StartTime", "OrderNum", "Status", "DeviceId", "UserMoney", "UserTimes", "RidingDist" },
						new int[] { R.id.date, R.id.order, R.id.status, R.id.devid, R.id.usermoney, R.id.usertimes, R.id.ridingdist });
				listview.setAdapter(adapter);

				break;
			case 3:
				// On the paths that post 3 the worker has not closed the dialog, so it is still up
				// when this runs.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				String text = (String) msg.obj;
				Toast.makeText(XingChengActivity.this, text, Toast.LENGTH_LONG).show();
				break;
			case 4:
				imageView1.setVisibility(View.VISIBLE);// 显示空列表提示
				textView1.setVisibility(View.VISIBLE);
				break;
			}

		}
	};

	ImageView imageView1;
	TextView textView1;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myxingcheng);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);// 清除透明状态栏
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);// 设置需要设置状态栏的颜色值
			window.setStatusBarColor(getResources().getColor(R.color.green));
		}
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		textView1 = (TextView) findViewById(R.id.textView1);
		Button mButtonBack = (Button) findViewById(R.id.button_back);// 返回按钮
		mButtonBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();

			}
		});

		// The worker closes the dialog once the list is built or found empty; message 3 closes it
		// on a server or network error.
		dialog = new LoadingDialog(XingChengActivity.this, R.layout.view_tips_loading);
		dialog.setCancelable(false);// 不可以用“返回键”取消
		dialog.setCanceledOnTouchOutside(false);// 不可以点击外部取消
		dialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				RidingDetail_GET();// 服务器请求

			}
		}).start();
		// Assigned after the thread starts, but message 1 is handled on this same main thread,
		// which cannot happen before onCreate returns.
		listview = (ListView) findViewById(R.id.listview);
	}

	// =======================================行程记录接口调用
	private void RidingDetail_GET() {
		try {

			// Only page 1 with a page size of 300 is requested, so at most 300 rides are shown.
			String path = Dom.UserApi + "?cmd=riddingdetail&logintoken=" + Dom.UserToKen + "&pagesize=300&pageindex=1";
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == 200) {// 服务器返回成功数据流
				byte[] data = StreamTool.read(conn.getInputStream());
				String Stringjson = new String(data);
				System.out.println(Stringjson);
				JSONObject json = new JSONObject(Stringjson);
				if (json.getString("success").equals("true")) {

					JSONArray jsonarr = new JSONArray(json.getString("data"));
					// An empty data array posts message 4 to show the empty-list hint.
					if (jsonarr.length() > 0) {
						arrlist = new ArrayList<HashMap<String, String>>();
						for (int i = 0; i < jsonarr.length(); i++) {
							JSONObject jsondev = jsonarr.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("OrderNum", jsondev.getString("OrderNum"));
							map.put("DeviceId", jsondev.getString("DeviceId"));
							map.put("UserTimes", jsondev.getString("UserTimes"));

							String money = jsondev.getString("UserMoney");
							// For example "2.5" becomes "2.5元".
							String Money = money + "元";

							map.put("UserMoney", Money);
							map.put("RidingDist", jsondev.getString("RidingDist"));

							// ms转时间
							String date = jsondev.getString("StartTime");
							// The digits between the first '(' and the first ')' are read as epoch
							// milliseconds; for example "Date(1000)" gives 1000 ms.
							long time = Long.parseLong(date.substring(date.indexOf("(") + 1, date.indexOf(")")));
							Date d = new Date(time);
							// Formats in the device's default time zone, so 1000 ms becomes
							// "1970-01-01 00:00:01" on a UTC device.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String dateStr = sdf.format(d);
							map.put("StartTime", dateStr);
							map.put("Status", jsondev.getString("Status"));
							// Rows keep the order the server sent them in.
							arrlist.add(map);
						}
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						dialog.dismiss();
						Message msg = new Message();
						msg.what = 4;
						handler.sendMessage(msg);
					}

				} else {
					Message msg = new Message();
					msg.what = 3;
					msg.obj = json.getString("msg");
					handler.sendMessage(msg);
				}

			} else {
				handler.obtainMessage(3, "网络连接失败").sendToTarget();
			}
		} catch (Exception ex) {
			// A missing key or an unreadable date in any row ends up here too and shows the same
			// network text.
			handler.obtainMessage(3, "网络连接失败").sendToTarget();
		}
	}

}
