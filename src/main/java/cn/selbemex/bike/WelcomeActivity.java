/*
 * Splash screen that fetches an advertisement and the latest Android version string, counts down
 * two seconds, then opens MainActivity. A worker thread runs Version_AD first, so the static image
 * URL and serverVersion are filled in (or left at their defaults) before the countdown starts. The
 * worker then posts message 1 once a second. With one second left the handler loads the ad image
 * and compares versions. At zero it navigates unless the skip label was already tapped. Without a
 * network only a toast is shown.
 */
package cn.selbemex.bike;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.andhan1.loadimg.ImageLoader;
import cn.andhan1.loadimg.RequestCallback;
import cn.andhan1.util.Dom;
import cn.andhan1.util.StreamTool;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class WelcomeActivity extends Activity {
	/**
	 * Overwritten in onCreate with the installed versionName; checkVersion compares versionCode
	 * instead.
	 */
	public static String localVersion = "1.0";
	public static String serverVersion = "1.0";
	public static String imageurl;
	public static String Adlink;
	Intent intent;
	ImageView iv_bg;
	TextView textView1;
	/**
	 * Set by a tap on the skip label so the countdown's zero tick does not open MainActivity a
	 * second time.
	 */
	boolean key = false;
	public static int versionCode = 0;
	public static int serverCode;
	/**
	 * Message codes: 0 loads the ad and checks the version, 1 is a countdown tick whose obj is the
	 * seconds left, 2 opens MainActivity, and 3 opens GuideActivity.
	 */
	Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ImageLoader loader = new ImageLoader();
				iv_bg = (ImageView) findViewById(R.id.iv_bg);
				loader.loadDrawable(imageurl, new RequestCallback() {
					public void imageLoaded(Drawable drawable, String imageUrl) {
						iv_bg.setImageDrawable(drawable);
					}
				});
				checkVersion();// 检查版本更新
				break;
			case 1:
				// Ticks arrive as 2, 1, 0 one second apart: at 1 message 0 is queued, and at 0
				// message 2 is queued unless the user skipped.
				int time = (Integer) msg.obj;
				textView1.setText("关闭" + time + "s");
				if (time == 0 && key == false) {
					Message msgok = new Message();
					msgok.what = 2;
					mhandler.sendMessage(msgok);
				}
				if(time==1){
					Message msgok = new Message();
					msgok.what = 0;
					mhandler.sendMessage(msgok);
				}
				break;
			case 2:
				// 跳转
				intent = new Intent(WelcomeActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
				break;
			case 3:
				// 跳转去向导页
				intent = new Intent(WelcomeActivity.this, GuideActivity.class);
				startActivity(intent);
				finish();
				break;

			}

		}
	};

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Dom.NotiKey = false;
		getSharedPreferences("isFirst", Context.MODE_PRIVATE);
		setContentView(R.layout.view_welcome);
		// 跳广告页
		textView1 = (TextView) findViewById(R.id.textView1);
		textView1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// 跳转
				key = true;
				Message msg = new Message();
				msg.what = 2;
				mhandler.sendMessage(msg);
			}
		});
		// When offline nothing posts message 2, so the screen stays until the user taps the skip
		// label.
		if (!isConnect(WelcomeActivity.this)) {
			Toast.makeText(this, "网络连接失败！", Toast.LENGTH_LONG).show();
		} else {
			try {
				PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
				versionCode = packageInfo.versionCode;
				localVersion = packageInfo.versionName;
				// 去看当前版本，本地和服务器之间的对比
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Version_AD();// 启动屏
							// Version_AD returns before the first sleep, so the countdown starts
							// only after the ad request ends or fails.
							for (int i = 2; i >= 0; i--) {
								Thread.sleep(1000);
								Message msg = new Message();
								msg.obj = i;
								msg.what = 1;
								mhandler.sendMessage(msg);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

	}

	// 布局


	private void initViews() {
		textView1 = (TextView) findViewById(R.id.textView1);

	}

	/**
	 * 检查网络链接
	 */
	public static boolean isConnect(Context context) {
		// Returns true only when an active network exists, reports isConnected and is in state
		// CONNECTED; any exception is logged and gives false.
		try {
			ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connect != null) {
				NetworkInfo info = connect.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			}
		} catch (Exception e) {
			Log.v("error", e.toString());
		}
		return false;
	}

	public void checkVersion() {
		// 当前版本version，从服务器获取=====serverVersion

		serverVersion = serverVersion.trim();
		String reg = "";
		if (serverVersion != null && !"".equals(serverVersion)) {
			for (int i = 0; i < serverVersion.length(); i++) {
				// Keeps only the characters '0' to '9', so " 1.2.3 " gives "123", which becomes
				// 123, and the default "1.0" gives 10.
				if (serverVersion.charAt(i) >= 48 && serverVersion.charAt(i) <= 57) {
					reg += serverVersion.charAt(i);
				}
			}
		}
		serverCode = Integer.parseInt(reg);
		Dom.ServerCode = serverCode;// 存储到全局
		// Only an installed versionCode equal to or above the server number shows the up-to-date
		// toast; a lower one shows nothing.
		if (versionCode >= Dom.ServerCode) {
			Toast.makeText(WelcomeActivity.this, "已经是最新版本", Toast.LENGTH_LONG).show();
		}
	}

	public static String decode(String unicodeStr) {
		if (unicodeStr == null) {
			return null;
		}
		StringBuffer retBuf = new StringBuffer();
		int maxLoop = unicodeStr.length();
		for (int i = 0; i < maxLoop; i++) {
			if (unicodeStr.charAt(i) == '\\') {
				// i < maxLoop - 5 means index i + 5 still exists, so all four hex digits fit.
				if ((i < maxLoop - 5) && ((unicodeStr.charAt(i + 1) == 'u') || (unicodeStr.charAt(i + 1) == 'U')))
					try {
						retBuf.append((char) Integer.parseInt(unicodeStr.substring(i + 2, i + 6), 16));
						// Skips the 'u' and the four digits; the loop's own i++ then moves past
						// the escape.
						i += 5;
					} catch (NumberFormatException e) {
						retBuf.append(unicodeStr.charAt(i));
					} else
					retBuf.append(unicodeStr.charAt(i));
			}else{
				retBuf.append(unicodeStr.charAt(i));
			}
		}
		return retBuf.toString();
	}

	private void Version_AD() {
		try {
			// Ad request: a GET on Dom.AdPath with a 5000 ms connect timeout.
			HttpURLConnection conn = (HttpURLConnection) new URL(Dom.AdPath).openConnection();
			conn.setRequestProperty("contentType", "UTF-8");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			int code_1 = conn.getResponseCode();
			Log.i("rz", "code_version = " + code_1);
			if (conn.getResponseCode() == 200) {
				InputStream inStream = conn.getInputStream();
				byte[] data = StreamTool.read(inStream);
				String Stringjson = new String(data);
				JSONObject json = new JSONObject(Stringjson);
				// The static fields change only on success; after any failure they keep their
				// earlier values.
				if (json.getString("success").equals("true")) {
					JSONObject imgmodel = new JSONObject(json.getString("imgmodel"));
					imageurl = imgmodel.getString("imgurl");
					Adlink = imgmodel.getString("imglink");
					serverVersion = imgmodel.getString("androidversion");
				}

			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Asks which activity would handle the intent by default. If that is the platform's own
	 * "android" package, as when the system would ask the user to choose, the method returns
	 * false.
	 */
	public boolean hasPreferredApplication(Context context, Intent intent) {
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if ("android".equals(resolveInfo.activityInfo.packageName)) {
			return false;
		} else {
			return true;
		}
	}

	int num = 0;

	protected void onResume() {
		Log.i("rz", "执行onResume方法,num = " + num);
		super.onResume();
		// When num is 1 on resume, the guide page opens once and num is reset so the next resume
		// does not repeat it.
		if (num == 1) {
			Message msg1 = new Message();
			msg1.what = 3;
			mhandler.sendMessage(msg1);
			num = 0;
		}
	}

}
