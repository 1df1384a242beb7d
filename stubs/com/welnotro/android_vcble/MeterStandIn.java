/*
 * Meter stand-in (tests and drivers only, not app code): a Bluetooth LE multimeter played on
 * Robolectric's Bluetooth shadows, because the app has no meter to talk to here. It is a device
 * the app can find and talk to, and no more. It advertises a name, an address and a scan record
 * to the app's LE scan (a BB-500 carries its broadcast value after the header AB CD 0C 05); when
 * the app connects it reports the connection and offers one service holding the app's notify and
 * write characteristics; it answers an auth frame (0x0A, 0x0B) with the ACK frame (0xFF), a serial
 * request (0x00) with its serial number if it has one, and a live request (0x01) with the raw
 * frame its caller last set; it records every frame the app writes, in order; its caller can push
 * any frame at any time. It builds no reading itself. Names and UUIDs are the ones the app looks
 * for (VCBLEApplication), which stand in for the meter's own values.
 */
package com.welnotro.android_vcble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MeterStandIn {
	public static final String BB500 = "BB-500";
	public static final String VC = "VC-BLE";           // VC880, VC890, VC595
	public static final String VC_SERIAL = "VC-SERIAL"; // VC870, VC850/VC830

	static final String BASE = "-0000-1000-8000-00805f9b34fb";
	static final UUID CCC = UUID.fromString("00002902" + BASE);

	public final BluetoothDevice device;
	/** Every frame the app wrote, in order. */
	public final List<byte[]> writes = Collections.synchronizedList(new ArrayList<byte[]>());
	String serial;
	volatile byte[] reading;
	BluetoothGatt gatt;
	BluetoothGattCharacteristic notify;

	public MeterStandIn(String name, String address, String serial) {
		this.serial = serial;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(g -> connected(g));
	}

	/** The raw frame answered to the app's next live requests. */
	public void setReading(byte[] frame) {
		reading = frame;
	}

	/** Shows the meter to the app's running LE scan; broadcast (10 characters) is for a BB-500. */
	public void advertise(String broadcast) {
		byte[] record = new byte[31];
		record[0] = 30;
		record[1] = (byte) 0xFF;
		if (broadcast != null) {
			byte[] head = {(byte) 0xAB, (byte) 0xCD, 0x0C, 0x05};
			System.arraycopy(head, 0, record, 2, 4);
			System.arraycopy(broadcast.getBytes(), 0, record, 6, broadcast.length());
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, record);
		}
	}

	void connected(BluetoothGatt g) {
		gatt = g;
		boolean bb = BB500.equals(device.getName());
		BluetoothGattService service = new BluetoothGattService(UUID.fromString((bb ? "0000ffe0" : "0000fff0") + BASE),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		notify = new BluetoothGattCharacteristic(UUID.fromString((bb ? "0000ffe1" : "0000fff1") + BASE),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString((bb ? "0000ffe2" : "0000fff2") + BASE),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
			@Override
			public boolean setValue(byte[] value) {
				boolean stored = super.setValue(value);
				heard(value.clone());
				return stored;
			}
		};
		service.addCharacteristic(notify);
		service.addCharacteristic(write);
		shadowOf(g).addDiscoverableService(service);
		shadowOf(g).allowCharacteristicNotification(notify);
		shadowOf(g).getGattCallback().onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
	}

	void heard(byte[] frame) {
		writes.add(frame);
		int command = frame.length > 3 ? frame[3] & 0xFF : -1;
		if (command == 0x0A || command == 0x0B) {
			push(frame(0xFF, 0x00));
		} else if (command == 0x00 && serial != null) {
			push(frame(0x00, serial.getBytes()));
		} else if (command == 0x01 && reading != null) {
			push(reading);
		}
	}

	/** Sends a frame to the app as a notification of the notify characteristic. */
	public void push(byte[] frame) {
		notify.setValue(frame);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
	}

	/** The meter goes away (switched off, out of range). */
	public void disconnect() {
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
	}

	/** AB CD, length, command, data, checksum high and low (sum of the bytes before it). */
	public static byte[] frame(int command, byte... data) {
		byte[] f = new byte[data.length + 6];
		f[0] = (byte) 0xAB;
		f[1] = (byte) 0xCD;
		f[2] = (byte) (data.length + 3);
		f[3] = (byte) command;
		System.arraycopy(data, 0, f, 4, data.length);
		int sum = 0;
		for (int i = 0; i < data.length + 4; i++) sum += f[i] & 0xFF;
		f[data.length + 4] = (byte) (sum >> 8);
		f[data.length + 5] = (byte) sum;
		return f;
	}

	static byte[] frame(int command, int data) {
		return frame(command, new byte[] {(byte) data});
	}
}
