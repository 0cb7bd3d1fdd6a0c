/*
 * Recharge screen. Preset buttons fill the amount field, and confirming builds an order string
 * from the amount, the chosen method and three intent extras. The pay call blocks, so it runs on a
 * new thread. Its result status goes back through the handler to the main thread, which shows a
 * toast and closes the screen on success.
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
import android.widget.RadioButton;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

/**
 * Recharge: pays the entered amount by Alipay or WeChat; the order texts come from the extras
 * subject, body and remark.
 */
public class ChongZhiActivity extends Activity {
	EditText et_number;
	/**
	 * When checked, the order asks for wxpay; otherwise it asks for alipay.
	 */
	RadioButton RadioButton2;

	/**
	 * 1 reports a paid order and closes; 2 reports an unpaid one.
	 */
	Handler handler = new Handler() {
		// Runs on the main thread, where toasts and finish may be called.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(ChongZhiActivity.this, "充值成功", Toast.LENGTH_LONG).show();
				finish();
				break;
			case 2:
				Toast.makeText(ChongZhiActivity.this, "支付未完成", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chongzhi);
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

		et_number = (EditText) findViewById(R.id.et_number);
		RadioButton2 = (RadioButton) findViewById(R.id.RadioButton2);
		findViewById(R.id.button_10).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				et_number.setText("10");
			}
		});
		findViewById(R.id.button_50).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				et_number.setText("50");
			}
		});

		Button bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String amount = et_number.getText().toString().trim();
				// Stays 0 when the text does not parse, so blank or non-numeric input reaches the
				// prompt below.
				double money = 0;
				try {
					money = Double.parseDouble(amount);
				} catch (NumberFormatException e) {
				}
				// Written as !(money > 0) so that NaN, zero and negatives are all rejected; "0.5"
				// passes, "abc" and "-3" do not.
				if (!(money > 0)) {
					Toast.makeText(ChongZhiActivity.this, "请输入充值金额", Toast.LENGTH_LONG).show();
					return;
				}
				// The trimmed text, not the parsed number, goes into the order, so "10.0" is sent
				// as typed. The extras are inserted unencoded, and a missing one appears as
				// "null".
				final String orderInfo = "subject=" + getIntent().getStringExtra("subject")
						+ "&body=" + getIntent().getStringExtra("body")
						+ "&amount=" + amount
						+ "&remark=" + getIntent().getStringExtra("remark")
						+ "&method=" + (RadioButton2.isChecked() ? "wxpay" : "alipay");
				new Thread(new Runnable() {
					public void run() {
						// pay blocks until the payment screen returns, which is why it runs off
						// the main thread; true asks it to show its loading view.
						String result = new PayTask(ChongZhiActivity.this).pay(orderInfo, true);
						// result reads "resultStatus={9000};memo={...};result={...}"; 9000 is paid.
						int start = result.indexOf("resultStatus={") + 14;
						// 14 is the length of "resultStatus={", and the status is read up to the
						// next brace, so "resultStatus={9000};..." gives "9000".
						String status = result.substring(start, result.indexOf("}", start));
						Message msg = new Message();
						// Any other status, cancel included, is reported as unpaid.
						msg.what = status.equals("9000") ? 1 : 2;
						handler.sendMessage(msg);
					}
				}).start();
			}
		});
	}
}
