package cn.andhan1.loadingprogress;

import android.app.Dialog;
import android.content.Context;
import cn.selbemex.bike.R;

/** A floating "加载中…" box shown while a request runs. */
public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context, int layoutId) {
		super(context, R.style.MyDialog);
		setContentView(layoutId);
	}
}
