/*
 * Collects a bike number and a fault text and refuses to send unless both are non-blank. It then
 * posts them from a worker thread and hands the outcome back through the handler, which toasts it
 * and, on success, closes the screen. The handler is the only path from the worker thread back to
 * the views.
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
import android.widget.EditText;
import android.widget.Toast;

import cn.andhan1.util.FileImageUpload;

import org.json.JSONObject;

/**
 * Fault report: sends a bike number and a description to the server.
 */
public class ShiGu_Activity extends Activity {
	EditText et_bianhao, et_text;

	/**
	 * 1 shows the server's msg and closes; 2 shows the server's msg; 3 reports a network failure.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(ShiGu_Activity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				finish();
				break;
			case 2:
				Toast.makeText(ShiGu_Activity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(ShiGu_Activity.this, "网络连接失败", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shigu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.green));
		}
		Button mButtonBack = (Button) findViewById(R.id.button_back);
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		et_bianhao = (EditText) findViewById(R.id.et_bianhao);
		et_text = (EditText) findViewById(R.id.et_text);
		Button bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimming first means input of only spaces counts as empty and is rejected before
				// any thread starts.
				final String number = et_bianhao.getText().toString().trim();
				final String text = et_text.getText().toString().trim();
				if (number.equals("") || text.equals("")) {
					Toast.makeText(ShiGu_Activity.this, "请输入车辆编号和故障描述", Toast.LENGTH_LONG).show();
					return;
				}
				// The request runs on its own thread so the click handler returns at once; the
				// result comes back only as a Message.
				new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
						try {
							JSONObject json = FileImageUpload.saveImage(number, text);
							// Only the exact string "true" counts as success. Any other value,
							// such as "false", gives case 2 with the server's msg. A missing key
							// or a failed call throws and lands in case 3, which shows no server
							// text.
							msg.what = json.getString("success").equals("true") ? 1 : 2;
							msg.obj = json.getString("msg");
						} catch (Exception e) {
							msg.what = 3;
						}
						handler.sendMessage(msg);
					}
				}).start();
			}
		});
	}
}
