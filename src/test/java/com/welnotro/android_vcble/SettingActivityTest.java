/*
 * Robolectric tests of SettingActivity opened from MainActivity check two things: a language
 * choice relabels both the settings screen and the main screen behind it, and the help button
 * copies that language's PDF into the storage folder and asks a viewer to show it. Every opened
 * controller is kept and destroyed newest first after each test.
 */
package com.welnotro.android_vcble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * Each test gets the application through this field when JUnit constructs the test object.
	 */
	VCBLEApplication app = (VCBLEApplication) RuntimeEnvironment.getApplication();
	List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void closeAll() {
		for (int i = opened.size() - 1; i >= 0; i--)
			opened.get(i).pause().stop().destroy();
	}

	<T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		return c.get();
	}

	// Opens the settings from the given screen, picks a language there and goes back.
	SettingActivity choose(MainActivity from, int languageButton) {
		from.settingClick(null);
		SettingActivity setting = open(SettingActivity.class, shadowOf(from).getNextStartedActivity());
		setting.findViewById(languageButton).performClick();
		// Going back and idling lets the language change reach the screens before the caller reads
		// their labels.
		setting.onBackPressed();
		ShadowLooper.idleMainLooper();
		return setting;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aNewLanguageRelabelsTheOpenScreens() {
		MainActivity main = open(MainActivity.class, null);
		SettingActivity setting = choose(main, R.id.german);
		assertEquals("Sprache", text(setting, R.id.language));
		// The main screen, still open behind the settings, carries the new language too.
		assertEquals("Live-Anzeige", text(main, R.id.liveDisplay));

		// A second choice from the same main screen shows that relabelling also works from a
		// language other than the default.
		setting = choose(main, R.id.dutch);
		assertEquals("Taal", text(setting, R.id.language));
		assertEquals("Live weergave", text(main, R.id.liveDisplay));
	}

	@Test
	public void helpOpensTheChosenLanguagesPdfFromTheStorageFolder() throws Exception {
		MainActivity main = open(MainActivity.class, null);
		SettingActivity setting = choose(main, R.id.dutch);
		setting.findViewById(R.id.helpButton).performClick();

		File copy = new File(app.getStorageDir(), "help_du.pdf");
		InputStream raw = app.getResources().openRawResource(R.raw.help_du);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The raw resource is read byte by byte so that the copy is compared in full.
		for (int b; (b = raw.read()) != -1; )
			expected.write(b);
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(copy.toPath()));

		Intent viewer = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		// The viewer gets the copied file's path, not the raw resource.
		assertEquals(copy.getAbsolutePath(), viewer.getData().getPath());
	}
}
