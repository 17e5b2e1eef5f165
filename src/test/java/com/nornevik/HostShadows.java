package com.nornevik;

import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWifiManager;

/** What a device does and Robolectric, the app's host here, leaves out. */
public class HostShadows {

	/** As the platform: an implicit service intent is refused only from target SDK 21 (the app targets 10). */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ImplicitServices extends ShadowContextImpl {
		@Implementation
		@Override
		protected void validateServiceIntent(Intent service) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				super.validateServiceIntent(service);
			}
		}

		/** As the platform: the service gets a copy of the intent, parceled when it was started. */
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			Parcel p = Parcel.obtain();
			try {
				service.writeToParcel(p, 0);
				p.setDataPosition(0);
				Intent copy = Intent.CREATOR.createFromParcel(p);
				copy.setExtrasClassLoader(RuntimeEnvironment.getApplication().getClassLoader());
				return super.startService(copy);
			} finally {
				p.recycle();
			}
		}
	}

	/** Robolectric's lock has no binder, which the platform's toString() locks on. */
	@Implements(WifiManager.WifiLock.class)
	public static class WifiLock extends ShadowWifiManager.ShadowWifiLock {
		@Implementation
		@Override
		public String toString() {
			return "WifiLock{" + (isHeld() ? "held" : "not held") + "}";
		}
	}
}
