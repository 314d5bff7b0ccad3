package ru.fenlazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void opensCabinetWithBridge() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://cabinet.example/lk/", shadowOf(a.web).getLastLoadedUrl());
        PlayerBridge b = (PlayerBridge) shadowOf(a.web).getJavascriptInterface("HomyakApp");
        assertNotNull(b);
    }
}
