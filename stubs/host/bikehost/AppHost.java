// Stand-in for the phone that runs the app: Robolectric hosts it. The host's part only: it binds the
// BLE service, turns Bluetooth on, answers the media scanner, runs the main looper, opens each activity
// the app starts (and hands results back), lets the bikes' locks answer, and prints each screen with its
// texts and toasts.
package bikehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bikeserver.BikeServer;
import cn.andhan1.service.BluetoothLeService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<BikeLock> locks = new ArrayList<BikeLock>();
	public boolean print;
	/** The simple names of the screens opened, in order. */
	public final List<String> opened = new ArrayList<String>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Activity, Object[]> requests = new HashMap<Activity, Object[]>(); // caller, request code
	private Activity last;
	private int toasts, dialogs;

	/** Binds the BLE service, turns Bluetooth on, adds the media provider and puts a lock on each bike. */
	public AppHost(BikeServer server) {
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.onBind(new Intent(app, BluetoothLeService.class)));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		for (String[] bike : server.bikes()) {
			locks.add(BikeLock.of(bike[0], bike[1], bike[2]));
		}
	}

	/** Opens the manifest's launcher activity. */
	public Activity launch() {
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public <T extends Activity> T launch(Class<T> cls) {
		return cls.cast(open(new Intent(app, cls)));
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the app for about ms milliseconds of looper and wall time. */
	public void run(long ms) {
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			for (BikeLock lock : locks) {
				lock.pump();
			}
			follow();
			report();
		}
	}

	private void follow() {
		ShadowActivity.IntentForResult next = last == null ? null : shadowOf(last).getNextStartedActivityForResult();
		if (next != null) {
			ComponentName c = next.intent.getComponent();
			if (c != null && c.getPackageName().equals(app.getPackageName())) {
				Activity caller = top();
				open(next.intent);
				if (next.requestCode >= 0 && caller != null) {
					requests.put(last, new Object[] { caller, next.requestCode });
				}
			} else {
				say("  (asks the system for " + next.intent.getAction() + ")");
			}
		}
		boolean topGone = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> ctrl = stack.get(i);
			Activity a = ctrl.get();
			if (!a.isFinishing()) {
				continue;
			}
			if (i == stack.size() - 1) {
				topGone = true;
				ctrl.pause().stop();
			}
			stack.remove(i);
			ctrl.destroy();
			Object[] request = requests.remove(a);
			if (request != null) {
				shadowOf((Activity) request[0]).callOnActivityResult((Integer) request[1], shadowOf(a).getResultCode(),
						shadowOf(a).getResultIntent());
			}
		}
		if (topGone && !stack.isEmpty()) {
			stack.get(stack.size() - 1).restart().resume();
			dropRepeatedReceivers();
			show(top());
		}
	}

	private Activity open(Intent intent) {
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> ctrl = Robolectric.buildActivity(cls, intent).setup();
			stack.add(ctrl);
			last = ctrl.get();
			opened.add(cls.getSimpleName());
			shadowOf(Looper.getMainLooper()).idle();
			show(ctrl.get());
			return ctrl.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Android ignores a second registration of a receiver with the same filter; Robolectric keeps both. */
	private void dropRepeatedReceivers() {
		List<ShadowApplication.Wrapper> all = shadowOf(app).getRegisteredReceivers();
		shadowOf(app).clearRegisteredReceivers();
		List<ShadowApplication.Wrapper> kept = new ArrayList<ShadowApplication.Wrapper>();
		outer: for (ShadowApplication.Wrapper w : all) {
			for (ShadowApplication.Wrapper k : kept) {
				if (k.broadcastReceiver == w.broadcastReceiver && sameActions(k.intentFilter, w.intentFilter)) {
					continue outer;
				}
			}
			kept.add(w);
			w.context.registerReceiver(w.broadcastReceiver, w.intentFilter, w.broadcastPermission, w.scheduler, w.flags);
		}
	}

	private static boolean sameActions(IntentFilter a, IntentFilter b) {
		List<String> x = new ArrayList<String>();
		List<String> y = new ArrayList<String>();
		a.actionsIterator().forEachRemaining(x::add);
		b.actionsIterator().forEachRemaining(y::add);
		return x.equals(y);
	}

	private void report() {
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			say("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (; dialogs < shown.size(); dialogs++) {
			Dialog d = shown.get(dialogs);
			if (d.getWindow() != null) {
				say("  dialog:" + texts(d.getWindow().getDecorView(), new StringBuilder()));
			}
		}
	}

	/** Prints the screen's name and the texts it shows. */
	public void show(Activity a) {
		say("== " + a.getClass().getSimpleName() + ":" + texts(a.getWindow().getDecorView(), new StringBuilder()));
	}

	private static StringBuilder texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(" [").append(((TextView) v).getText()).append(']');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	private void say(String line) {
		if (print) {
			System.out.println(line);
		}
	}

	/**
	 * The phone's media provider, as far as the app reaches it: Android hands a file:// camera output of an
	 * app targeting below SDK 30 to its scan_file call, and this one answers with the file's own Uri.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			if ("scan_file".equals(method)) {
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			}
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The start: the server stand-in on this machine, then the app in its host. */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Start {
		@Test
		public void run() {
			BikeServer server = BikeServer.start(8086);
			try {
				AppHost host = new AppHost(server);
				host.print = true;
				host.launch();
				host.run(Long.getLong("bike.seconds", 12) * 1000);
			} finally {
				server.stop();
			}
		}
	}
}
