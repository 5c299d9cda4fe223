package com.ixvidex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android.telephony.SmsManager;
import android.widget.CheckBox;

import com.ixvidex.mechat.MainActivity;
import com.ixvidex.mechat.MechatEntry;
import com.ixvidex.mechat.MechatService;
import com.ixvidex.mechat.RegeditActivity;
import com.ixvidex.talk1.R;
import com.ixvidex.standin.Standin;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as Android would under Robolectric: the stand-in backend up, external storage
 * mounted, MeChatApp created, and each activity and service that the app starts created in turn.
 */
public final class App {
	/** Every activity reached, in order. */
	public static final List<Activity> reached = new ArrayList<Activity>();
	private static final Map<String, Service> services = new LinkedHashMap<String, Service>();
	private static final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	/** The activity that started one for a result, and its request code, by the one started. */
	private static final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();
	private static final Map<Activity, Integer> requests = new HashMap<Activity, Integer>();

	private App() {
	}

	/** The backend with fresh state, storage mounted, nothing started yet. */
	public static void boot() throws Exception {
		Standin.start(80, 8080);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A card with 1 GB free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		// The app's task runs in front, as on a device (Robolectric reports none).
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		reached.clear();
		services.clear();
		controllers.clear();
		callers.clear();
		requests.clear();
	}

	public static void shutdown() {
		try {
			for (int i = controllers.size() - 1; i >= 0; i--) {
				try {
					end(controllers.get(i));
				} catch (RuntimeException e) {
					// the process ends anyway
				}
			}
			for (Service s : services.values()) {
				try {
					s.onDestroy();
				} catch (RuntimeException e) {
					// the process ends anyway
				}
			}
		} finally {
			Standin.stop();
			// The process ends here on a device; the next test's MeChatApp sets Picasso up again.
			ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
		}
	}

	/** Starts an activity as the system would and follows what it starts; returns the newest. */
	public static Activity launch(Intent intent) {
		start(intent);
		return follow();
	}

