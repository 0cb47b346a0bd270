package com.mitador.spectre.companion;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.test.core.app.ActivityScenario;
import com.facebook.react.bridge.JSEventListeners;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (`mvn -B verify -Pstart`): boots the app as Android would, from the
 * manifest's MainApplication to MainActivity created and resumed, plays the JS side by printing
 * every event the app emits to it, and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() {
        JSEventListeners.add((name, data) -> System.out.println("JS <- " + name + " " + data));
        try (ActivityScenario<MainActivity> scenario = ActivityScenario.launch(MainActivity.class)) {
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("MainActivity is " + scenario.getState());
        }
    }
}
