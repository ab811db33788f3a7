package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The guardian job through MainActivity: the page asks for a scan of the launchable apps with a
 * user's tap and gets the apps that need review; scans are throttled.
 */
@RunWith(RobolectricTestRunner.class)
public class GuardianBridgeTest {
    /**
     * Installs a launchable package that declares overlay and an accessibility service and holds
     * two granted permissions.
     */
    private static void install(String name, int flags) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        // Overlay is declared but not granted (flag 0); only the camera and SMS grants count,
        // which makes two sensitive grants.
        info.requestedPermissions = new String[] {
            Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.CAMERA, Manifest.permission.READ_SMS };
        info.requestedPermissionsFlags = new int[] {
            0, PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED };
        ServiceInfo service = new ServiceInfo();
        service.packageName = name;
        service.name = name + ".Reader";
        service.permission = Manifest.permission.BIND_ACCESSIBILITY_SERVICE;
        info.services = new ServiceInfo[] { service };
        packages.installPackage(info);
        ComponentName main = new ComponentName(name, name + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        // A device knows every installed package's install source; Robolectric only the ones set.
        packages.setInstallSourceInfo(name, "com.android.vending", "com.android.vending");
    }

    private static JSONObject scan(MainActivity activity, RoboWebMessagePort port) throws Exception {
        // Each scan needs a fresh tap.
        AndroidHost.tap(activity);
        // The scan runs on its own thread and answers on the main looper.
        return new JSONObject(AndroidHost.answer(port, "{\"type\":\"ghost_native_guardian_request\",\"version\":1,"
            + "\"requestId\":\"6f1c2a4e-8b3d-4c5e-9a7f-0123456789ab\",\"action\":\"scan\",\"payload\":{}}"));
    }

    @Test
    public void scanListsRiskyLauncherAppAndThrottles() throws Exception {
        install("com.example.helper", 0);
        // A system-flagged app is not examined, so only one app is counted.
        install("com.android.systemhelper", ApplicationInfo.FLAG_SYSTEM);
        MainActivity activity = AndroidHost.home();
        RoboWebMessagePort port = AndroidHost.port(activity, "ghost_native_guardian_bridge");

        JSONObject data = scan(activity, port).getJSONObject("data");
        assertEquals(1, data.getInt("examined"));
        assertEquals("[{\"name\":\"com.example.helper\",\"package\":\"com.example.helper\",\"level\":\"attention\","
            + "\"reasons\":[\"overlay_declared\",\"accessibility_declared\",\"sensitive_grants\"]}]",
            data.getJSONArray("items").toString());
        // A scan straight after another is throttled, even with a tap.
        assertEquals("TRY_LATER", scan(activity, port).getString("error"));
    }
}
