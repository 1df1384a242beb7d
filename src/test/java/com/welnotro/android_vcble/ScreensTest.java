/*
 * Robolectric tests open the app's screens as the app itself starts them and check what each one
 * fills in. The shared application object holds the project, meter model and files that decide
 * what DataActivity builds. open() starts an activity, keeps its controller and drains the main
 * looper; next() opens the activity the previous screen started, with that intent; closeAll()
 * destroys what open() kept.
 */
package com.welnotro.android_vcble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.view.ViewPager;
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

/** Each screen opens from where the app opens it and shows what its code fills in. */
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
		// Seconds since the epoch in the local time zone; GregorianCalendar months start at zero,
		// so 1 is February.
		long t = new java.util.GregorianCalendar(2024, 1, 1, 10, 0, 0).getTimeInMillis() / 1000;
		// The text opens with a newline, so its first line is empty; the readings -1.5, 2.25 and
		// 4.0 are what the info test averages.
		app.writeToFile("Bench.txt", "\n" + t + ",24,4,-1.5,,VC880\n" + (t + 10) + ",24,4,2.25,,VC880\n" + (t + 20) + ",24,4,4.0,,VC880");
	}

	// Activities left alive would go on hearing the next test's broadcasts through the one
	// LocalBroadcastManager, so every test closes what it opened.
	List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void closeAll() {
		// Destroyed newest first, so a screen closes before the one that started it.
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
		// The page's fragment must already exist in the adapter, so a page away from the current
		// one is reached by moving the pager first.
		return a.viewPagerAdapter.getRegisteredFragment(i).getView();
	}

	// Opens the activity the last one started, with the intent it was started with.
	<T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent).get();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void dataActivityShowsLiveGraphAndTablePagesAsFarAsItCan() {
		DataActivity live = data().get();
		assertEquals(1, live.viewPagerAdapter.getCount());

		project();
		DataActivity offline = data().get();
		assertEquals(2, offline.viewPagerAdapter.getCount());
		View table = page(offline, 1);
		ListView rows = (ListView) table.findViewById(R.id.devicesView);
		shadowOf(rows).populateItems();
		// One row per reading; the empty first line of the file gives none.
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("Capacity", text(rows.getChildAt(0), R.id.func));

		// With a meter model set, the screen gets a third page, and page 0 shows the model name.
		app.model = Model.VC880;
		DataActivity connected = data().get();
		assertEquals(3, connected.viewPagerAdapter.getCount());
		assertEquals("DMM: VC880", text(page(connected, 0), R.id.dmmModel));
		((ViewPager) connected.findViewById(R.id.pager)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		assertEquals("DMM: VC880", text(page(connected, 2), R.id.dmmModel));
	}

	@Test
	public void recordingWithAMeterButNoProjectAsksForOneAndRecordsIntoIt() {
		app = MeterLinkTest.bluetoothOn();
		app.addNewProject("Bench");
		// Bench is added and then cleared as the current project, so recording has no project to
		// write into yet.
		app.clearProject();
		MeterStandIn meter = MeterLinkTest.connect(app, MeterStandIn.VC, null);
		meter.push(MeterLinkTest.vc880(" 12.345"));
		ShadowLooper.idleMainLooper();
		DataActivity a = data().get();
		page(a, 0).findViewById(R.id.recordButton).performClick();
		// With no project, the record click starts the chooser for a result; this intent is kept
		// to hand the result back, while next() reads the same start to open the chooser.
		Intent toChoose = shadowOf(a).getNextStartedActivityForResult().intent;
		ChooseProjectActivity choose = next(a, ChooseProjectActivity.class);
		ListView list = (ListView) choose.findViewById(R.id.projectsView);
		shadowOf(list).populateItems();
		// Child 1 is the add-new row, so child 0, clicked next, is the Bench project.
		assertEquals("Add New Project", text(list.getChildAt(1), R.id.addNew));
		shadowOf(list).performItemClick(0);
		Intent toMode = shadowOf(choose).getNextStartedActivityForResult().intent;
		SelectModeActivity mode = next(choose, SelectModeActivity.class);
		mode.findViewById(R.id.connectButton).performClick();
		// Results are passed back by hand through each caller's shadow: the mode screen's code
		// goes to the chooser, which finishes, then the chooser's code goes to DataActivity.
		shadowOf(choose).receiveResult(toMode, shadowOf(mode).getResultCode(), null);
		assertTrue(choose.isFinishing());
		shadowOf(a).receiveResult(toChoose, shadowOf(choose).getResultCode(), null);
		ShadowLooper.idleMainLooper();

		assertEquals(3, a.viewPagerAdapter.getCount());
		page(a, 0).findViewById(R.id.recordButton).performClick();
		meter.push(MeterLinkTest.vc880(" 12.346"));
		ShadowLooper.idleMainLooper();
		String[] rows = app.readFromFile("Bench.txt").split("\n");
		// The file's first line plus one recorded reading; only the row's end is compared, leaving
		// out its varying start.
		assertEquals(2, rows.length);
		assertTrue(rows[1], rows[1].endsWith(",5,40, 12.346,  0.000,VC880"));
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
		// (-1.5 + 2.25 + 4.0) / 3 = 4.75 / 3 = 1.583..., shown with two decimals as 1.58, the same
		// format as max and min.
		assertEquals("1.58", text(v, R.id.avg));
		assertEquals("Avg", text(v, R.id.avgLabel));
	}
}