	public static Activity launch(Class<? extends Activity> cls) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/**
	 * As the system would for a screen that the manifest makes single-top: its instance on top (the
	 * newest, still running), or with CLEAR_TOP its running instance once what stands over it ends,
	 * gets the intent through onNewIntent.
	 */
	@SuppressWarnings("unchecked")
	private static void start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			boolean singleTop = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0)
					.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
			boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
			for (int i = controllers.size() - 1; singleTop && i >= 0; i--) {
				Activity old = controllers.get(i).get();
				if (old.isFinishing() || old.getClass() != cls) {
					if (clearTop)
						continue;
					break;
				}
				for (Activity a : reached.subList(reached.indexOf(old) + 1, reached.size()))
					a.finish();
				controllers.get(i).newIntent(intent);
				return;
			}
			// The screen in front pauses. (It is not stopped as under an opaque screen on a device:
			// several screens wait for their service, which a stop unbinds, with a message that posts
			// itself again at once, and Robolectric's looper would run that without end.)
			for (ActivityController<? extends Activity> c : controllers)
				if (c.get().isResumed())
					c.pause();
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			controllers.add(c);
			reached.add(c.get());
			// Started for a result: by the newest activity that asked for one (Activity.mStartedActivity).
			Object asked = ((Map<?, ?>) ReflectionHelpers.getField(Shadow.extract(
					((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()), "intentRequestCodeMap"))
					.get(new Intent.FilterComparison(intent));
			for (int i = reached.size() - 2; asked != null && ReflectionHelpers.<Integer>getField(asked, "requestCode") >= 0 && i >= 0; i--) {
				Activity a = reached.get(i);
				if (!a.isDestroyed() && ReflectionHelpers.<Boolean>getField(a, "mStartedActivity")) {
					ReflectionHelpers.setField(a, "mStartedActivity", false);
					callers.put(c.get(), a);
					requests.put(c.get(), ReflectionHelpers.getField(asked, "requestCode"));
					break;
				}
			}
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Creates started services, binds them, starts started activities and ends finished ones, until all is quiet. */
	public static Activity follow() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (int round = 0; round < 50; round++) {
			pump(50);
			boolean any = false;
			Intent i;
			while ((i = app.getNextStartedService()) != null) {
				any = true;
				service(i);
			}
			// Robolectric hands the started activities back newest first; the system starts them in
			// the order they were asked for.
			List<Intent> started = new ArrayList<Intent>();
			while ((i = app.getNextStartedActivity()) != null)
				started.add(0, i);
			for (Intent s : started) {
				any = true;
				start(s);
			}
			for (int k = controllers.size() - 1; k >= 0; k--) {
				ActivityController<? extends Activity> c = controllers.get(k);
				if (c.get().isFinishing() && !c.get().isDestroyed()) {
					any = true;
					finished(c);
				}
			}
			if (!any)
				break;
		}
		return top();
	}

	/**
	 * As the system does with an activity that finished: pauses it, hands its result to the one that
	 * started it for one, brings the newest running one to the front again, then stops and destroys it.
	 */
	private static void finished(ActivityController<? extends Activity> c) {
		Activity a = c.get();
		if (a.isResumed())
			c.pause();
		Activity caller = callers.remove(a);
		Integer request = requests.remove(a);
		if (caller != null && !caller.isDestroyed())
			shadowOf(caller).callOnActivityResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		Activity t = top();
		for (ActivityController<? extends Activity> b : controllers)
			if (b.get() == t && !t.isResumed())
				resume(b);
		end(c);
	}

	private static void resume(ActivityController<? extends Activity> c) {
		if (ReflectionHelpers.<Boolean>getField(c.get(), "mStopped"))
			c.restart();
		c.resume().topActivityResumed(true);
	}

	/**
	 * Answers, with that result, the outside activity (a gallery, an account chooser) that the
	 * activity asked for last, as the system would: the activity stops while the other shows, gets
	 * the result and comes to the front again. Returns what it asked for.
	 */
	public static Intent answer(Activity a, int code, Intent data) {
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<? extends Activity> c = controllers.stream().filter(o -> o.get() == a).findFirst().get();
		stop(c);
		ReflectionHelpers.setField(a, "mStartedActivity", false);
		shadowOf(a).receiveResult(asked, code, data);
		resume(c);
		pump(20);
		return asked;
	}

	/** Pauses and stops an activity, as far as it has not gone yet. */
	private static void stop(ActivityController<? extends Activity> c) {
		if (c.get().isResumed())
			c.pause();
		if (!ReflectionHelpers.<Boolean>getField(c.get(), "mStopped"))
			c.stop();
	}

	/** Pauses, stops and destroys an activity, as far as it has not gone yet. */
	private static void end(ActivityController<? extends Activity> c) {
		if (c.get().isDestroyed())
			return;
		stop(c);
		c.destroy();
	}

	private static void service(Intent intent) {
		String name = intent.getComponent().getClassName();
		Service s = services.get(name);
		try {
			if (s == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
				s = Robolectric.buildService(cls, intent).create().get();
				services.put(name, s);
				snapshotFilters();
				// The device's network is up: its sticky connectivity broadcast reaches the new
				// service's receivers after onCreate, as on a device.
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
				IBinder b = s.onBind(intent);
				if (b != null)
					shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
							new Intent(RuntimeEnvironment.getApplication(), cls), new ComponentName(RuntimeEnvironment.getApplication(), cls), b);
			}
			s.onStartCommand(intent, 0, 1);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A device copies a receiver's IntentFilter when it is registered; Robolectric keeps the
	 * object. Where code reuses one filter for a second receiver after adding data to it, the
	 * earlier receivers get back the filter they were registered with (its actions).
	 */
	private static void snapshotFilters() {
		List<ShadowApplication.Wrapper> ws = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
		for (int i = 0; i < ws.size(); i++) {
			IntentFilter f = ws.get(i).intentFilter;
			for (int j = i + 1; j < ws.size(); j++) {
				if (ws.get(j).intentFilter == f && f.countDataSchemes() > 0) {
					IntentFilter copy = new IntentFilter();
					for (int k = 0; k < f.countActions(); k++)
						copy.addAction(f.getAction(k));
					copy.setPriority(f.getPriority());
					ws.get(i).intentFilter = copy;
					break;
				}
			}
		}
	}

	public static MechatService service() {
		return (MechatService) services.get(MechatService.class.getName());
	}

	/** The newest activity that is not finishing. */
	public static Activity top() {
		for (int i = reached.size() - 1; i >= 0; i--)
			if (!reached.get(i).isFinishing())
				return reached.get(i);
		return null;
	}

	/** Lets the main looper run, its clock keeping up with real time, while other threads work. */
	public static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps and follows until cond holds or ms pass; returns cond. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			follow();
		}
		return true;
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		pump(20);
	}

	/** The newest shown dialog that shows the text, or null. */
	public static Dialog shownDialog(String text) {
		List<Dialog> ds = ShadowDialog.getShownDialogs();
		for (int i = ds.size() - 1; i >= 0; i--)
			if (ds.get(i).isShowing() && shows(ds.get(i).getWindow().getDecorView(), text))
				return ds.get(i);
		return null;
	}

	/** Waits up to 10 s for a shown dialog that shows the text, and returns it; fails without one. */
	public static Dialog dialog(String text) {
		if (!waitFor(() -> shownDialog(text) != null, 10000))
			throw new AssertionError("no dialog shows " + text);
		return shownDialog(text);
	}

	/** Clicks a view of the shown dialog that shows the text. */
	public static void clickDialog(String text, int id) {
		dialog(text).findViewById(id).performClick();
		pump(20);
	}

	/**
	 * Registers a new user from the launcher as a person would (with the SIM's self-sent
	 * code) and returns the entry screen that follows.
	 */
	public static Activity signUp(String phone, String nickname) {
		Activity a = launch(MainActivity.class);
		if (!waitFor(() -> top() instanceof RegeditActivity, 5000))
			throw new AssertionError("no registration screen: " + top());
		a = top();
		type(a, R.id.etPhone, phone);
		((CheckBox) a.findViewById(R.id.chUsage)).setChecked(true);
		type(a, R.id.edNickName, nickname);
		click(a, R.id.btnContinue);
		clickDialog(a.getString(R.string.STR_SEND_VERI_TITLE), R.id.btnPopuOk);
		pump(100);
		ShadowSmsManager sm = shadowOf(SmsManager.getDefault());
		String sms = sm.getLastSentTextMessageParams() != null ? sm.getLastSentTextMessageParams().getText()
				: String.join("", sm.getLastSentMultipartTextMessageParams().getParts());
		Matcher m = Pattern.compile("\\d{4,}").matcher(sms);
		if (!m.find())
			throw new AssertionError("no code in " + sms);
		type(a, R.id.etVeri, m.group());
		click(a, R.id.btnConfirm);
		if (!waitFor(() -> top() instanceof MechatEntry, 15000))
			throw new AssertionError("no entry screen: " + top());
		return top();
	}

	/** The text of the newest toast (MeChatApp's own view), or "" before any. */
	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? "" : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	/** Whether a shown TextView of the activity holds the text. */
	public static boolean shows(Activity a, String text) {
		return shows(a.getWindow().getDecorView(), text);
	}

	private static boolean shows(View v, String text) {
		if (!v.isShown())
			return false;
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** Saves a PNG of the activity's window under target/screens/. */
	public static File shot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		int w = v.getWidth() > 0 ? v.getWidth() : 480, h = v.getHeight() > 0 ? v.getHeight() : 800;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// a device ends the check box's animation; Robolectric's clock leaves it at its start
		v.jumpDrawablesToCurrentState();
		v.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		File f = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
