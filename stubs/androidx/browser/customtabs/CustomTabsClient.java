// Stand-in for androidx.browser's CustomTabsClient (not the real library): binds the browser
// package's Custom Tabs service by intent and opens sessions on it. With no real browser here the
// browser accepts warmup and every new session; its answers reach the session's CustomTabsCallback.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;

public class CustomTabsClient {

    CustomTabsClient() {}

    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        if (packageName != null) intent.setPackage(packageName);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public boolean warmup(long flags) { return true; }

    public CustomTabsSession newSession(CustomTabsCallback callback) {
        return new CustomTabsSession(callback);
    }
}
