// Stand-in for androidx.browser's CustomTabsService (not the real library): only the constants the
// app uses: the service action a browser answers, the origin relation and the postMessage result.
package androidx.browser.customtabs;

public final class CustomTabsService {

    public static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";
    public static final int RELATION_USE_AS_ORIGIN = 1;
    public static final int RESULT_SUCCESS = 0;

    private CustomTabsService() {}
}
