package com.mitador.spectre.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import com.facebook.react.bridge.JSEventListeners;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndMainActivityResumes() {
        List<String> events = new ArrayList<>();
        JSEventListeners.Listener listener = (name, data) -> events.add(name);
        JSEventListeners.add(listener);
        try (ActivityScenario<MainActivity> scenario = ActivityScenario.launch(MainActivity.class)) {
            assertTrue(ApplicationProvider.getApplicationContext() instanceof MainApplication);
            assertEquals(Lifecycle.State.RESUMED, scenario.getState());
            assertTrue(events.toString(), events.contains("volume_changed"));
        } finally {
            JSEventListeners.remove(listener);
        }
    }
}
