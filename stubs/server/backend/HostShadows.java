/*
 * Host adjustments for running the app under Robolectric (not part of the app): Robolectric's
 * own fakes of TabHost, TabSpec, TabActivity and ActivityGroup never start the tabs' activities,
 * so these empty shadows let the real framework classes run; SDK 35's sandbox-activity check
 * throws under Robolectric and is answered with false. Listed in robolectric.properties.
 */
package backend;

import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

public class HostShadows {
	@Implements(TabHost.class)
	public static class H extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class S {
	}

	@Implements(android.app.TabActivity.class)
	public static class T extends ShadowActivity {
	}

	@Implements(android.app.ActivityGroup.class)
	public static class G extends ShadowActivity {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class Sandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) {
			return false;
		}
	}
}
