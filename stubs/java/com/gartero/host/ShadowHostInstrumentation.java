/*
 * Part of the Robolectric host of this project (not app code): Android's activity manager knows
 * which activity started a screen and hands the result back to it; this shadow tells AppHost who
 * started each screen.
 */
package com.gartero.host;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

@Implements(Instrumentation.class)
public class ShadowHostInstrumentation extends ShadowInstrumentation {
	@Implementation
	@Override
	protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
			Activity target, Intent intent, int requestCode, Bundle options) {
		AppHost.started(target, new Intent(intent), requestCode);
		return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
	}
}
