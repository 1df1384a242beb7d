package com.welnotro.android_vcble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

// The link frames and receivedData's frame rules, through the app's own Bluetooth code.
@RunWith(RobolectricTestRunner.class)
public class MeterLinkTest {
	VCBLEApplication app;
	MeterStandIn meter;
	List<Bundle> live = new ArrayList<Bundle>();

	@Before
	public void setUp() {
		app = bluetoothOn();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				live.add(intent.getExtras());
			}
		}, new IntentFilter(VCBLEApplication.newLiveDataNotification));
	}

	// Bluetooth LE on. LocalBroadcastManager is a static singleton that would keep the receivers of
	// earlier tests' screens and apps: each test starts with a new one.
	static VCBLEApplication bluetoothOn() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		VCBLEApplication app = (VCBLEApplication) RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return app;
	}

	// Scans, finds the meter and connects to it without the pairing prompt; the stand-in ACKs the auth.
	static MeterStandIn connect(VCBLEApplication app, String name, String serial) {
		MeterStandIn meter = new MeterStandIn(name, "00:11:22:33:44:55", serial);
		app.scanBLEDevices();
		ShadowLooper.idleMainLooper();
		meter.advertise(null);
		ShadowLooper.idleMainLooper();
		app.connectToGattIndex(0, false);
		ShadowLooper.idleMainLooper();
		return meter;
	}

	// The serial request follows the auth ACK after 2 s of real time (a java.util.Timer).
	static void awaitModel(VCBLEApplication app) throws InterruptedException {
		for (int i = 0; i < 200 && app.model == VCBLEApplication.Model.Unknown; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	// A VC880 live frame (DC V, 40 V range): four displays, seven status bytes.
	static byte[] vc880(String display1) {
		return LiveDisplayTest.live(0, 0x31, display1 + "  0.000" + "          ", 0, 0, 0, 0, 0, 0, 0);
	}

	// A VC850/830 stream frame: five characters, spare, decimal locator '1', five status bytes, "\r\n".
	// The meter ends each frame with "\r\n"; the app reads a frame from the "\r\n" before it.
	static byte[] vc850(String value, int... status) {
		byte[] s = new byte[5];
		for (int i = 0; i < 5; i++) s[i] = (byte) status[i];
		return join((value + " 1").getBytes(), s, CRLF);
	}

	static final byte[] CRLF = "\r\n".getBytes();

	static byte[] join(byte[]... parts) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	void push(byte[] bytes) {
		meter.push(bytes);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void knownMeterIsAuthedAskedItsSerialAndPolled() throws Exception {
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putStringSet("connectedDevices", java.util.Collections.singleton("00:11:22:33:44:55")).commit();
		meter = connect(app, MeterStandIn.VC, "0016_00000000000000");
		awaitModel(app);
		assertEquals(VCBLEApplication.Model.VC595, app.model);
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 0x03, 0x0B, 0x01, (byte) 0x86}, meter.writes.get(0));
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 0x03, 0x00, 0x01, 0x7B}, meter.writes.get(1));
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 0x04, (byte) 0xFF, 0x00, 0x02, 0x7B}, meter.writes.get(2));
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 0x04, 0x01, 0x01, 0x01, 0x7E}, meter.writes.get(3));
	}

	@Test
	public void newMeterGetsTheFirstAuthAndOthersTheCommonLiveRequest() throws Exception {
		meter = connect(app, MeterStandIn.BB500, "0017_00000000000000");
		awaitModel(app);
		assertEquals(VCBLEApplication.Model.BB500, app.model);
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 0x03, 0x0A, 0x01, (byte) 0x85}, meter.writes.get(0));
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 0x03, 0x01, 0x01, 0x7C}, meter.writes.get(3));
	}

	@Test
	public void aFrameSplitOverTwoNotificationsIsJoined() {
		meter = connect(app, MeterStandIn.VC, null);
		byte[] f = vc880(" 12.345");
		push(java.util.Arrays.copyOfRange(f, 0, 10));
		assertEquals(0, live.size());
		push(java.util.Arrays.copyOfRange(f, 10, f.length));
		assertEquals(VCBLEApplication.Model.VC880, app.model);
		assertEquals(1, live.size());
		assertEquals(" 12.345", live.get(0).getString("display1"));
	}

	@Test
	public void twoFramesInOneNotificationGiveTwoReadings() {
		meter = connect(app, MeterStandIn.VC, null);
		push(join(vc880(" 12.345"), vc880(" 12.346")));
		assertEquals(2, live.size());
		assertEquals(" 12.346", live.get(1).getString("display1"));
	}

	@Test
	public void garbageBeforeAHeaderAndATooShortFrameAreSkipped() {
		meter = connect(app, MeterStandIn.VC, null);
		push(join(new byte[] {0x13, 0x37, 0x00, 0x7F}, vc880(" 12.345")));
		push(join(new byte[] {(byte) 0xAB, (byte) 0xCD, 0x02, 0x01, 0x01}, vc880(" 12.346")));
		assertEquals(2, live.size());
		assertEquals(" 12.345", live.get(0).getString("display1"));
		assertEquals(" 12.346", live.get(1).getString("display1"));
	}
}
