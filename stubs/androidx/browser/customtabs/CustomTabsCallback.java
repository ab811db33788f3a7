// Stand-in for androidx.browser's CustomTabsCallback (not the real library): the events the browser
// sends to a session; the browser's side calls these methods on the callback the session keeps.
package androidx.browser.customtabs;

import android.net.Uri;
import android.os.Bundle;

public class CustomTabsCallback {

    public static final int NAVIGATION_STARTED = 1;
    public static final int NAVIGATION_FINISHED = 2;
    public static final int NAVIGATION_FAILED = 3;
    public static final int NAVIGATION_ABORTED = 4;
    public static final int TAB_HIDDEN = 6;

    public void onNavigationEvent(int navigationEvent, Bundle extras) {}

    public void onMessageChannelReady(Bundle extras) {}

    public void onPostMessage(String message, Bundle extras) {}

    public void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean result, Bundle extras) {}
}
