package com.welnotro.android_vcble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

// The live page of each model, as LiveFragment shows the frames the meter sends; recording into a project.
@RunWith(RobolectricTestRunner.class)
public class LiveDisplayTest {
	VCBLEApplication app;
	MeterStandIn meter;
	DataActivity data;
	View page;

	@Before
	public void setUp() {
		app = MeterLinkTest.bluetoothOn();
	}

	// A reading's data: mode, range, the display characters, the status bytes.
	static byte[] data(int mode, int range, String text, int... status) {
		// Layout: mode, range, the text's bytes, then the status bytes; for example data(3, 0,
		// "ab", 1) gives the five bytes {3, 0, 'a', 'b', 1}.
		byte[] d = new byte[2 + text.length() + status.length];
		// The casts keep only the low 8 bits, so values up to 0xFF fit in a byte.
		d[0] = (byte) mode;
		d[1] = (byte) range;
		System.arraycopy(text.getBytes(), 0, d, 2, text.length());
		for (int i = 0; i < status.length; i++) d[2 + text.length() + i] = (byte) status[i];
		return d;
	}

	static byte[] live(int mode, int range, String text, int... status) {
		// Wraps the data in a frame of type 0x01; the clock test below builds its frame with type
		// 0x07 instead.
		return MeterStandIn.frame(0x01, data(mode, range, text, status));
	}

	// Connects, lets the app learn the model (from the serial number or the first frame) and opens the live page.
	void open(String name, String serial, byte[] first) throws Exception {
		meter = MeterLinkTest.connect(app, name, serial);
		// Without a first frame the model must come from the serial number, so the test waits for
		// it; with a first frame, pushing it lets the app learn the model.
		if (first == null) {
			MeterLinkTest.awaitModel(app);
		} else {
			push(first);
		}
		// DataActivity is built only after the model is set.
		data = Robolectric.buildActivity(DataActivity.class).setup().get();
		// Page 0 of the pager is the live page that every assertion reads.
		page = data.viewPagerAdapter.getRegisteredFragment(0).getView();
	}

	void push(byte[] frame) {
		meter.push(frame);
		// Idling delivers the frame to the page before the test reads anything.
		ShadowLooper.idleMainLooper();
	}

	// The next live request (every 300 ms) is answered with this reading.
	void answer(byte[] frame) {
		meter.setReading(frame);
		// Advancing 300 ms lets the next request go out and its answer be shown.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
	}

	String text(int id) {
		return ConnectTest.text(page, id);
	}

	double bar() {
		return ((BarView) page.findViewById(R.id.valuebar)).percentage;
	}

	void assertRanges(String... labels) {
		// Range labels start at range2; labels beyond the number given are not checked.
		int[] ids = {R.id.range2, R.id.range3, R.id.range4, R.id.range5, R.id.range6, R.id.range7};
		for (int i = 0; i < labels.length; i++) assertEquals(labels[i], text(ids[i]));
	}

	@Test
	public void vc880() throws Exception {
		// The first frame only identifies the model; the second frame carries the state under
		// test.
		open("VC-BLE", null, live(0, 0x31, " 10.000  0.000          ", 0, 0, 0, 0, 0, 0, 0));
		// MAX; REL; display 2 overloaded, HOLD
		push(live(0, 0x31, " 12.345  1.000          ", 0x01, 0x01, 0x09, 0, 0, 0, 0));
		assertEquals("DMM: VC880", text(R.id.dmmModel));
		assertEquals(" 12.345", text(R.id.display1));
		assertEquals("\u2206OL", text(R.id.display2));
		assertEquals("V", text(R.id.unit));
		assertEquals("H", text(R.id.hold));
		assertEquals("MAX", text(R.id.minmaxavg));
		assertEquals("", text(R.id.subunit));
		// The bar fraction is the main reading over the top range label: 12.345 / 40.
		assertEquals(12.345 / 40, bar(), 1e-9);
		assertRanges("10", "20", "30", "40");
	}

