package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class GlinkStartTest extends SdkTestBase {

    @Test
    public void startHomeShowsTheScreenAndStopClosesIt() {
        final List<String> events = new ArrayList<>();
        Glink.setOnSdkStartedListener(new Glink.OnSdkStartedListener() {
            @Override
            public void onSdkStarted() {
                events.add("started");
            }
        });
        Glink.setOnSdkStoppedListener(new Glink.OnSdkStoppedListener() {
            @Override
            public void onSdkStopped() {
                events.add("stopped");
            }
        });

        Glink.startMenu(game);
        until(() -> shows("Free talk"));
        assertTrue(Glink.isShowGlink(game));

        Glink.stop(game);
        until(() -> !Glink.isShowGlink(game));
        assertEquals(2, events.size());
        assertEquals("stopped", events.get(1));
    }
}
