/*
 * Checks that this build has a package name different from the generic build's, and that its
 * launcher entry, resolved with the helper from BuildTest, opens the game picker.
 */
package io.github.garreria.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Exalt build: its own package, and the picker as its start. */
@RunWith(RobolectricTestRunner.class)
public class ExaltBuildTest {
    @Test
    public void exaltBuildStartsAtThePicker() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("io.github.exaltds", app.getPackageName());
        assertEquals("io.github.garreria.android.GamePicker", BuildTest.start(app));
    }
}
