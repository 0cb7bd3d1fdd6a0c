/*
 * Sets the given share controller's content to the app's name string.
 */
package cn.andhan1.umeng;

import android.app.Activity;
import cn.selbemex.bike.R;

import com.umeng.socialize.controller.UMSocialService;

/** The app's share setup. */
public class Umeng {
	public static void UMinit(UMSocialService controller, Activity activity) {
		controller.setShareContent(activity.getString(R.string.app_name));
	}
}
