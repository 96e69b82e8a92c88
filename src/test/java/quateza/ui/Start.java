package quateza.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The host's launcher, not a test: `mvn -q test -Dtest=Start -Dtext=... -DrefText=... -Dreference=...`
 * starts MainActivity with those extras on a phone-sized screen and writes the screen to
 * target/screen.png. -DaudioSource=URL points the audio source A1 at a server of this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception
	{
		// The stored audio source is changed only when -DaudioSource is given, so a run without it
		// keeps whatever the app already has.
		if(System.getProperty("audioSource") != null)
		{
			RuntimeEnvironment.getApplication().getSharedPreferences("app-settings", 0).edit()
					.putString(BaseFragment.SETTING_AUDIO_SOURCE + "A1", System.getProperty("audioSource")).commit();
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("reference", System.getProperty("reference"))
				.putExtra("text", System.getProperty("text", "Hello"))
				.putExtra("ref-text", System.getProperty("refText"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Runs the tasks posted to the main looper so the picture shows their results, not the
		// screen as it was right after setup.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		// The size comes from the @Config qualifiers. At xhdpi one dp is two pixels, so 360dp wide
		// is 720 pixels.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory. It fails with FileNotFoundException if
		// target does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
