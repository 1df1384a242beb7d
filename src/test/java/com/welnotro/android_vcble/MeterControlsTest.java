/*
 * Checks which command frames each control writes to the meter. This covers the DataActivity live
 * page's range, select, REL and hold buttons on VC880, VC890, VC595 and BB-500, the BB-500's
 * extra, mode and memory buttons, and Setting500Activity's auto power off, date and clock. A
 * LiveDisplayTest instance connects and opens the screen. written() reports only the commands sent
 * since its previous call, so each test calls it once to drop the connection's own writes. command
 * and commands are also used by Memory500Test.
 */
package com.welnotro.android_vcble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

// The live page's controls and the BB-500 setup screen: what each press writes to the meter.
@RunWith(RobolectricTestRunner.class)
public class MeterControlsTest {
	/**
	 * Holds the app, meter, screen and live page that LiveDisplayTest.open fills in.
	 */
	LiveDisplayTest live = new LiveDisplayTest();
	int seen;

	@Before
	public void setUp() {
		live.app = MeterLinkTest.bluetoothOn();
	}

	// Checks a frame's framing (AB CD, length of what follows, checksum of what precedes) and gives its command.
	static int command(byte[] f) {
		assertEquals(0xAB, f[0] & 0xFF);
		assertEquals(0xCD, f[1] & 0xFF);
		// The length byte counts what follows it: the whole frame less the two header bytes and
		// itself.
		assertEquals(f.length - 3, f[2]);
		int sum = 0;
		for (int i = 0; i < f.length - 2; i++) sum += f[i] & 0xFF;
		// A big-endian sum of every byte before the last two: AB CD 03 0B adds to 0x0186 and so
		// ends 01 86.
		assertEquals(sum, (f[f.length - 2] & 0xFF) * 256 + (f[f.length - 1] & 0xFF));
		return f[3] & 0xFF;
	}

	// The commands written since the last call, live requests left out.
	static List<Integer> commands(MeterStandIn meter, int from) {
		List<Integer> list = new ArrayList<Integer>();
		for (byte[] f : meter.writes.subList(from, meter.writes.size())) {
			// Every frame's framing is asserted, but frames with command 0x01 are not listed.
			if (command(f) != 0x01) list.add(command(f));
		}
		return list;
	}

	List<Integer> written() {
		List<Integer> list = commands(live.meter, seen);
		seen = live.meter.writes.size();
		return list;
	}

	// Presses range, select, REL and hold as the live page's buttons do.
	void pressAll() {
		DataActivity d = live.data;
		d.manualRangeClick(null);
		d.autoRangeClick(null);
		d.selectClick(null);
		d.relClick(live.page.findViewById(R.id.relText)); // the VC595 REL button sits by its label
		d.holdClick(null);
	}

	@Test
	public void vc880Controls() throws Exception {
		// The VC880 is identified from this live frame, with no serial.
		live.open("VC-BLE", null, LiveDisplayTest.live(0, 0x31, " 12.345  0.000          ", 0, 0, 0, 0, 0, 0, 0));
		// Drops the writes made while connecting.
		written();
		pressAll();
		// Five presses give five commands, in press order.
		assertEquals(Arrays.asList(0x20, 0x21, 0x22, 0x23, 0x27), written());
	}

	@Test
	public void vc890Controls() throws Exception {
		// Serial 0021 with no live frame identifies the VC890.
		live.open("VC-BLE", "0021_00000000000000", null);
		written();
		pressAll();
		assertEquals(Arrays.asList(0x20, 0x21, 0x22, 0x23, 0x27), written());
	}

	@Test
	public void vc595RelAndRelRangeFollowTheirLabels() throws Exception {
		live.open("VC-BLE", "0016_00000000000000", null);
		live.answer(LiveDisplayTest.live(3, 0, " 1.500 0.000 00", 0, 0, 0, 0, 0, 0));
		written();
		pressAll();
		live.data.relRangeClick(live.page.findViewById(R.id.relRangeText));
		// On the VC595 the two range presses write nothing; select, REL and hold write 0x22, 0x23
		// and 0x27, and REL range writes 0x25.
		assertEquals(Arrays.asList(0x22, 0x23, 0x27, 0x25), written());
		live.answer(LiveDisplayTest.live(1, 0, " 0.150 0.000 00", 0, 0, 0, 0, 0, 0)); // DC A: zero controls
		assertEquals("ZERO", live.text(R.id.relText));
		// With the label now ZERO, the same two buttons write 0x24 and 0x26.
		live.data.relClick(live.page.findViewById(R.id.relText));
		live.data.relRangeClick(live.page.findViewById(R.id.relRangeText));
		assertEquals(Arrays.asList(0x24, 0x26), written());
	}

