package com.milarel.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GhostGuardianNativeScanner {
    /**
     * Installer names in this set do not count as an unfamiliar installer; an empty or unknown
     * installer counts as neither.
     */
    private static final Set<String> STORES = new HashSet<>(Arrays.asList(
            "com.android.vending", "com.sec.android.app.samsungapps",
            "com.amazon.venezia", "com.huawei.appmarket"));

    private static final Set<String> SENSITIVE = new HashSet<>(Arrays.asList(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALENDAR));

    /**
     * This bounds the packages examined, and only non-system packages count toward it.
     */
    private static final int MAX_EXAMINED = 180;

    private static final int MAX_FINDINGS = 20;

    private GhostGuardianNativeScanner() { }

    private static boolean requested(PackageInfo info, String permission) {
        if (info.requestedPermissions == null) return false;
        for (String value : info.requestedPermissions) {
            if (permission.equals(value)) return true;
        }
        return false;
    }

    private static int grants(PackageInfo info) {
        if (info.requestedPermissions == null || info.requestedPermissionsFlags == null) return 0;
        int total = 0;
        // Uses the shorter array length so mismatched arrays cannot index out of bounds.
        for (int i = 0; i < Math.min(info.requestedPermissions.length,
                info.requestedPermissionsFlags.length); i++) {
            if (SENSITIVE.contains(info.requestedPermissions[i])
                    && (info.requestedPermissionsFlags[i]
                            & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) total++;
        }
        return total;
    }

    private static boolean service(PackageInfo info, String permission) {
        if (info.services == null) return false;
        for (ServiceInfo service : info.services) {
            if (permission.equals(service.permission)) return true;
        }
        return false;
    }

    private static String safeLabel(CharSequence value) {
        if (value == null) return "Aplicativo sem nome";
        String text = value.toString()
                .replaceAll("[\\p{Cntrl}\\u202A-\\u202E]", " ").trim();
        if (text.isEmpty()) return "Aplicativo sem nome";
        return text.length() > 55 ? text.substring(0, 55) : text;
    }

    public static JSONObject run(Activity activity) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launchers = packageManager.queryIntentActivities(launcher, 0);
        Set<String> launchablePackages = new HashSet<>();
        for (ResolveInfo resolved : launchers) {
            if (resolved.activityInfo != null && resolved.activityInfo.packageName != null) {
                launchablePackages.add(resolved.activityInfo.packageName);
            }
        }

        // Sorting makes the examined subset stable between runs when the limit cuts the list off.
        List<String> packages = new ArrayList<>(launchablePackages);
        Collections.sort(packages);
        JSONArray items = new JSONArray();
        int examined = 0;
        int needReview = 0;
        int attention = 0;
        boolean stoppedEarly = false;
        for (String packageName : packages) {
            // An interrupted thread stops the scan early and returns what has been collected so
            // far, marked truncated.
            if (Thread.currentThread().isInterrupted() || examined >= MAX_EXAMINED) {
                stoppedEarly = true;
                break;
            }
            // The app never reviews itself.
            if (packageName.equals(activity.getPackageName())) continue;
            try {
                PackageInfo info = packageManager.getPackageInfo(packageName,
                        PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
                ApplicationInfo application = info.applicationInfo;
                if (application == null
                        || (application.flags & (ApplicationInfo.FLAG_SYSTEM
                                | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) continue;
                examined++;

                boolean overlay = requested(info, Manifest.permission.SYSTEM_ALERT_WINDOW);
                boolean accessibility = service(info, Manifest.permission.BIND_ACCESSIBILITY_SERVICE);
                boolean notifications = service(info, Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE);
                boolean unfamiliarInstaller = false;
                try {
                    String installer = packageManager.getInstallSourceInfo(packageName)
                            .getInstallingPackageName();
                    unfamiliarInstaller = installer != null && !installer.isEmpty()
                            && !STORES.contains(installer);
                } catch (SecurityException | IllegalArgumentException unavailable) {
                    // Sem a origem da instalação, segue sem esta corroboração.
                }
                GhostGuardianRiskPolicy.Result review = GhostGuardianRiskPolicy.review(
                        new GhostGuardianRiskPolicy.Input(overlay, accessibility, notifications,
                                unfamiliarInstaller, grants(info)));
                if (!review.needsReview()) continue;
                needReview++;
                if ("attention".equals(review.level)) attention++;
                // Counters keep counting past the findings limit; only the item list is capped.
                if (items.length() < MAX_FINDINGS) {
                    JSONArray reasons = new JSONArray();
                    for (String reason : review.reasons) reasons.put(reason);
                    items.put(new JSONObject()
                            .put("name", safeLabel(packageManager.getApplicationLabel(application)))
                            .put("package", packageName.length() > 120
                                    ? packageName.substring(0, 120) : packageName)
                            .put("level", review.level)
                            .put("reasons", reasons));
                }
            } catch (PackageManager.NameNotFoundException | SecurityException unreadable) {
                // Um app removido ou uma restrição de acesso não interrompe a revisão.
            }
        }

        return new JSONObject()
                .put("version", 1)
                .put("scope", "visible_launchers")
                .put("limited", true)
                .put("examined", examined)
                .put("reviewCount", needReview)
                .put("attentionCount", attention)
                .put("truncated", stoppedEarly || needReview > MAX_FINDINGS)
                .put("playProtect", "not_checked")
                .put("appAccessRisk", "not_checked")
                .put("items", items);
    }
}
