/*
 * Robolectric test of app start. It checks that the package's launch intent, built from the
 * manifest, targets MainActivity. It also checks that tapping the menu's report image starts
 * DenunciaActivity.
 */
package br.com.quavomex.riocontradengue.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.quavomex.riocontradengue.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherOpensMenuAndReportEntryOpensDenuncia() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// getLaunchIntentForPackage resolves the activity that the manifest registers for the
		// launcher. The main activity is then built from that intent, as the system would start
		// it.
		Intent launch = pm.getLaunchIntentForPackage("br.com.quavomex.riocontradengue");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		main.findViewById(R.id.menuDenunciaImageView).performClick();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DenunciaActivity.class.getName(), next.getComponent().getClassName());
	}
}
