// Stand-in for androidx.browser's CustomTabsSession (not the real library): one session with the
// browser. It records the messages that the app posts, accepts each request as the browser
// would, and keeps the app's CustomTabsCallback so the browser's side can answer. The session
// travels in the tab's VIEW intent (CustomTabsIntent.EXTRA_SESSION).
package androidx.browser.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class CustomTabsSession extends Binder {

    private final CustomTabsCallback callback;
    private final List<String> messages = new ArrayList<>();

    CustomTabsSession(CustomTabsCallback callback) { this.callback = callback; }

    public boolean validateRelationship(int relation, Uri origin, Bundle extras) {
        return true;
    }

    public boolean requestPostMessageChannel(Uri postMessageOrigin, Uri postMessageTargetOrigin, Bundle extras) {
        return true;
    }

    public int postMessage(String message, Bundle extras) {
        messages.add(message);
        return CustomTabsService.RESULT_SUCCESS;
    }

    /** The browser's side: the app's callback, through which the browser answers. */
    public CustomTabsCallback getCallback() { return callback; }

    /** The browser's side: the messages the app posted so far. */
    public List<String> getMessages() { return messages; }
}
