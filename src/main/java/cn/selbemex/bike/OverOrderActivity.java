/*
 * Confirmation screen that shows the decid extra as the bike number. Confirm returns RESULT_OK and
 * Back returns without it, so the caller tells them apart by result code. Subclasses swap the
 * layout field, and any such layout must contain tv_o, button_back and bt_ok.
 */
package cn.selbemex.bike;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Ending a ride when the lock was not found nearby: the rider confirms the lock is closed.
 */
public class OverOrderActivity extends Activity {
	/** The screen's layout: tv_o shows the bike number, bt_ok confirms. */
	int layout = R.layout.activity_over_order;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the field after a subclass initializer has set it, so LockPicActivity gets its own
		// layout with this same logic.
		setContentView(layout);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.green));
		}
		((TextView) findViewById(R.id.tv_o)).setText("车辆编号：" + getIntent().getStringExtra("decid"));
		Button mButtonBack = (Button) findViewById(R.id.button_back);
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The only path that sets RESULT_OK; leaving any other way gives the caller
				// RESULT_CANCELED.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
