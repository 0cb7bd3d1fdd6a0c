// Stands in for Umeng push (com.umeng.message), an outside service like sign-in or ads that is not rebuilt.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
	private static PushAgent instance;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null)
			instance = new PushAgent();
		return instance;
	}

	/** Records that the app started. */
	public void onAppStart() {
		Log.i("PushAgent", "app started");
	}
}
