/*
 * Sets up a screen with a back button, a title and a WebView, colours the status bar green on API
 * 21 and later, and loads one page whose URL is built from Dom.Path plus a path under share/.
 */
package cn.selbemex.bike;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cn.andhan1.util.Dom;

/**
 * Shows a page of the server: extra "type" "user" is the user agreement, "help" the riding guide.
 */
public class ShareActivity extends Activity {

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_share);
		// setStatusBarColor exists only from API 21; the translucent flag has to be cleared and
		// system bar backgrounds enabled for the colour to show.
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

		TextView textview_title = (TextView) findViewById(R.id.textview_title);
		WebView webview = (WebView) findViewById(R.id.webview);
		// Comparing from the literal keeps a missing extra from throwing: null, "user" or any
		// other value falls through to the agreement page.
		if ("help".equals(getIntent().getStringExtra("type"))) {
			textview_title.setText("用车指南");
			webview.loadUrl(Dom.Path + "share/help.html");
		} else {
			textview_title.setText("用户协议");
			webview.loadUrl(Dom.Path + "share/user.html");
		}
	}
}
