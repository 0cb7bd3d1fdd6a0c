/*
 * Single-button guide page. The button opens MainActivity and finishes this screen, so Back from
 * the map does not return here.
 */
package cn.selbemex.bike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Guide page shown on first start; "立即体验" opens the map.
 */
public class GuideActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		Button bt_guide_login = (Button) findViewById(R.id.bt_guide_login);
		bt_guide_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(GuideActivity.this, MainActivity.class));
				finish();
			}
		});
	}
}