	@Test
	public void vc890() throws Exception {
		open("VC-BLE", "0021_00000000000000", null);
		// MIN and REL; display 5 overloaded, HOLD; battery 3 of 4
		answer(live(0, 0x31, "  5.000" + " 50.00Hz" + "          " + "        " + "  1.000 " + "060" + "    " + "00",
				0, 0x05, 0x09, 0, 0, 0, 0x04));
		assertEquals("  5.000", text(R.id.display1));
		assertEquals("\u2206OL", text(R.id.display5));
		assertEquals(" 50.00Hz", text(R.id.display2));
		assertEquals("060", text(R.id.subunit));
		assertEquals("V", text(R.id.unit));
		assertEquals("H", text(R.id.hold));
		assertEquals("MIN", text(R.id.minmaxavg));
		assertEquals(5.0 / 60, bar(), 1e-9);
		assertRanges("10", "20", "30", "40", "50", "60");
		// Range 0x33 instead of 0x31 changes the range labels, and the sixth label becomes empty.
		answer(live(0, 0x33, "  500.0" + " 50.00Hz" + "          " + "        " + "  1.000 " + "060" + "    " + "00", 0, 0, 0, 0, 0, 0, 0));
		assertRanges("200", "400", "600", "800", "1000", "");
	}

	@Test
	public void vc595() throws Exception {
		open("VC-BLE", "0016_00000000000000", null);
		// minor display overloaded; MIN and HOLD; REL with delta
		answer(live(3, 0, " 1.500" + " 0.000" + "00", 0x01, 0, 0x0A, 0x04, 0, 0x08));
		assertEquals(" 1.500", text(R.id.display1));
		assertEquals("\u2206OL", text(R.id.display2));
		assertEquals("MAXMIN", text(R.id.modeText));
		assertEquals("MIN", text(R.id.minmaxavg));
		assertEquals("H", text(R.id.hold));
		assertEquals("V", text(R.id.unit));
		assertEquals("REL", text(R.id.relText));
		// 0.25 is 1.5 over the top range label, 6.
		assertEquals(0.25, bar(), 1e-9);
		assertRanges("2", "3", "5", "6");
		assertEquals(View.INVISIBLE, page.findViewById(R.id.manualRangeButton).getVisibility());
		answer(live(10, 0, "  ----" + " 0.000" + "00", 0, 0, 0, 0, 0, 0)); // NCV, strongest signal
		assertEquals(R.drawable.ncv_on, ConnectTest.image(page, R.id.arrow4));
	}

	@Test
	public void vc870() throws Exception {
		// mode '0' '1' (AC V), range '0', two displays, 2 spare,
		// status: display 1 negative; MAX, REL; HOLD, minor overloaded; 1 spare, "\r\n"
		byte[] frame = MeterLinkTest.join("0100123400230  ".getBytes(), new byte[] {0x04, 0x09, 0x09, 0, 0, 0}, MeterLinkTest.CRLF);
		// open pushes CRLF followed by the frame; the push below repeats the frame once the page
		// exists.
		open("VC-SERIAL", null, MeterLinkTest.join(MeterLinkTest.CRLF, frame));
		push(frame);
		// The frame's digit text holds neither the minus sign nor the decimal point; the app adds
		// both.
		assertEquals("-01.234", text(R.id.display1));
		assertEquals("\u2206OL", text(R.id.display2));
		assertEquals("H", text(R.id.hold));
		assertEquals("MAX", text(R.id.minmaxavg));
		assertEquals("V", text(R.id.unit));
		assertEquals(1.234 / 4, bar(), 1e-9);
		assertRanges("1.0", "2.0", "3.0", "4");
	}

