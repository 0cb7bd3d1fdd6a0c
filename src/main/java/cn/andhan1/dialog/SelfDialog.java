/*
 * Builds a two-button dialog from the view_dialog layout in the MyDialog style. The constructor
 * looks up the title, message and buttons once, and the setters then fill their texts and attach
 * the caller's callbacks. A touch outside the box does not close it.
 */
package cn.andhan1.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import cn.selbemex.bike.R;

/** A title, a message and two buttons whose texts and actions the caller sets. */
public class SelfDialog extends Dialog {
	private TextView title, message;
	private Button yes, no;

	public interface onYesOnclickListener {
		void onYesClick();
	}

	public interface onNoOnclickListener {
		void onNoClick();
	}

	public SelfDialog(Context context) {
		super(context, R.style.MyDialog);
		setContentView(R.layout.view_dialog);
		setCanceledOnTouchOutside(false);
		title = (TextView) findViewById(R.id.title);
		message = (TextView) findViewById(R.id.message);
		yes = (Button) findViewById(R.id.yes);
		no = (Button) findViewById(R.id.no);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	/**
	 * Each call replaces the button's click handler, and the callback runs on every click; nothing
	 * here dismisses the dialog, so that is left to the listener.
	 */
	public void setYesOnclickListener(String text, final onYesOnclickListener listener) {
		yes.setText(text);
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onYesClick();
			}
		});
	}

	public void setNoOnclickListener(String text, final onNoOnclickListener listener) {
		no.setText(text);
		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onNoClick();
			}
		});
	}
}
