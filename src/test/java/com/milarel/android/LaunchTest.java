package com.milarel.android;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherLoadsHomeAndRevealsThePageOnceItCommits() {
        MainActivity activity = AndroidHost.start(AndroidHost.launcher()).get();
        // The private curtain stays visible while the page loads and is gone once the launch
        // view's duration has passed.
        View curtain = ReflectionHelpers.getField(activity, "curtain");
        assertEquals("https://messenger.example/", AndroidHost.web(activity).getUrl());
        assertEquals(View.VISIBLE, curtain.getVisibility());
        AndroidHost.idle(GhostLaunchView.DURATION_MILLIS + 1000L);
        assertEquals(View.GONE, curtain.getVisibility());
    }
}
