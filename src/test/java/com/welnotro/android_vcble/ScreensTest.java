package com.welnotro.android_vcble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.android_vcble.VCBLEApplication.Model;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Each screen opens from where the app opens it, and holds the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	VCBLEApplication app;

	@Before
	public void setUp() {
		app = (VCBLEApplication) RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	// A project with three capacity readings (measurement 24, uF), ten seconds apart.
	void project() {
		app.addNewProject("Bench");
		long t = new java.util.GregorianCalendar(2024, 1, 1, 10, 0, 0).getTimeInMillis() / 1000;
		app.writeToFile("Bench.txt", "\n" + t + ",24,4,-1.5,,VC880\n" + (t + 10) + ",24,4,2.25,,VC880\n" + (t + 20) + ",24,4,4.0,,VC880");
	}

	// Activities left alive would go on hearing the next test's broadcasts through the one
	// LocalBroadcastManager, so every test closes what it opened.
	List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void closeAll() {
		for (int i = opened.size() - 1; i >= 0; i--)
			opened.get(i).pause().stop().destroy();
	}

	<T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		ShadowLooper.idleMainLooper();
		return c;
	}

	ActivityController<DataActivity> data() {
		return open(DataActivity.class, null);
	}

	View page(DataActivity a, int i) {
		return a.viewPagerAdapter.getRegisteredFragment(i).getView();
	}

	// Opens the activity the last one started, with the intent it was started with.
	<T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent).get();
	}

	static void has(View root, int... ids) {
		for (int id : ids)
			assertNotNull(root.getResources().getResourceEntryName(id), root.findViewById(id));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void dataActivityShowsLiveGraphAndTablePagesAsFarAsItCan() {
		DataActivity live = data().get();
		assertEquals(1, live.viewPagerAdapter.getCount());
		// an unknown meter falls back to the VC595 page
		has(page(live, 0), R.id.relRangeText, R.id.arrow4, R.id.manualRangeButton);
		has(live.getWindow().getDecorView(), R.id.status, R.id.pager);

		project();
		DataActivity offline = data().get();
		assertEquals(2, offline.viewPagerAdapter.getCount());
		has(page(offline, 0), R.id.bigGraph, R.id.smallGraph, R.id.graphBox, R.id.filterTab, R.id.dots);
		View table = page(offline, 1);
		has(table, R.id.headingBox, R.id.devicesView, R.id.filterTab);
		ListView rows = (ListView) table.findViewById(R.id.devicesView);
		shadowOf(rows).populateItems();
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("Capacity", text(rows.getChildAt(0), R.id.func));

		app.model = Model.VC880;
		DataActivity connected = data().get();
		assertEquals(3, connected.viewPagerAdapter.getCount());
		assertEquals("DMM: VC880", text(page(connected, 0), R.id.dmmModel));
		has(page(connected, 1), R.id.bigGraph);
		((ViewPager) connected.findViewById(R.id.pager)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		has(page(connected, 2), R.id.headingBox);
	}

	@Test
	public void liveBoxesStartHiddenAndTheirButtonsShowAndHideThem() {
		app.model = Model.BB500;
		DataActivity a = data().get();
		View live = page(a, 0);
		int[] boxes = {R.id.extraBox, R.id.modeBox, R.id.rangeBox, R.id.memBox, R.id.hideButton};
		for (int id : boxes)
			assertEquals(View.INVISIBLE, live.findViewById(id).getVisibility());
		live.findViewById(R.id.popButton).performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.extraBox).getVisibility());
		live.findViewById(R.id.hideButton).performClick();
		live.findViewById(R.id.selectButton).performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.modeBox).getVisibility());
		assertEquals(View.INVISIBLE, live.findViewById(R.id.extraBox).getVisibility());
		a.change500Capmode(null);
		for (int id : boxes)
			assertEquals(View.INVISIBLE, live.findViewById(id).getVisibility());

		a.setupClick(null);
		Setting500Activity setting = next(a, Setting500Activity.class);
		has(setting.getWindow().getDecorView(), R.id.date, R.id.time, R.id.poweroff, R.id.setup);
		assertEquals(View.INVISIBLE, setting.findViewById(R.id.apo).getVisibility());
		setting.findViewById(R.id.apoButton).performClick();
		setting.findViewById(R.id.apo30min).performClick();
		assertEquals("30 mins", text(setting.getWindow().getDecorView(), R.id.poweroff));
		assertEquals(View.INVISIBLE, setting.findViewById(R.id.apo).getVisibility());

		a.showMemClick(null);
		Memory500Activity memory = next(a, Memory500Activity.class);
		has(memory.getWindow().getDecorView(), R.id.samplingRate, R.id.count, R.id.fix, R.id.max, R.id.min);
		memory.findViewById(R.id.countButton).performClick();
		assertEquals(View.VISIBLE, memory.findViewById(R.id.countBox).getVisibility());
		memory.findViewById(R.id.count3).performClick();
		assertEquals("15", text(memory.getWindow().getDecorView(), R.id.count));
		for (int id : new int[] {R.id.fixBox, R.id.sampleBox, R.id.countBox, R.id.hideButton})
			assertEquals(View.INVISIBLE, memory.findViewById(id).getVisibility());
	}

	@Test
	public void recordingWithAMeterButNoProjectAsksForOne() {
		project();
		app.clearProject();
		app.model = Model.VC880;
		DataActivity a = data().get();
		page(a, 0).findViewById(R.id.recordButton).performClick();
		ChooseProjectActivity choose = next(a, ChooseProjectActivity.class);
		ListView list = (ListView) choose.findViewById(R.id.projectsView);
		shadowOf(list).populateItems();
		assertEquals("Bench", text(list.getChildAt(0), R.id.name));
		assertEquals("Add New Project", text(list.getChildAt(1), R.id.addNew));
	}

	@Test
	public void theFilterOffersTheProjectsMeasurementPeriods() {
		project();
		DataActivity a = data().get();
		// a swipe down on the graph page's tab
		View tab = page(a, 0).findViewById(R.id.filterTab);
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 60, 0));
		FilterActivity filter = next(a, FilterActivity.class);
		has(filter.getWindow().getDecorView(), R.id.startTime, R.id.endTime, R.id.measurementPeriod, R.id.startButton, R.id.endButton);
		assertEquals("Measurement History", ((TextView) filter.findViewById(R.id.reading)).getText().toString());
		filter.findViewById(R.id.reading).performClick();
		MeasurementPeriodActivity periods = next(filter, MeasurementPeriodActivity.class);
		ListView list = (ListView) periods.findViewById(R.id.measurementView);
		shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Capacity - uF", text(list.getChildAt(0), R.id.value));
	}

	@Test
	public void dataInfoShowsMaxMinAndAverageOfTheReadings() {
		project();
		DataActivity a = data().get();
		page(a, 0).findViewById(R.id.infoButton).performClick();
		InfoActivity info = next(a, InfoActivity.class);
		View v = info.getWindow().getDecorView();
		assertEquals("3", text(v, R.id.numberOfData));
		assertEquals("4.00", text(v, R.id.max));
		assertEquals("-1.50", text(v, R.id.min));
		assertEquals("1.58", text(v, R.id.avg));
		assertEquals("Avg", text(v, R.id.avgLabel));
		has(v, R.id.period, R.id.period2, R.id.testingTime, R.id.testingTime2, R.id.num, R.id.maxLabel, R.id.minLabel);
	}
}
