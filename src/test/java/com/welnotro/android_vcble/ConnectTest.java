package com.welnotro.android_vcble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

// Live Display: discovery in ConnectActivity, pairing and model detection in ConfirmConnectionActivity.
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	/**
	 * The two addresses differ only in their last byte, so a test can mark one as known and leave
	 * the other new.
	 */
	static final String A = "00:11:22:33:44:55", B = "00:11:22:33:44:66";
	VCBLEApplication app;

	@Before
	public void setUp() {
		// Every test gets a fresh application with Bluetooth reported as on.
		app = MeterLinkTest.bluetoothOn();
	}

	void known(String address) {
		// Replaces the whole set with this single address, so only one meter is known at a time.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("connectedDevices", Collections.singleton(address)).commit();
	}

	// MainActivity's Live Display opens ConnectActivity and starts the scan.
	ConnectActivity scan(MeterStandIn... meters) {
		// setup takes MainActivity through create, start and resume before liveClick is called.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.liveClick(null);
		// ConnectActivity is built from the intent that MainActivity started, so it sees the same
		// extras a real launch would.
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The first idle lets the scan start before any meter advertises; the second delivers the
		// advertisements to the list.
		ShadowLooper.idleMainLooper();
		// Only a meter named BB-500 advertises a value; every other meter advertises null.
		for (MeterStandIn meter : meters) meter.advertise(meter.device.getName().equals("BB-500") ? "  12.34 mV" : null);
		ShadowLooper.idleMainLooper();
		return connect;
	}

	View row(ConnectActivity connect, int position) {
		ListView list = (ListView) connect.findViewById(R.id.devicesView);
		// populateItems lays out the adapter's rows so that getChildAt returns real views;
		// position 0 is the first meter passed to scan.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static int image(View parent, int id) {
		// Returns the resource id the drawable was created from, so tests can compare icons with
		// R.drawable constants.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	// Taps a known meter's row: ConnectActivity opens the detecting screen at once.
	ConfirmConnectionActivity tapFirstRow(ConnectActivity connect) {
		ListView list = (ListView) connect.findViewById(R.id.devicesView);
		shadowOf(list).performItemClick(0);
		ShadowLooper.idleMainLooper();
		// The activity that ConnectActivity started for the tap is built from its own intent,
		// which keeps its extras.
		Intent next = shadowOf(connect).getNextStartedActivity();
		return Robolectric.buildActivity(ConfirmConnectionActivity.class, next).setup().get();
	}

	@Test
	public void metersAreListedWithNewOrPairedIconAndTheBroadcastValue() {
		// B is known and A is new, so the BB-500 row shows the new icon and its broadcast value,
		// and the VC-BLE row shows the paired icon; rows keep the order given to scan.
		known(B);
		ConnectActivity connect = scan(new MeterStandIn("BB-500", A, null), new MeterStandIn("VC-BLE", B, null));
		assertEquals("BB-500", text(row(connect, 0), R.id.name));
		assertEquals("  12.34 mV", text(row(connect, 0), R.id.value));
		assertEquals(R.drawable.ico_new, image(row(connect, 0), R.id.new_icon));
		assertEquals("VC-BLE", text(row(connect, 1), R.id.name));
		assertEquals(R.drawable.ico_paired, image(row(connect, 1), R.id.new_icon));
	}

	@Test
	public void renamingAMeterShowsTheNewName() {
		ConnectActivity connect = scan(new MeterStandIn("VC-BLE", A, null));
		// infoClick is given the name view of the first row, the row of the only meter scanned.
		connect.infoClick(row(connect, 0).findViewById(R.id.name));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("UUID is: " + A, shadowOf(dialog).getMessage().toString());
		((EditText) shadowOf(dialog).getView()).setText("Bench DMM");
		// The positive button saves the name; the idle lets the list refresh before the row is
		// read again.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Bench DMM", text(row(connect, 0), R.id.name));
	}

	@Test
	public void aNewMeterIsPairedDetectedAndGoOpensTheLivePage() throws Exception {
		// The meter is not preset as known, so tapping it must go through the pairing prompt
		// first.
		MeterStandIn meter = new MeterStandIn("VC-BLE", A, "0021_00000000000000");
		ConnectActivity connect = scan(meter);
		shadowOf((ListView) connect.findViewById(R.id.devicesView)).performItemClick(0);
		ShadowLooper.idleMainLooper();
		// Tapping a new meter starts no activity; only the pairing dialog appears.
		assertNull(shadowOf(connect).getNextStartedActivity());
		AlertDialog pairing = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Please hold the Pairing Button of the device for 3 sec", shadowOf(pairing).getMessage().toString());
		// ConnectActivity starts the detecting screen only after this button is pressed.
		pairing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ActivityController<ConfirmConnectionActivity> screen = Robolectric.buildActivity(ConfirmConnectionActivity.class, shadowOf(connect).getNextStartedActivity()).setup();
		ConfirmConnectionActivity confirm = screen.get();
		View go = confirm.findViewById(R.id.button1);
		// Go stays disabled until awaitModel lets the model be found.
		assertFalse(go.isEnabled());
		MeterLinkTest.awaitModel(app);
		assertEquals("VC890", text(confirm.getWindow().getDecorView(), R.id.textView1));
		assertTrue(go.isEnabled());
		go.performClick();
		assertEquals(DataActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
		// Pausing and resuming, as on the way back from DataActivity, must leave Go enabled.
		screen.pause().resume(); // back from the live page
		assertTrue(go.isEnabled());
		// A completed connection adds the address to connectedDevices, so the meter counts as
		// known next time.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getStringSet("connectedDevices", null).contains(A));
	}

	@Test
	public void aKnownMeterGoesStraightToTheDetectingScreen() {
		known(A);
		MeterStandIn meter = new MeterStandIn("VC-BLE", A, null);
		ConfirmConnectionActivity confirm = tapFirstRow(scan(meter));
		// A known meter skips the pairing dialog entirely.
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertTrue(text(confirm.getWindow().getDecorView(), R.id.textView1).startsWith("Detecting device model"));
	}

	@Test
	public void aVc850or830AsksWhichOfTheTwo() {
		known(A);
		MeterStandIn meter = new MeterStandIn("VC-SERIAL", A, null);
		ConfirmConnectionActivity confirm = tapFirstRow(scan(meter));
		// The frame pushed here leaves the model undecided, so Go is hidden and both model buttons
		// are offered.
		meter.push(MeterLinkTest.join(MeterLinkTest.CRLF, MeterLinkTest.vc850("+1234", 0x08, 0, 0, 0x80, 0x1E)));
		ShadowLooper.idleMainLooper();
		assertEquals("Please select model", text(confirm.getWindow().getDecorView(), R.id.textView1));
		assertEquals(View.INVISIBLE, confirm.findViewById(R.id.button1).getVisibility());
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.go830button).getVisibility());
		confirm.findViewById(R.id.go850button).performClick();
		// Choosing 850 sets app.model before DataActivity is started.
		assertEquals(VCBLEApplication.Model.VC850, app.model);
		assertEquals(DataActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMeterThatNeverAnswersLeavesGoDisabledAndWarnsAfter30Seconds() {
		known(A);
		ConfirmConnectionActivity confirm = tapFirstRow(scan(new MeterStandIn("VC-BLE", A, null)));
		// Thirty seconds bring no warning yet and one more second does, so the warning fires after
		// more than 30 and at most 31 seconds.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertNull(ShadowAlertDialog.getLatestDialog());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Connection incomplete. Please try again", shadowOf(warning).getMessage().toString());
		assertFalse(confirm.findViewById(R.id.button1).isEnabled());
	}

	@Test
	public void leavingTheDetectingScreenEndsItsTicksAndItsWarning() {
		// Built with no intent and torn down at once; if its timers outlived destroy, the
		// 31-second idle below would raise the warning dialog.
		Robolectric.buildActivity(ConfirmConnectionActivity.class).setup().pause().stop().destroy();
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		assertNull(ShadowAlertDialog.getLatestDialog());
	}
}
