// Stand-in for androidx.browser's CustomTabsServiceConnection (not the real library): a
// ServiceConnection that turns the bound browser service into a CustomTabsClient for the app.
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class CustomTabsServiceConnection implements ServiceConnection {

    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);

    @Override public final void onServiceConnected(ComponentName name, IBinder service) {
        onCustomTabsServiceConnected(name, new CustomTabsClient());
    }
}