	@Test
	public void bb500ControlsBoxesAndModeButtons() throws Exception {
		live.open("BB-500", "0017_00000000000000", null);
		DataActivity d = live.data;
		View page = live.page;
		written();
		d.popClick(null);
		assertEquals(View.VISIBLE, page.findViewById(R.id.extraBox).getVisibility());
		d.showRangeClick(null);
		assertEquals(View.VISIBLE, page.findViewById(R.id.rangeBox).getVisibility());
		pressAll();
		assertEquals(View.VISIBLE, page.findViewById(R.id.modeBox).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.hideButton).getVisibility());
		// On the BB-500, select writes nothing; it opens the mode box and hide button instead.
		assertEquals(Arrays.asList(0x20, 0x21, 0x23, 0x27), written());
		d.change500DCmVmode(null);
		// Picking a mode closes all three boxes at once.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.modeBox).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.extraBox).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.hideButton).getVisibility());
		// The mode command is sent only after a delay, and three times, so the looper is advanced
		// 400 ms before checking.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList(0x33, 0x33, 0x33), written());
		d.change500ACmode(null);
		d.change500DCmode(null);
		d.change500ACmVmode(null);
		d.change500Frequencymode(null);
		d.change500Resistancemode(null);
		d.change500ShortCircuitmode(null);
		d.change500Diodemode(null);
		d.change500Capmode(null);
		d.change500ACmAmode(null);
		d.change500DCmAmode(null);
		// Each mode button's command, in the order pressed.
		assertEquals(Arrays.asList(0x31, 0x30, 0x32, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3A), written());
	}

	@Test
	public void bb500MoreOffersSaveAndLoadAndCountsTheLoadedRecords() throws Exception {
		live.open("BB-500", "0017_00000000000000", null);
		View page = live.page;
		written();
		// Clicks go through the views, so the layout's click wiring is exercised too.
		page.findViewById(R.id.popButton).performClick();
		assertTrue(page.findViewById(R.id.saveButton).isShown());
		assertTrue(page.findViewById(R.id.loadButton).isShown());
		page.findViewById(R.id.saveButton).performClick();
		page.findViewById(R.id.loadButton).performClick();
		// Save writes 0x40 and load writes 0x02.
		assertEquals(Arrays.asList(0x40, 0x02), written());
		// Used only for record(), aimed at this test's meter.
		Memory500Test memory = new Memory500Test();
		memory.meter = live.meter;
		memory.record(0x02, " 1.234", 0, 0, 1, 2);
		memory.record(0x02, " 1.235", 0, 1, 2, 2);
		// The "Received" message is checked after a live frame follows the two records.
		live.answer(LiveDisplayTest.live(5, 0x31, " 1.234k~ ", 0, 0, 0));
		assertTrue(Memory500Test.message().startsWith("Received 2 data in"));
	}

	@Test
	public void bb500SetupWritesAutoPowerOffAndTheDateAndShowsTheMeterClock() throws Exception {
		live.open("BB-500", "0017_00000000000000", null);
		Setting500Activity setting = Robolectric.buildActivity(Setting500Activity.class).setup().get();
		// Marks the writes made before any setup button is pressed.
		seen = live.meter.writes.size();
		setting.toggleClick(null);
		setting.apo30Click(null);
		assertEquals("30 mins", ConnectTest.text(setting.getWindow().getDecorView(), R.id.poweroff));
		// Picking a power-off time closes the choice box.
		assertEquals(View.INVISIBLE, setting.findViewById(R.id.apo).getVisibility());
		setting.setupClick(null);
		setting.toggleClick(null);
		setting.apoOffClick(null);
		setting.setupClick(null);
		setting.toggleClick(null);
		setting.apo15Click(null);
		setting.setupClick(null);
		// Each setup press writes two 0x54 frames.
		assertEquals(Arrays.asList(0x54, 0x54, 0x54, 0x54, 0x54, 0x54), written());
		// The second frame of each pair carries the choice: 0x31 for 30 mins, 0x32 for off, 0x30
		// for 15 mins.
		assertEquals(0x31, live.meter.writes.get(seen - 5)[4]);
		assertEquals(0x32, live.meter.writes.get(seen - 3)[4]);
		assertEquals(0x30, live.meter.writes.get(seen - 1)[4]);

		setting.dateClick(null);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming the date dialog writes 0x62 twice.
		assertEquals(Arrays.asList(0x62, 0x62), written());
		GregorianCalendar now = new GregorianCalendar();
		now.setTimeInMillis(setting.time * 1000);
		byte[] f = live.meter.writes.get(seen - 1);
		// The last frame holds the screen's time: the year split over bytes 4 and 5, the minute at
		// byte 9.
		assertEquals(now.get(GregorianCalendar.YEAR), f[4] * 100 + f[5]);
		assertEquals(now.get(GregorianCalendar.MINUTE), f[9]);

		// The meter's clock answer is shown on the screen, bytes 4-6 giving "10:05:09".
		live.push(MeterStandIn.frame(0x06, new byte[] {20, 24, 2, 1, 10, 5, 9, 0, 0, 0, 0}));
		assertEquals("01-02-2024", ConnectTest.text(setting.getWindow().getDecorView(), R.id.date));
		assertEquals("10:05:09", ConnectTest.text(setting.getWindow().getDecorView(), R.id.time));
	}
}
