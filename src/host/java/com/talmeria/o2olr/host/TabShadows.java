/*
 * Replaces Robolectric's default shadows with empty ones that add no behavior of their own, so
 * calls reach the real framework classes. They take effect only where Robolectric's configuration
 * lists them as shadows.
 */
package com.talmeria.o2olr.host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setup: Robolectric's own shadows of TabActivity, TabHost and TabSpec never start a tab's
 * activity. These empty ones take their place, so the real TabHost and LocalActivityManager run
 * MenuActivity's tabs.
 */
public class TabShadows {

    /**
     * This extends the shadow of TabActivity's superclass, following the class hierarchy as
     * Robolectric shadows do.
     */
    @Implements(TabActivity.class)
    public static class RunningTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RunningTabHost extends ShadowViewGroup {
    }

    /**
     * TabSpec's superclass is Object, so this shadow has no parent shadow.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RunningTabSpec {
    }

    /** LocalActivityManager reads this SDK 35 flag, which Robolectric's android-all can't answer. */
    @Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
    public static class SdkSandboxFlags {
        /**
         * Answering false keeps LocalActivityManager on the path that does not use an SDK-based
         * sandbox context.
         */
        @Implementation
        protected static boolean sandboxActivitySdkBasedContext() {
            return false;
        }
    }
}
