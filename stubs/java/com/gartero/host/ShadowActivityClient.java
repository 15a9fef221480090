/*
 * Part of the Robolectric host of this project (not app code): Android's activity manager finishes
 * the sub-activity that a parent closes with finishActivity(requestCode); this shadow hands that
 * request to AppHost, which does it.
 */
package com.gartero.host;

import android.app.ActivityClient;
import android.os.IBinder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ActivityClient.class, isInAndroidSdk = false)
public class ShadowActivityClient {
	@Implementation
	protected void finishSubActivity(IBinder token, String resultWho, int requestCode) {
		AppHost.finishSubActivity(requestCode);
	}
}
