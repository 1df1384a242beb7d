/*
 * Checks how readings from a simulated VC880 or BB-500 meter reach the DataActivity pages and the
 * project file. Each test connects through MeterLinkTest.connect and pushes frames through
 * MeterStandIn. It then idles the main looper so the reading reaches the screen before the views
 * are read. setUp gives every test a "Bench" project with Bluetooth LE on, and tearDown destroys
 * whatever screen the test built.
 */
package com.welnotro.android_vcble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

// Jobs the mended literals serve, driven through the meter stand-in.
@RunWith(RobolectricTestRunner.class)
public class LiveLiteralsTest {
	VCBLEApplication app;
	MeterStandIn meter;
	/**
	 * Set only by open; tearDown skips it while it is still null.
	 */
	ActivityController<?> screen;

	@Before
	public void setUp() {
		app = (VCBLEApplication) RuntimeEnvironment.getApplication();
		// The LE feature flag and an enabled default adapter are set on the Robolectric shadows
		// before any test connects.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The overload test reads this project's Bench.txt to see what recording wrote.
		app.addNewProject("Bench");
	}

	// LocalBroadcastManager outlives a test: the screens unregister their receivers on destroy.
	@After
	public void tearDown() {
		if (screen != null) screen.pause().stop().destroy();
	}

	DataActivity open() {
		screen = Robolectric.buildActivity(DataActivity.class).setup();
		return (DataActivity) screen.get();
	}

	void push(byte[] frame) {
		meter.push(frame);
		// Idling runs the work the notification posted, so the caller's assertions see the new
		// reading.
		ShadowLooper.idleMainLooper();
	}

	// A VC880 live frame: mode, range, four displays, seven status bytes.
	static byte[] vc880(int mode, int range, String display1, int... status) {
		// 33 bytes: mode at 0, range at 1, 24 display characters at 2-25 and seven status bytes at
		// 26-32.
		byte[] data = new byte[33];
		data[0] = (byte) mode;
		data[1] = (byte) range;
		// Exactly 24 bytes are copied, so display1 must be 7 characters: 7 + 7 + 7 + 3 = 24. A
		// shorter display1 makes arraycopy throw.
		System.arraycopy((display1 + "  0.000" + "       " + "   ").getBytes(), 0, data, 2, 24);
		// An eighth status byte would index past the 33-byte array.
		for (int i = 0; i < status.length; i++) data[26 + i] = (byte) status[i];
		return MeterStandIn.frame(0x01, data);
	}

	// A BB-500 reading (live 0x01, memory 0x02): mode, range, six-character value, unit, status.
	static byte[] bb500(int command, int mode, int range, String value, int status0) {
		byte[] data = new byte[14];
		data[0] = (byte) mode;
		data[1] = (byte) range;
		// A six-character value plus "V  " fills the nine bytes 2-10 exactly.
		System.arraycopy((value + "V  ").getBytes(), 0, data, 2, 9);
		// Bytes 12 and 13 stay zero.
		data[11] = (byte) status0;
		return MeterStandIn.frame(command, data);
	}

	DataActivity vc880Live() {
		// With no serial, the model is taken from the first live frame, VC880 here.
		meter = MeterLinkTest.connect(app, MeterStandIn.VC, null);
		push(vc880(0, 0x31, " 12.345"));
		return open();
	}

	View page(DataActivity data, int i) {
		// Root view of the adapter's fragment at position i; valid only after the screen is set
		// up.
		return data.viewPagerAdapter.getRegisteredFragment(i).getView();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void theMetersModeReachesEveryPage() {
		DataActivity data = vc880Live();
		// Recording is switched on and the looper idled, so the next frame both updates the pages
		// and is logged in the table.
		data.toggleRecord(null);
		ShadowLooper.idleMainLooper();
		push(vc880(6, 0x31, " 1.2345"));  // VC880 mode 6 range 1: kilo-ohms

		assertEquals("k\u03a9", text(page(data, 0), R.id.unit));
		assertEquals("1.2345 k\u03a9", text(page(data, 1), R.id.dmmValue));
		ListView table = (ListView) page(data, 2).findViewById(R.id.devicesView);
		// Row 0 is built straight from the adapter with no convertView, so the check does not
		// depend on list layout.
		View row = table.getAdapter().getView(0, null, table);
		assertEquals("Impedance", text(row, R.id.func));
		assertEquals("k\u03a9", text(row, R.id.unit));
	}

	@Test
	public void aWholeReadingShowsNoDecimalMarkWhereTheLocaleWritesACommaForIt() {
		Locale before = Locale.getDefault();
		// Germany writes a comma for the decimal mark; " 12.000" must still come out as "12 V"
		// with no mark at all.
		Locale.setDefault(Locale.GERMANY);
		try {
			DataActivity data = vc880Live();
			push(vc880(0, 0x31, " 12.000"));
			assertEquals("12 V", text(page(data, 1), R.id.dmmValue));
		} finally {
			// Restored in finally so that later tests run in the default locale.
			Locale.setDefault(before);
		}
	}

	@Test
	public void anOverloadIsRecordedAsOLWithTheModelsName() {
		DataActivity data = vc880Live();
		data.toggleRecord(null);
		ShadowLooper.idleMainLooper();
		// The 4 goes in the third status byte; the recorded row carries mode 0 as measurement 5
		// and range 0x31 as 40.
		push(vc880(0, 0x31, "  0.L  ", 0, 0, 4));
		// The whole file is the failure message, so a mismatch prints every row.
		assertTrue(app.readFromFile("Bench.txt"), app.readFromFile("Bench.txt").endsWith(",5,40,OL,  0.000,VC880"));
	}

	@Test
	public void bb500LiveValueKeepsTheDecimalsOfItsRange() throws Exception {
		meter = MeterLinkTest.connect(app, MeterStandIn.BB500, "0017_00000000000000");
		// The BB-500 model comes from the serial answer, which awaitModel polls for in real time.
		MeterLinkTest.awaitModel(app);
		View live = page(open(), 0);

		push(bb500(0x01, 1, 0x32, "1234  ", 0));  // AC V, 400 V range: 123.4
		// The same six characters "1234  " give " 123.4" on range 0x32 and " 12.34" on 0x31; only
		// the range moves the decimal point.
		assertEquals(" 123.4", text(live, R.id.display1));
		push(bb500(0x01, 1, 0x31, "1234  ", 0));  // AC V, 40 V range: 12.34
		assertEquals(" 12.34", text(live, R.id.display1));
	}
}
