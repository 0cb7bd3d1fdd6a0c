/*
 * Read-only profile screen. In onCreate it copies the user name, real name and ID card number from
 * the static Dom fields into text views once, so later changes show only when the screen is
 * reopened.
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

import cn.andhan1.util.Dom;

/**
 * Profile: the signed-in phone number, real name and ID card number held in Dom.
 */
public class GeRenXinXiActivity extends Activity {

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gerenxinxi);
		// Clearing the translucent flag and enabling bar backgrounds are both needed for
		// setStatusBarColor to take effect.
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

		((TextView) findViewById(R.id.tv_username)).setText(Dom.UserName);
		((TextView) findViewById(R.id.tv_tname)).setText(Dom.UserTName);
		((TextView) findViewById(R.id.tv_idcart)).setText(Dom.UserIdCard);
	}
}
