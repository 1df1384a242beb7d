/*
 * Checks MainActivity's project list, whose rows are built from the project files in the app's
 * storage directory. It covers adding, opening, swiping a row open to its delete button, deleting,
 * the Bluetooth enable prompt and a storage folder that cannot be listed. setUp writes a
 * three-record Bench.txt and reloads the app's file list before any screen exists. Each test
 * builds the screen with open, and tearDown destroys it.
 */
package com.welnotro.android_vcble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	VCBLEApplication app;
	/**
	 * Set only by open; tearDown skips it while it is still null.
	 */
	ActivityController<MainActivity> screen;

	@Before
	public void setUp() {
		app = (VCBLEApplication) RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// 01-02-2024 10:00:00 to 10:00:20 local time, three records
		long t = new java.util.GregorianCalendar(2024, 1, 1, 10, 0, 0).getTimeInMillis() / 1000;
		// The leading newline is followed by rows of time in seconds, measurement 5, range 4,
		// display1, empty display2 and model. Times t, t+10 and t+20 give the 10:00:00 to 10:00:20
		// period and the 3 points.
		app.writeToFile("Bench.txt", "\n" + t + ",5,4,1.234,,VC880\n" + (t + 10) + ",5,4,1.235,,VC880\n" + (t + 20) + ",5,4,1.236,,VC880");
		// Reloaded so the app's file list holds Bench before the list adapter is built.
		app.reloadFiles();
	}

	// LocalBroadcastManager outlives a test: the screen unregisters its receiver on destroy.
	@After
	public void tearDown() {
		if (screen != null) screen.pause().stop().destroy();
	}

	MainActivity open() {
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		return screen.get();
	}

	ListView list(MainActivity activity) {
		ListView lv = (ListView) activity.findViewById(R.id.projectsView);
		// Lays out the rows so getChildAt returns real row views.
		shadowOf(lv).populateItems();
		return lv;
	}

	@Test
	public void listShowsProjectPeriodAndPointsThenAddProject() {
		MainActivity activity = open();
		ListView lv = list(activity);
		// One project row plus the trailing Add New Project row.
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getChildAt(0);
		assertEquals("Bench", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// Both ends are written day-month-two-digit-year and hour:minute:second, from the first
		// and last record times.
		assertEquals("01-02-24 10:00:00 - 01-02-24 10:00:20", ((TextView) row.findViewById(R.id.period)).getText().toString());
		assertEquals("No. of data: 3 points", ((TextView) row.findViewById(R.id.dataPoints)).getText().toString());
		assertEquals("Add New Project", ((TextView) lv.getChildAt(1).findViewById(R.id.addNew)).getText().toString());
	}

	@Test
	public void addingAProjectCreatesItsFileAndOpensIt() {
		MainActivity activity = open();
		// Position 1 is Add New Project; with Bench present the new project is named "Project 2".
		shadowOf(list(activity)).performItemClick(1);
		assertTrue(new File(app.getStorageDir(), "Project 2.txt").exists());
		assertEquals("Project 2", app.currentProjectName);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SelectModeActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void pickingAProjectOpensIt() {
		MainActivity activity = open();
		shadowOf(list(activity)).performItemClick(0);
		assertEquals("Bench", app.currentProjectName);
		assertEquals(SelectModeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingAProjectAfterAnotherRowWasSwipedOpenOpensIt() {
		app.addNewProject("Lab");
		MainActivity activity = open();
		ListView lv = list(activity);
		View swiped = lv.getChildAt(0), tapped = lv.getChildAt(1);
		// A drag on row 0 from 200 to 100 uncovers its delete button.
		GraphTouchTest.touch(swiped, MotionEvent.ACTION_DOWN, 200);
		GraphTouchTest.touch(swiped, MotionEvent.ACTION_MOVE, 100);
		GraphTouchTest.touch(swiped, MotionEvent.ACTION_UP, 100);
		assertEquals(View.VISIBLE, swiped.findViewById(R.id.delete).getVisibility());
		// A down and up at the same place on the other row, with no move, counts as a tap.
		GraphTouchTest.touch(tapped, MotionEvent.ACTION_DOWN, 100);
		GraphTouchTest.touch(tapped, MotionEvent.ACTION_UP, 100);
		// The row order of Bench and Lab is not fixed here, so the expected name is read from the
		// tapped row.
		assertEquals(((TextView) tapped.findViewById(R.id.name)).getText().toString(), app.currentProjectName);
		assertEquals(SelectModeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Scrolled away, the open row's view is reused for another project: it shows closed.
		View reused = lv.getAdapter().getView(1, swiped, lv);
		// Zero left padding means the row is back in its closed position.
		assertEquals(0, reused.findViewById(R.id.row).getPaddingLeft());
		assertEquals(View.INVISIBLE, reused.findViewById(R.id.delete).getVisibility());
	}

	@Test
	public void decliningToTurnBluetoothOnIsNotAskedAgainOnReturn() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity activity = open();
		// With the adapter off, opening the screen asks for it to be enabled through a
		// started-for-result intent.
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
		// Pausing and resuming runs onResume again; after a refusal it must not ask a second time.
		screen.pause().resume();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void storageThatCannotBeListedGivesAnEmptyProjectList() throws Exception {
		File dir = app.getStorageDir();
		// The folder is emptied first because File.delete fails on a non-empty directory.
		for (File f : dir.listFiles()) assertTrue(f.delete());
		assertTrue(dir.delete() && dir.createNewFile()); // a file where the folder should be
		app.reloadFiles();
		assertEquals(1, list(open()).getAdapter().getCount()); // Add New Project
	}

	@Test
	public void deleteRemovesTheProjectFiles() throws Exception {
		// A .jpg with the project's name must go when the project is deleted.
		File photo = new File(app.getStorageDir(), "Bench.jpg");
		assertTrue(photo.createNewFile());
		MainActivity activity = open();
		View delete = list(activity).getChildAt(0).findViewById(R.id.delete);
		// deleteClick gets row 0's delete button, the view a click on it would pass.
		activity.deleteClick(delete);
		assertFalse(new File(app.getStorageDir(), "Bench.txt").exists());
		assertFalse(photo.exists());
		// The app's in-memory project list drops the name too, not just the files.
		assertFalse(app.files.contains("Bench"));
	}
}
