/*
 * Robolectric host of this project (not app code): it does Android's part of running the app.
 * It boots the launcher activity MainAppUI, starts each screen the app asks for, finishes the
 * ones the app closes, hands each result back to onActivityResult once the starter is on top
 * again, reports the surfaces of shown SurfaceViews created, and prints each screen as it shows
 * (activity and its visible texts). The start command and the tests drive the app through it.
 */
package com.gartero.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.gartero.UI.e.MainAppUI;
import com.gartero.stub.WebServiceStandIn;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

public class AppHost {
	/** Screens to start {starter, intent, request code} and to close {request code}, in order. */
	private static final List<Object[]> sRequests = new ArrayList<Object[]>();
	/** Who started each screen, by request code. */
	private final Map<Integer, Activity> mStarters = new LinkedHashMap<Integer, Activity>();
	private final PrintStream mOut;
	/** Results not yet handed back: {starter, request code, result code, data}. */
	private final List<Object[]> mResults = new ArrayList<Object[]>();
	/** Surfaces already reported created to their holders' callbacks. */
	private final Map<SurfaceView, Boolean> mSurfaces = new WeakHashMap<SurfaceView, Boolean>();
	private final ActivityController<MainAppUI> mMain;
	/** Started screens by request code, the newest last. */
	private final LinkedHashMap<Integer, ActivityController<? extends Activity>> mScreens =
			new LinkedHashMap<Integer, ActivityController<? extends Activity>>();

	static void finishSubActivity(int requestCode) {
		sRequests.add(new Object[] { requestCode });
	}

	static void started(Activity starter, Intent intent, int requestCode) {
		sRequests.add(new Object[] { starter, intent, requestCode });
	}

	/** Starts the web-service stand-in and boots MainAppUI; out, when not null, gets each screen. */
	public AppHost(PrintStream out) {
		this(out, true);
	}

	/** Boots MainAppUI again, as the next start of the app, with the web-service stand-in kept as it is. */
	public AppHost restart() {
		return new AppHost(mOut, false);
	}

	/** A microphone that gives its frames in real time, as a device's does. */
	public static final ShadowAudioRecord.AudioRecordSource REAL_TIME_MIC = new ShadowAudioRecord.AudioRecordSource() {
		@Override
		public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
			try {
				Thread.sleep(size / 16);
			} catch (InterruptedException e) {
				return 0;
			}
			return size;
		}
	};

	private AppHost(PrintStream out, boolean freshServer) {
		mOut = out;
		ShadowAudioRecord.setSource(REAL_TIME_MIC);
		// Every sound the app plays (its raw resources) can be played, as on a device.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A touch-screen device: its windows are in touch mode, so lists keep no selection of their own.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// The web-service stand-in on a free port; the engine stand-in's GetURL reads gartero.ws.url.
		if (freshServer) {
			WebServiceStandIn.start(0);
			System.setProperty("gartero.ws.url", WebServiceStandIn.url());
		}
		mMain = Robolectric.buildActivity(MainAppUI.class).setup();
		pump();
	}

	public MainAppUI main() {
		return mMain.get();
	}

	/** The screen on top, MainAppUI when none is. */
	public Activity top() {
		Activity top = mMain.get();
		for (ActivityController<? extends Activity> c : mScreens.values())
			top = c.get();
		return top;
	}

	/** Pumps until the screen on top is of the given class, for up to ten seconds (web calls run on their own thread). */
	public <T extends Activity> T waitFor(Class<T> cls) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			pump();
			if (cls.isInstance(top()))
				return cls.cast(top());
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		throw new AssertionError("no " + cls.getSimpleName() + " screen; on top: " + top().getClass().getSimpleName());
	}

	/** Runs what the main looper has due, then starts, closes and returns screens until all is still. */
	public void pump() {
		boolean changed = true;
		for (int round = 0; changed && round < 100; round++) {
			ShadowLooper.idleMainLooper();
			changed = false;
			// Starts and closes in the order the app asked for them.
			while (!sRequests.isEmpty()) {
				Object[] r = sRequests.remove(0);
				if (r.length == 1) {
					ActivityController<? extends Activity> c = mScreens.get((Integer) r[0]);
					if (c != null && !c.get().isFinishing())
						c.get().finish();
					continue;
				}
				mStarters.put((Integer) r[2], (Activity) r[0]);
				launch((Intent) r[1], (Integer) r[2]);
				changed = true;
			}
			for (Map.Entry<Integer, ActivityController<? extends Activity>> e : new ArrayList<>(mScreens.entrySet())) {
				Activity a = e.getValue().get();
				if (!a.isFinishing())
					continue;
				mScreens.remove(e.getKey());
				e.getValue().pause().stop().destroy();
				ShadowActivity shadow = shadowOf(a);
				Activity starter = mStarters.remove(e.getKey());
				if (e.getKey() >= 0 && starter != null)
					mResults.add(new Object[] { starter, e.getKey(), shadow.getResultCode(), shadow.getResultIntent() });
				changed = true;
			}
			// As Android does, a result reaches its starter when the starter is on top again.
			for (Object[] r : new ArrayList<>(mResults)) {
				Activity starter = (Activity) r[0];
				if (starter.isFinishing() || starter == top()) {
					mResults.remove(r);
					if (!starter.isFinishing())
						shadowOf(starter).callOnActivityResult((Integer) r[1], (Integer) r[2], (Intent) r[3]);
					changed = true;
				}
			}
			changed |= createSurfaces(top().getWindow().getDecorView());
			if (mMain.get().isFinishing() && !mMain.get().isDestroyed()) {
				mMain.pause().stop().destroy();
				changed = true;
			}
		}
	}

	/** Reports the surfaces of shown SurfaceViews created and sized, as Android's window does (Robolectric does not). */
	private boolean createSurfaces(View v) {
		boolean created = false;
		if (v instanceof SurfaceView && v.isShown() && mSurfaces.put((SurfaceView) v, true) == null) {
			SurfaceHolder holder = ((SurfaceView) v).getHolder();
			for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())) {
				cb.surfaceCreated(holder);
				cb.surfaceChanged(holder, android.graphics.PixelFormat.RGB_565, v.getWidth(), v.getHeight());
			}
			created = true;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				created |= createSurfaces(((ViewGroup) v).getChildAt(i));
		return created;
	}

	private void launch(Intent intent, int requestCode) {
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> old = mScreens.remove(requestCode);
		if (old != null)
			old.pause().stop().destroy();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(intent));
		mScreens.put(requestCode, c);
		c.setup();
		print(c.get());
	}

	/** Prints the activity's name and the texts of its visible views. */
	public void print(Activity a) {
		if (mOut == null)
			return;
		StringBuilder texts = new StringBuilder();
		collect(a.getWindow().getDecorView(), texts);
		mOut.println("[screen] " + a.getClass().getSimpleName() + texts);
	}

	private static void collect(View v, StringBuilder texts) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.append(" | ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
