/*
 * Checks the app's entry: the package manager's launch intent targets Welcome, and Welcome shows
 * its four buttons and starts AutoPubli.
 */
package es.privotix.david.conect4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the manifest's launcher entry opens Welcome, which opens the house ad.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Test
	public void theLauncherOpensWelcomeWithItsFourButtonsAndTheAd() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("es.privotix.david.conect4");
		assertEquals(Welcome.class.getName(), launch.getComponent().getClassName());

		Welcome welcome = Robolectric.buildActivity(Welcome.class, launch).setup().get();
		for (int button : new int[] {R.id.btnPlay, R.id.btnStatistics, R.id.btnPlayBT, R.id.btnRate}) {
			assertTrue(welcome.findViewById(button).isShown());
		}
		// The intent Welcome started during setup, taken from its shadow.
		Intent started = shadowOf(welcome).getNextStartedActivity();
		assertEquals(AutoPubli.class.getName(), started.getComponent().getClassName());
	}
}
