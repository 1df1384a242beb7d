package com.welnotro.android_vcble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

// A project's recorded rows as the screens read them back: history, periods, CSV export.
@RunWith(RobolectricTestRunner.class)
public class ProjectFileTest {
	VCBLEApplication app;
	TimeZone zone = TimeZone.getDefault();
	ActivityController<DataActivity> screen;

	@Before
	public void setUp() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		app = (VCBLEApplication) RuntimeEnvironment.getApplication();
		app.addNewProject("Bench");
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		screen.pause().stop().destroy();
	}

	// Rows as DataActivity records them: time, measurement, range, display1, display2, model.
	DataActivity open(String... rows) {
		app.writeToFile("Bench.txt", "\n" + String.join("\n", rows));
		screen = Robolectric.buildActivity(DataActivity.class).setup();
		return screen.get();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void exportWritesDateFunctionValueAndUnitRows() {
		DataActivity data = open("1700000000.0,34,4, 1.2340,  0.000,VC880", "1700000001.0,34,4,OL,  0.000,VC880");
		data.export(null);
		String csv = app.readFromFile("Bench_data.csv");
		assertTrue(csv, csv.contains("Period of measurement:,14-11-2023 22:13:20 14-11-2023 22:13:21\n"));
		assertTrue(csv, csv.endsWith("\n\"14-11-2023 22:13:20\",\"Impedance\",\"1.234\",\"kOhm\",\"4\",\"0\",\"VC880\""
				+ "\n\"14-11-2023 22:13:21\",\"Impedance\",\"OL\",\"kOhm\",\"4\",\"0\",\"VC880\""));
	}

	@Test
	public void historyListsEachPeriodsFunctionAndUnitAndShowsThePickedOne() {
		DataActivity data = open("1700000000.0,3,40, 1.2340,  0.000,VC880", "1700000100.0,20,400, 12.340,  0.000,VC880");
		data.goFilter();
		Intent toFilter = shadowOf(data).getNextStartedActivityForResult().intent;
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, toFilter).setup().get();
		filter.history(null);
		Intent toHistory = shadowOf(filter).getNextStartedActivityForResult().intent;
		MeasurementPeriodActivity history = Robolectric.buildActivity(MeasurementPeriodActivity.class, toHistory).setup().get();

		ListView list = (ListView) history.findViewById(R.id.measurementView);
		assertEquals("ACV - V", text(list.getAdapter().getView(0, null, list), R.id.value));
		assertEquals("DCA - mA", text(list.getAdapter().getView(1, null, list), R.id.value));
		shadowOf(list).performItemClick(0);
		shadowOf(filter).receiveResult(toHistory, Activity.RESULT_OK, shadowOf(history).getResultIntent());
		assertEquals("ACV - V", text(filter.getWindow().getDecorView(), R.id.measurementPeriod));

		filter.set(null);
		shadowOf(data).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		ShadowLooper.idleMainLooper();
		View graph = data.viewPagerAdapter.getRegisteredFragment(0).getView();
		assertEquals("22:13:20", text(graph, R.id.startTime));
		assertTrue(text(graph, R.id.period), text(graph, R.id.period).startsWith(" 14-11-2023 22:13:20 - 14-11-2023 22:13:20 "));
		data.showInfo(null);
		assertEquals("14-11-2023 22:13:20", shadowOf(data).getNextStartedActivity().getStringExtra("startTime"));
	}
}
