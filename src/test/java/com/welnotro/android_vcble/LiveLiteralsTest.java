package com.welnotro.android_vcble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

// Jobs the mended literals serve, driven through the meter stand-in.
@RunWith(RobolectricTestRunner.class)
public class LiveLiteralsTest {
	VCBLEApplication app;
	MeterStandIn meter;
	ActivityController<?> screen;

	@Before
	public void setUp() {
		app = (VCBLEApplication) RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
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

	Memory500Activity bb500Memory() throws InterruptedException {
		meter = MeterLinkTest.connect(app, MeterStandIn.BB500, "0017_00000000000000");
		MeterLinkTest.awaitModel(app);
		screen = Robolectric.buildActivity(Memory500Activity.class).setup();
		return (Memory500Activity) screen.get();
	}

	// Types text into the number dialog the last click opened and presses its OK.
	static void enter(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.number)).setText(text);
		pressOK();
	}

	static void pressOK() {
		Button ok = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, ok.getVisibility());
		assertEquals("OK", ok.getText().toString());
		ok.performClick();
		ShadowLooper.idleMainLooper();
	}

	void push(byte[] frame) {
		meter.push(frame);
		ShadowLooper.idleMainLooper();
	}

	// A VC880 live frame: mode, range, four displays, seven status bytes.
	static byte[] vc880(int mode, int range, String display1, int... status) {
		byte[] data = new byte[33];
		data[0] = (byte) mode;
		data[1] = (byte) range;
		System.arraycopy((display1 + "  0.000" + "       " + "   ").getBytes(), 0, data, 2, 24);
		for (int i = 0; i < status.length; i++) data[26 + i] = (byte) status[i];
		return MeterStandIn.frame(0x01, data);
	}

	// A BB-500 reading (live 0x01, memory 0x02): mode, range, six-character value, unit, status.
	static byte[] bb500(int command, int mode, int range, String value, int status0) {
		byte[] data = new byte[14];
		data[0] = (byte) mode;
		data[1] = (byte) range;
		System.arraycopy((value + "V  ").getBytes(), 0, data, 2, 9);
		data[11] = (byte) status0;
		return MeterStandIn.frame(command, data);
	}

	DataActivity vc880Live() {
		meter = MeterLinkTest.connect(app, MeterStandIn.VC, null);
		push(vc880(0, 0x31, " 12.345"));
		return open();
	}

	View page(DataActivity data, int i) {
		return data.viewPagerAdapter.getRegisteredFragment(i).getView();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void theMetersModeReachesEveryPageAndTheRecording() {
		DataActivity data = vc880Live();
		data.toggleRecord(null);
		ShadowLooper.idleMainLooper();
		push(vc880(6, 0x31, " 1.2345"));  // VC880 mode 6 range 1: kilo-ohms

		assertEquals("k\u03a9", text(page(data, 0), R.id.unit));
		assertEquals("1.2345 k\u03a9", text(page(data, 1), R.id.dmmValue));
		ListView table = (ListView) page(data, 2).findViewById(R.id.devicesView);
		View row = table.getAdapter().getView(0, null, table);
		assertEquals("Impedance", text(row, R.id.func));
		assertEquals("k\u03a9", text(row, R.id.unit));
		assertTrue(app.readFromFile("Bench.txt"), app.readFromFile("Bench.txt").endsWith(",34,4, 1.2345,  0.000,VC880"));
	}

	@Test
	public void anOverloadIsRecordedAndExportedAsOLWithTheModelsName() {
		DataActivity data = vc880Live();
		data.toggleRecord(null);
		ShadowLooper.idleMainLooper();
		push(vc880(0, 0x31, "  0.L  ", 0, 0, 4));
		assertTrue(app.readFromFile("Bench.txt"), app.readFromFile("Bench.txt").endsWith(",5,40,OL,  0.000,VC880"));
		data.export(null);
		String csv = app.readFromFile("Bench_data.csv");
		assertTrue(csv, csv.endsWith("\"DCV\",\"OL\",\"V\",\"40\",\"0\",\"VC880\""));
	}

	@Test
	public void vc595RelButtonSendsRelOrZeroAsItsLabelSays() throws Exception {
		meter = MeterLinkTest.connect(app, MeterStandIn.VC, "0016_00000000000000");
		MeterLinkTest.awaitModel(app);
		View live = page(open(), 0);
		for (int mode : new int[] {3, 1}) {  // DC V shows REL, DC A shows ZERO
			byte[] reading = new byte[22];
			reading[0] = (byte) mode;
			System.arraycopy(" 1.234 0.000".getBytes(), 0, reading, 2, 12);
			push(MeterStandIn.frame(0x01, reading));
			meter.writes.clear();
			live.findViewById(R.id.relButton).performClick();
			assertEquals(mode == 3 ? "REL" : "ZERO", text(live, R.id.relText));
			assertEquals(mode == 3 ? 0x23 : 0x24, meter.writes.get(0)[3]);
		}
	}

	@Test
	public void bb500LiveValueKeepsTheDecimalsOfItsRangeAndShowsTheClock() throws Exception {
		meter = MeterLinkTest.connect(app, MeterStandIn.BB500, "0017_00000000000000");
		MeterLinkTest.awaitModel(app);
		View live = page(open(), 0);

		push(bb500(0x01, 1, 0x32, "1234  ", 0));  // AC V, 400 V range: 123.4
		assertEquals(" 123.4", text(live, R.id.display1));
		push(bb500(0x01, 1, 0x31, "1234  ", 0));  // AC V, 40 V range: 12.34
		assertEquals(" 12.34", text(live, R.id.display1));

		push(MeterStandIn.frame(0x07, new byte[] {20, 24, 5, 7, 9, 8, 3}));
		assertEquals("09:08:03", text(live, R.id.subunit));
		assertEquals("07-05-2024", text(live, R.id.time));
	}

	@Test
	public void memoryRecordsKeepTheirModeAndOverload() throws Exception {
		Memory500Activity memory = bb500Memory();
		memory.loadClick(null);
		push(bb500(0x02, 1, 0x32, "123.4 ", 0));  // AC V
		push(MeterStandIn.frame(0x06, new byte[] {20, 24, 5, 7, 9, 8, 3, 0, 1, 0, 2}));
		push(bb500(0x02, 1, 0x32, "  0.L ", 4));  // overloaded
		push(MeterStandIn.frame(0x06, new byte[] {20, 24, 5, 7, 9, 8, 4, 0, 2, 0, 2}));
		push(MeterStandIn.frame(0xFF, 0x00));
		pressOK();
		String[] rows = app.readFromFile("Bench.txt").split("\n");
		assertTrue(rows[1], rows[1].endsWith(",3,400,123.4 ,,BB500"));
		assertTrue(rows[2], rows[2].endsWith(",3,400,OL,,BB500"));
	}

	@Test
	public void getValueGivesTheSixCharactersSaveAnormalClickCopies() {
		Memory500Activity memory = Robolectric.buildActivity(Memory500Activity.class).get();
		for (double v : new double[] {1234.5, 123.45, 12.345, 1.2345, 0.5, -0.5, -12.34, -123.4, -1234})
			assertEquals(String.valueOf(v), 6, memory.getValue(v).length());
	}

	@Test
	public void smartLoggingSaveSendsAWellFormedConfigFrame() throws Exception {
		Memory500Activity memory = bb500Memory();
		memory.maxClick(null);
		enter("12.5");
		assertEquals("12.500", text(memory.getWindow().getDecorView(), R.id.max));
		memory.minClick(null);
		enter("-3.25");
		memory.count3Click(null);  // 15 samples
		memory.sam3Click(null);
		assertEquals("3", text(memory.getWindow().getDecorView(), R.id.samplingRate));
		meter.writes.clear();
		memory.saveAnormalClick(null);

		byte[] config = null;
		for (byte[] w : meter.writes)
			if (w.length > 3 && w[3] == 0x46) config = w;
		assertEquals(19, config.length);
		assertEquals("\u00ab\u00cd\u0010F12.500-3.2502", new String(config, 0, 17, java.nio.charset.StandardCharsets.ISO_8859_1));
		int sum = 0;
		for (int i = 0; i < 17; i++) sum += config[i] & 0xFF;
		assertEquals(sum, (config[17] & 0xFF) << 8 | config[18] & 0xFF);
		pressOK();
	}
}