	@Test
	public void vc850() throws Exception {
		meter = MeterLinkTest.connect(app, "VC-SERIAL", null);
		// DC V, HOLD, AUTO; MAX; bar 30 of 60
		push(MeterLinkTest.join(MeterLinkTest.CRLF, MeterLinkTest.vc850("?0000", 0x2A, 0x20, 0, 0x80, 0x5E)));
		// The frame does not tell a VC850 from a VC830, so go850Click on a detecting screen picks
		// the model before DataActivity opens.
		Robolectric.buildActivity(ConfirmConnectionActivity.class).setup().get().go850Click(null);
		data = Robolectric.buildActivity(DataActivity.class).setup().get();
		page = data.viewPagerAdapter.getRegisteredFragment(0).getView();
		// Pushed again now that the page exists; the first push only served detection.
		push(MeterLinkTest.vc850("?0000", 0x2A, 0x20, 0, 0x80, 0x5E));
		assertEquals("DMM: VC850", text(R.id.dmmModel));
		assertEquals("OL", text(R.id.display1));
		assertEquals("H", text(R.id.hold));
		assertEquals("MAX", text(R.id.minmaxavg));
		assertEquals("Auto", text(R.id.auto));
		assertEquals("V", text(R.id.unit));
		assertEquals(0.5, bar(), 1e-9);
		// All range labels are empty for this model, yet the bar still shows half.
		assertRanges("", "", "", "");
		push(MeterLinkTest.vc850("+1234", 0x2E, 0, 0, 0x80, 0x5E)); // REL
		assertEquals("1.234", text(R.id.display1));
		assertEquals("\u2206", text(R.id.subunit));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.valuebar).getVisibility());
	}

	@Test
	public void bb500() throws Exception {
		open("BB-500", "0017_00000000000000", null);
		// Ohm 4 k range; HOLD and HV; REL and MANUAL
		answer(live(5, 0x31, " 1.234" + "k~ ", 0x03, 0x06, 0));
		assertEquals("DMM: BB-500", text(R.id.dmmModel));
		assertEquals(" 1.234", text(R.id.display1));
		// The '~' in the frame's unit text is shown as the ohm sign.
		assertEquals("k\u03a9 ", text(R.id.unit));
		assertEquals("\u2206", text(R.id.display2));
		assertEquals("H", text(R.id.hold));
		assertEquals(View.VISIBLE, page.findViewById(R.id.hv).getVisibility());
		assertEquals("Manual", text(R.id.auto));
		assertEquals(1.234 / 4, bar(), 1e-9);
		assertRanges("1.0", "2.0", "3.0", "4.0");
		answer(live(5, 0x31, "  0.L " + "k~ ", 0x04, 0, 0)); // overloaded
		assertEquals("OL", text(R.id.display1));
		// An overloaded reading shows OL and fills the bar completely.
		assertEquals(1.0, bar(), 1e-9);
	}

	@Test
	public void bb500BroadcastAndClockShowOnTheLivePage() throws Exception {
		open("BB-500", "0017_00000000000000", null);
		meter.advertise("  12.34 mV");
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, page.findViewById(R.id.dataBar).getVisibility());
		assertEquals("  12.34 mV", text(R.id.dataValue));
		assertEquals("BB-500", text(R.id.dataModel));
		// The assertions show how the seven bytes are read: 20 and 24 make the year, then month 2
		// and day 1, then the time; the date is shown day first.
		push(MeterStandIn.frame(0x07, new byte[] {20, 24, 2, 1, 10, 5, 9}));
		assertEquals("10:05:09", text(R.id.subunit));
		assertEquals("01-02-2024", text(R.id.time));
	}

	@Test
	public void exitAsksAndYesStopsTheMeterAndReturnsToTheProjectList() throws Exception {
		open("VC-BLE", null, live(0, 0x31, " 12.345  0.000          ", 0, 0, 0, 0, 0, 0, 0));
		// The first exit is answered No, so the model stays and no activity is started.
		data.exitClick(null);
		Memory500Test.ok(); // "No"
		assertEquals(VCBLEApplication.Model.VC880, app.model);
		assertNull(shadowOf(data).getNextStartedActivity());
		data.exitClick(null);
		Memory500Test.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Yes"
		ShadowLooper.idleMainLooper();
		// Yes resets the model to Unknown, closes the GATT connection and goes back to
		// MainActivity.
		assertEquals(VCBLEApplication.Model.Unknown, app.model);
		assertTrue(shadowOf(meter.gatt).isClosed());
		Intent next = shadowOf(data).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Only FLAG_ACTIVITY_CLEAR_TOP is set, which removes the activities above MainActivity.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
	}

	@Test
	public void pagesWithoutAViewIgnoreReadingsAndNotifications() throws Exception {
		app.addNewProject("Bench");
		open("VC-BLE", null, MeterLinkTest.vc880(" 12.345"));
		((ViewPager) data.findViewById(R.id.pager)).setCurrentItem(1); // the graph page, with both others beside it
		ShadowLooper.idleMainLooper();
		FragmentManager fragments = data.getSupportFragmentManager();
		// Detaching destroys each fragment's view while the fragment stays registered, so getView
		// returns null.
		for (int i = 0; i < 3; i++) fragments.beginTransaction().detach(data.viewPagerAdapter.getRegisteredFragment(i)).commit();
		fragments.executePendingTransactions();
		// A reading and both notifications then arrive with no page views, and none of them may
		// bring a view back.
		push(MeterLinkTest.vc880(" 12.346"));
		app.sendMessageToActivity("dataProcessorChangedNotification");
		app.sendMessageToActivity("languageChangeNotification");
		ShadowLooper.idleMainLooper();
		assertNull(data.viewPagerAdapter.getRegisteredFragment(0).getView());
	}

	// java.util's clock: the app times samples with GregorianCalendar.
	static void nextSecond() throws InterruptedException {
		// Sleeps until 20 ms past the next whole second of the wall clock; at 12.500 s it sleeps
		// 520 ms and wakes at 13.020 s.
		Thread.sleep(1020 - new java.util.Date().getTime() % 1000);
	}

	@Test
	public void recordingFollowsTheSamplingRateAndStopsAfterThePeriod() throws Exception {
		app.addNewProject("Bench");
		// A one-second sampling rate and a one-second period keep the test short.
		app.samplingRate = 1;
		app.recordingPeriod = 1;
		byte[] reading = live(0, 0x31, " 12.345  0.000          ", 0, 0, 0, 0, 0, 0, 0);
		open("VC-BLE", null, reading);
		// Green means connected but not recording.
		assertEquals(R.drawable.green, ConnectTest.image(data.getWindow().getDecorView(), R.id.status));
		nextSecond();
		// Recording starts just after a second boundary, so each later nextSecond lands in a fresh
		// second.
		data.toggleRecord(null);
		assertEquals(R.drawable.red, ConnectTest.image(data.getWindow().getDecorView(), R.id.status));
		push(reading);
		push(reading); // same second: not sampled
		nextSecond();
		push(reading);
		nextSecond();
		push(reading); // the period is over
		// Once the period is over, recording ends by itself and the status returns to green.
		assertFalse(data.isRecording);
		assertEquals(R.drawable.green, ConnectTest.image(data.getWindow().getDecorView(), R.id.status));
		String[] lines = app.readFromFile("Bench.txt").split("\n");
		// Two sampled lines follow the file's first line, matching the "2 points" label and the
		// table's two rows.
		assertEquals(3, lines.length);
		// Only the part after the first comma is compared, because the leading timestamp depends
		// on the clock.
		assertEquals(",5,40, 12.345,  0.000,VC880", lines[1].substring(lines[1].indexOf(',')));
		assertEquals("2 points", ConnectTest.text(data.viewPagerAdapter.getRegisteredFragment(1).getView(), R.id.points));
		ListView table = (ListView) data.viewPagerAdapter.getRegisteredFragment(2).getView().findViewById(R.id.devicesView);
		assertEquals(2, table.getAdapter().getCount());
		meter.disconnect();
		ShadowLooper.idleMainLooper();
		// After a disconnect the status turns grey.
		assertEquals(R.drawable.grey, ConnectTest.image(data.getWindow().getDecorView(), R.id.status));
	}
}
