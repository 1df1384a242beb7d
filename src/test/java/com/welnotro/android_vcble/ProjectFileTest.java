/*
 * Checks how the data, filter and history screens read back a project's rows: the graph and table
 * pages, the period list, start and end times chosen in dialogs, and CSV export by mail. Tests run
 * in UTC so displayed times are fixed. open writes the rows and builds DataActivity, and filter
 * swipes the graph tab and builds FilterActivity from the intent the data screen started. Results
 * go back between screens by hand through receiveResult. tearDown restores the time zone and
 * destroys both screens.
 */
package com.welnotro.android_vcble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

// A project's recorded rows as the screens read them back: history, periods, CSV export.
@RunWith(RobolectricTestRunner.class)
public class ProjectFileTest {
	VCBLEApplication app;
	/**
	 * The zone in force before the test, put back in tearDown.
	 */
	TimeZone zone = TimeZone.getDefault();
	ActivityController<DataActivity> screen;
	ActivityController<FilterActivity> filterScreen;
	Intent toFilter;

	@Before
	public void setUp() {
		// In UTC, time 1700000000 shows as 22:13:20.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		app = (VCBLEApplication) RuntimeEnvironment.getApplication();
		app.addNewProject("Bench");
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		if (filterScreen != null) filterScreen.pause().stop().destroy();
		// Every test calls open, so screen is always set here.
		screen.pause().stop().destroy();
	}

