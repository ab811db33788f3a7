package com.milarel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PagePermissionTest {
    private static final Uri HOME = Uri.parse("https://messenger.example/");
    /**
     * Records, in order, what each page request was answered with.
     */
    private final List<String> answers = new ArrayList<>();

    /** The page's camera request; records what the app answered. */
    private PermissionRequest camera() {
        // The page asks only for video capture. A grant records the granted resources joined with
        // commas.
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return HOME; }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answers.add(String.join(",", resources)); }
            @Override public void deny() { answers.add("deny"); }
        };
    }

    private static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** Answers the runtime permission dialog the app just showed, as Android delivers it. */
    private static void answer(MainActivity activity, String permission, boolean allow) {
        // Robolectric reports a runtime permission request as an activity started for a result,
        // carrying the requested names. Exactly one permission must have been asked.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{permission}, names);
        // The permission is granted before the result is delivered, so a permission check made
        // while handling the result agrees with it.
        if (allow) shadowOf(activity).grantPermissions(permission);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void cameraIsGrantedOnlyAfterTheRuntimePermission() {
        MainActivity activity = AndroidHost.home();
        WebChromeClient chrome = shadowOf(AndroidHost.web(activity)).getWebChromeClient();
        chrome.onPermissionRequest(camera());
        // A denied runtime permission denies the page. The next request, once camera is granted,
        // gets exactly the video resource.
        answer(activity, Manifest.permission.CAMERA, false);
        chrome.onPermissionRequest(camera());
        answer(activity, Manifest.permission.CAMERA, true);
        assertEquals(List.of("deny", PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
    }

    @Test
    public void geolocationIsAnsweredAfterCoarseLocation() {
        MainActivity activity = AndroidHost.home();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        shadowOf(AndroidHost.web(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME.toString(), callback);
        // Only coarse location is requested for the page's geolocation prompt.
        answer(activity, Manifest.permission.ACCESS_COARSE_LOCATION, true);
        // retain is false, so the WebView is not told to remember the grant for the origin.
        assertEquals(List.of(HOME + " true false"), answers);
    }

    /** A document provider holding one PNG image. */
    public static class Pictures extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void fileChooserPicksOneImageAndRefusesOtherTypes() {
        MainActivity activity = AndroidHost.home();
        WebView web = AndroidHost.web(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        // A non-image type is refused: the call still returns true, but no picker starts.
        assertTrue(chrome.onShowFileChooser(web, picked::add, accepting("application/pdf")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        assertTrue(chrome.onShowFileChooser(web, picked::add, accepting("image/*")));
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // The provider is registered before the result arrives, so the app can read the type of
        // the returned URI.
        Robolectric.setupContentProvider(Pictures.class, "pictures.example");
        Uri image = Uri.parse("content://pictures.example/image/1");
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(image));
        // The refused PDF chooser was answered with null, and the image chooser with the single
        // picked URI.
        assertNull(picked.get(0));
        assertArrayEquals(new Uri[]{image}, picked.get(1));
    }
}
