package com.nornevik;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;
import android.provider.MediaStore;
import android.widget.ViewAnimator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;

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

	/**
	 * The media scanner the platform runs on a camera's file output (target SDK below 30), which Robolectric's
	 * media store lacks: it records the file in the store and gives its row.
	 */
	@Implements(MediaStore.class)
	public static class MediaScanner extends ShadowMediaStore {
		@Implementation(minSdk = Build.VERSION_CODES.Q)
		protected static Uri scanFile(ContentResolver resolver, File file) {
			ContentValues v = new ContentValues();
			v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
			Uri row = resolver.insert(MediaStore.Files.getContentUri("external"), v);
			v.clear();
			v.put(MediaStore.MediaColumns.DATA, file.getPath());
			resolver.update(row, v, null, null);
			return row;
		}
	}

	/** As the platform: a ViewSwitcher's next view follows the child shown (Robolectric's own shadow keeps its index apart). */
	@Implements(ViewAnimator.class)
	public static class ViewAnimators extends ShadowViewGroup {
	}
}