	// Rows as DataActivity records them: time, measurement, range, display1, display2, model.
	DataActivity open(String... rows) {
		// With no rows the file holds only the leading newline.
		app.writeToFile("Bench.txt", "\n" + String.join("\n", rows));
		screen = Robolectric.buildActivity(DataActivity.class).setup();
		return screen.get();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static View page(DataActivity data, int i) {
		return data.viewPagerAdapter.getRegisteredFragment(i).getView();
	}

	// A swipe down on the graph page's tab opens the filter.
	FilterActivity filter(DataActivity data) {
		View tab = page(data, 0).findViewById(R.id.filterTab);
		// Down at y 0 and up at y 60: a 60-pixel downward drag on the tab.
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 60, 0));
		toFilter = shadowOf(data).getNextStartedActivityForResult().intent;
		// Taking this plain start as well leaves attachments() to find the mail chooser first.
		shadowOf(data).getNextStartedActivity();
		filterScreen = Robolectric.buildActivity(FilterActivity.class, toFilter).setup();
		return filterScreen.get();
	}

	// Picks the history's first measurement period in the filter.
	static void pickFirstPeriod(FilterActivity filter) {
		filter.history(null);
		Intent toHistory = shadowOf(filter).getNextStartedActivityForResult().intent;
		MeasurementPeriodActivity history = Robolectric.buildActivity(MeasurementPeriodActivity.class, toHistory).setup().get();
		shadowOf((ListView) history.findViewById(R.id.measurementView)).performItemClick(0);
		// The picked row's result is handed to the filter as an OK result.
		shadowOf(filter).receiveResult(toHistory, Activity.RESULT_OK, shadowOf(history).getResultIntent());
	}

	// Export All writes the CSV on a background task (real time) and mails it from the main looper.
	static Dialog exportAll(FilterActivity filter) throws InterruptedException {
		filter.findViewById(R.id.export).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Waits at most 250 × 20 ms, about 5 s of real time, while the progress dialog shows.
		for (int i = 0; i < 250 && progress.isShowing(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		return progress;
	}

	// The attachments of the mail the chooser offers.
	static ArrayList<Uri> attachments(Activity from) {
		// The chooser wraps the SEND_MULTIPLE mail in EXTRA_INTENT.
		Intent mail = shadowOf(from).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		return mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	}

	@Test
	public void exportWritesDateFunctionValueAndUnitRows() {
		// Measurement 34 becomes "Impedance" in kOhm; " 1.2340" is written as "1.234", and the OL
		// row stays OL.
		DataActivity data = open("1700000000.0,34,4, 1.2340,  0.000,VC880", "1700000001.0,34,4,OL,  0.000,VC880");
		data.export(null);
		String csv = app.readFromFile("Bench_data.csv");
		assertTrue(csv, csv.contains("Period of measurement:,14-11-2023 22:13:20 14-11-2023 22:13:21\n"));
		assertTrue(csv, csv.endsWith("\n\"14-11-2023 22:13:20\",\"Impedance\",\"1.234\",\"kOhm\",\"4\",\"0\",\"VC880\""
				+ "\n\"14-11-2023 22:13:21\",\"Impedance\",\"OL\",\"kOhm\",\"4\",\"0\",\"VC880\""));
		File dir = app.getStorageDir();
		// Export of the shown data attaches the CSV and the graph PNG; Export All attaches only
		// the CSV.
		assertEquals(Arrays.asList(Uri.fromFile(new File(dir, "Bench_data.csv")), Uri.fromFile(new File(dir, "Bench_graph.png"))), attachments(data));
		assertTrue(new File(dir, "Bench_graph.png").length() > 0);
	}

	@Test
	public void exportAllMailsEveryRowOfTheProject() throws Exception {
		// Measurement 3 with range 40 reads as ACV in V, and 20 with range 400 as DCA in mA, so "
		// 12.340" becomes "12.34".
		DataActivity data = open("1700000000.0,3,40, 1.2340,  0.000,VC880", "1700000100.0,20,400, 12.340,  0.000,VC880");
		FilterActivity filter = filter(data);
		assertFalse(exportAll(filter).isShowing());
		String csv = app.readFromFile("Bench_data.csv");
		// Export All counts every row of the project.
		assertTrue(csv, csv.contains("\nNo. of points measured :,2\n"));
		assertTrue(csv, csv.endsWith("\n\"14-11-2023 22:13:20\",\"ACV\",\"1.234\",\"V\",\"40\",\"0\",\"VC880\"\n"
				+ "\"14-11-2023 22:15:00\",\"DCA\",\"12.34\",\"mA\",\"400\",\"0\",\"VC880\""));
		assertEquals(Arrays.asList(Uri.fromFile(new File(app.getStorageDir(), "Bench_data.csv"))), attachments(filter));
	}

	@Test
	public void exportAllOfAnEmptyProjectClosesItsProgressAndMailsNothing() throws Exception {
		// A project with no rows at all.
		FilterActivity filter = filter(open());
		assertFalse(exportAll(filter).isShowing());
		assertNull(shadowOf(filter).getNextStartedActivity());
	}

	@Test
	public void startAndEndChosenInTheTimeDialogNarrowTheGraphAndTable() {
		// Four rows 60 seconds apart, from 22:13:20 to 22:16:20.
		DataActivity data = open("1700000000.0,3,40,1.0,,VC880", "1700000060.0,3,40,2.0,,VC880",
				"1700000120.0,3,40,3.0,,VC880", "1700000180.0,3,40,4.0,,VC880");
		FilterActivity filter = filter(data);
		pickFirstPeriod(filter);
		filter.findViewById(R.id.startButton).performClick();
		((TimePicker) ShadowDialog.getLatestDialog().findViewById(R.id.timePicker)).setCurrentMinute(14);
		filter.findViewById(R.id.endButton).performClick();
		((TimePicker) ShadowDialog.getLatestDialog().findViewById(R.id.timePicker)).setCurrentMinute(15);
		assertEquals("14-11-2023 22:14:20", text(filter.getWindow().getDecorView(), R.id.startTime));
		assertEquals("14-11-2023 22:15:20", text(filter.getWindow().getDecorView(), R.id.endTime));

		filter.findViewById(R.id.setFilter).performClick();
		shadowOf(data).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals("22:14:20", text(page(data, 0), R.id.startTime));
		assertEquals("22:15:20", text(page(data, 0), R.id.endTime));
		ListView table = (ListView) page(data, 1).findViewById(R.id.devicesView);
		// The rows at 22:14:20 and 22:15:20 both count, so both ends are inclusive and 2 of the 4
		// rows remain.
		assertEquals(2, table.getAdapter().getCount());
	}

	@Test
	public void historyListsEachPeriodsFunctionAndUnitAndShowsThePickedOne() {
		DataActivity data = open("1700000000.0,3,40, 1.2340,  0.000,VC880", "1700000100.0,20,400, 12.340,  0.000,VC880");
		FilterActivity filter = filter(data);
		filter.history(null);
		Intent toHistory = shadowOf(filter).getNextStartedActivityForResult().intent;
		MeasurementPeriodActivity history = Robolectric.buildActivity(MeasurementPeriodActivity.class, toHistory).setup().get();

		ListView list = (ListView) history.findViewById(R.id.measurementView);
		// Each period is listed as function, a dash, then unit.
		assertEquals("ACV - V", text(list.getAdapter().getView(0, null, list), R.id.value));
		assertEquals("DCA - mA", text(list.getAdapter().getView(1, null, list), R.id.value));
		shadowOf(list).performItemClick(0);
		shadowOf(filter).receiveResult(toHistory, Activity.RESULT_OK, shadowOf(history).getResultIntent());
		assertEquals("ACV - V", text(filter.getWindow().getDecorView(), R.id.measurementPeriod));

		filter.set(null);
		shadowOf(data).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		ShadowLooper.idleMainLooper();
		View graph = page(data, 0);
		assertEquals("22:13:20", text(graph, R.id.startTime));
		// The ACV period holds one row, so its start and end are the same time.
		assertTrue(text(graph, R.id.period), text(graph, R.id.period).startsWith(" 14-11-2023 22:13:20 - 14-11-2023 22:13:20 "));
		data.showInfo(null);
		// The info screen gets the period's start through the "startTime" extra.
		assertEquals("14-11-2023 22:13:20", shadowOf(data).getNextStartedActivity().getStringExtra("startTime"));
	}
}
