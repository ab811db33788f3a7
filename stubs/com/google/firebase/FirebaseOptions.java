// Stand-in for Firebase's FirebaseOptions (not the real library): fromResource reads the app's
// string resources by name (google_app_id, project_id); null when google_app_id is missing.
package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;

public final class FirebaseOptions {
    private final String projectId;

    private FirebaseOptions(String projectId) { this.projectId = projectId; }

    public static FirebaseOptions fromResource(Context context) {
        String applicationId = string(context, "google_app_id");
        if (applicationId == null || applicationId.isEmpty()) return null;
        return new FirebaseOptions(string(context, "project_id"));
    }

    private static String string(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : resources.getString(id);
    }

    public String getProjectId() { return projectId; }
}
