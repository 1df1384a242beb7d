/*
 * Robolectric tests of SelectModeActivity check what its remarks field and number dialogs store,
 * which input they refuse, and what its connect, offline and photo buttons return or start. setUp
 * adds a project named Bench, and the stored keys and photo file are named after it. open() builds
 * the screen to resumed and keeps its controller for tearDown; enter() fills the newest dialog and
 * confirms it.
 */
package com.welnotro.android_vcble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SelectModeActivityTest {
	VCBLEApplication app;
	SharedPreferences settings;
	ActivityController<SelectModeActivity> screen;

	@Before
	public void setUp() {
		app = (VCBLEApplication) RuntimeEnvironment.getApplication();
		app.addNewProject("Bench");
		// The preferences the screen's settings are checked in.
		settings = PreferenceManager.getDefaultSharedPreferences(app);
	}

	// LocalBroadcastManager outlives a test: the screen unregisters its receiver on destroy.
	@After
	public void tearDown() {
		if (screen != null) screen.pause().stop().destroy();
	}

	SelectModeActivity open() {
		return open(new Intent(app, SelectModeActivity.class));
	}

	SelectModeActivity open(Intent intent) {
		screen = Robolectric.buildActivity(SelectModeActivity.class, intent).setup();
		return screen.get();
	}

	// Types text into the number dialog the last click opened and presses OK.
	void enter(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.number)).setText(text);
		// Confirming and then idling lets the dialog's handler and anything it posts finish before
		// the caller checks.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void remarksRateAndPeriodAreKeptWhereTheReadersLook() {
		SelectModeActivity activity = open();
		((EditText) activity.findViewById(R.id.remarks)).setText("bench supply");
		// Saved as it is typed, with no button press, under the project name plus _remarks.
		assertEquals("bench supply", settings.getString("Bench_remarks", ""));

		activity.samplingRateClick(null);
		enter("3");
		activity.recordingPeriodClick(null);
		enter("60");
		// Each value lands in the preferences, in the application's fields and, for the rate, on
		// the screen.
		assertEquals(3, settings.getInt("rate", 0));
		assertEquals(60, settings.getInt("period", 0));
		assertEquals(3, app.samplingRate);
		assertEquals(60, app.recordingPeriod);
		assertEquals("3", ((TextView) activity.findViewById(R.id.samplingRate)).getText().toString());
	}

	@Test
	public void aRateOfZeroOrTextIsRefused() {
		SelectModeActivity activity = open();
		for (String bad : new String[] {"0", "fast"}) {
			activity.samplingRateClick(null);
			enter(bad);
			// After a refusal the newest dialog is the error message, not the number dialog.
			AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("You must enter a whole number above 0", shadowOf(error).getMessage().toString());
		}
		// Neither bad value replaced the rate: it stays at 1 in the application, and the
		// preferences hold either no rate or 1.
		assertEquals(1, app.samplingRate);
		assertEquals(1, settings.getInt("rate", 1));
	}

	@Test
	public void connectFromAConnectedMeterReturnsOk() {
		// With isConnected set, Connect ends the screen with RESULT_OK for its caller.
		Intent intent = new Intent(app, SelectModeActivity.class).putExtra("isConnected", true);
		SelectModeActivity activity = open(intent);
		activity.findViewById(R.id.connectButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineOpensDataActivity() {
		SelectModeActivity activity = open();
		activity.findViewById(R.id.offlineButton).performClick();
		assertEquals(DataActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePhotoIsTakenIntoTheProjectsJpg() {
		SelectModeActivity activity = open();
		activity.findViewById(R.id.imageButton).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told to write straight to Bench.jpg in the app's storage folder, named
		// after the current project.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(new File(app.getStorageDir(), "Bench.jpg").getAbsolutePath(), out.getPath());
	}
}
