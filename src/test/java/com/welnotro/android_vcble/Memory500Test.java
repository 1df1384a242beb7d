/*
 * Drives Memory500Activity against a BB-500 from MeterStandIn: saving for normal and smart
 * logging, the smart mode's max and min, loading memory records into Bench.txt, and clearing. open
 * connects, waits for the model, builds the screen and marks how many frames had been written so
 * far. written() then returns only the commands sent after that mark. record pushes a reading
 * frame followed by its 0x06 time frame, and the progress bar and project rows are built from that
 * pair.
 */
package com.welnotro.android_vcble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

// The BB-500 memory screen: saving (logging setup), loading records into the project, clearing.
@RunWith(RobolectricTestRunner.class)
public class Memory500Test {
	VCBLEApplication app;
	MeterStandIn meter;
	Memory500Activity memory;
	/**
	 * Index into meter.writes where the next written() starts; each call moves it to the end.
	 */
	int seen;
	// 01-02-2024 10:00:00 local time, as the records below carry it
	double when = new GregorianCalendar(2024, 1, 1, 10, 0, 0).getTimeInMillis() / 1000;

	@Before
	public void setUp() {
		// Starts from a fresh LocalBroadcastManager so receivers of earlier tests' screens do not
		// get this test's frames.
		app = MeterLinkTest.bluetoothOn();
	}

	void open(boolean project) throws Exception {
		// false lets the no-project test run with an empty project list.
		if (project) app.addNewProject("Bench");
		meter = MeterLinkTest.connect(app, "BB-500", "0017_00000000000000");
		MeterLinkTest.awaitModel(app);
		memory = Robolectric.buildActivity(Memory500Activity.class).setup().get();
		// Marks the connection's own writes (auth, serial request, live requests) so later checks
		// see only the screen's commands.
		seen = meter.writes.size();
	}

	List<Integer> written() {
		List<Integer> list = MeterControlsTest.commands(meter, seen);
		seen = meter.writes.size();
		return list;
	}

	void push(byte[] frame) {
		meter.push(frame);
		ShadowLooper.idleMainLooper();
	}

	// A memory record (0x02 normal, 0x03 smart: 4 kOhm range; status 4: overloaded) and its time frame (0x06) with its index and the total.
	void record(int command, String value, int status0, int second, int index, int total) {
		// In the project rows this reading appears as measurement 34, range 4.
		push(MeterStandIn.frame(command, LiveDisplayTest.data(5, 0x31, value + "k~ ", status0, 0, 0)));
		// Byte 6 takes the second, so records one second apart differ there; index goes at byte 8
		// and total at byte 10, and index 1 of total 2 gives a progress of 50.
		push(MeterStandIn.frame(0x06, new byte[] {20, 24, 2, 1, 10, 0, (byte) second, 0, (byte) index, 0, (byte) total}));
	}

	static AlertDialog dialog() {
		// Latest AlertDialog shown anywhere in the test, not just on this screen.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void ok() {
		// Idling runs whatever the click posted before the caller checks.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void enter(String text) {
		((EditText) dialog().findViewById(R.id.number)).setText(text);
		ok();
	}

	String[] projectLines() {
		return app.readFromFile("Bench.txt").split("\n");
	}

	@Test
	public void normalSaveWritesStorageModeRateAndStartThenReturnsToTheProjectList() throws Exception {
		open(true);
		memory.fixClick(null);
		assertEquals(View.VISIBLE, memory.findViewById(R.id.fixBox).getVisibility());
		// Choosing Overwrite relabels the fix button and closes its box.
		memory.fixOverwriteClick(null);
		assertEquals("Overwrite", ConnectTest.text(memory.getWindow().getDecorView(), R.id.fix));
		assertEquals(View.INVISIBLE, memory.findViewById(R.id.fixBox).getVisibility());
		memory.sampleClick(null);
		memory.sam3Click(null);
		memory.saveClick(null);
		// Each of the three setup commands is written three times, in order.
		assertEquals(Arrays.asList(0x41, 0x41, 0x41, 0x42, 0x42, 0x42, 0x43, 0x43, 0x43), written());
		// Byte 4 is the first byte after the command; seen-9 is the first 0x41 frame.
		assertEquals(1, meter.writes.get(seen - 9)[4]); // overwrite
		// seen-6 is the first 0x42 frame, which carries the 3-second rate.
		assertEquals(3, meter.writes.get(seen - 6)[4]); // 3 s
		assertEquals("BB500 start logging data, now return to main screen", message());
		ok();
		Intent next = shadowOf(memory).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// After returning to the list, the app's model is reset to Unknown.
		assertEquals(VCBLEApplication.Model.Unknown, app.model);
	}

	@Test
	public void smartSaveWritesRateConfigAndStartAndKeepsMaxAndMinForTheProject() throws Exception {
		open(true);
		memory.maxClick(null);
		enter("12.5");
		memory.minClick(null);
		enter("-3");
		memory.countClick(null);
		memory.count3Click(null);
		memory.sam2Click(null);
		memory.saveAnormalClick(null);
		// Smart logging uses 0x45-0x47, again three times each; its first frame carries the
		// 2-second rate.
		assertEquals(Arrays.asList(0x45, 0x45, 0x45, 0x46, 0x46, 0x46, 0x47, 0x47, 0x47), written());
		assertEquals(2, meter.writes.get(seen - 9)[4]); // 2 s
		assertEquals("BB500 start logging data, now return to main screen", message());
		// Max is stored in default preferences under the project name plus "_max".
		assertEquals(12.5f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("Bench_max", 0), 0);
		Memory500Activity again = Robolectric.buildActivity(Memory500Activity.class).setup().get();
		// A fresh screen reads min back, formatted through getValue.
		assertEquals(memory.getValue(-3), ConnectTest.text(again.getWindow().getDecorView(), R.id.min));
	}

	@Test
	public void maxAndMinAreCheckedAgainstEachOther() throws Exception {
		// No meter is connected; only the dialogs' checks on the entered values run.
		app.addNewProject("Bench");
		memory = Robolectric.buildActivity(Memory500Activity.class).setup().get();
		memory.maxClick(null);
		// -5 is below the current min of -1 and is refused.
		enter("-5");
		assertEquals("Minimum value must be smaller than maximum", message());
		memory.minClick(null);
		enter("low");
		assertEquals("You must enter a valid number", message());
		// Both refusals leave the starting values 1.0 and -1.0 unchanged.
		assertEquals(1.0, memory.max, 0);
		assertEquals(-1.0, memory.min, 0);
	}

	@Test
	public void loadingNormalMemoryShowsProgressAndSavesTheRecordsOverloadsAsOLOnTheClosingAck() throws Exception {
		open(true);
		memory.loadClick(null);
		// Loading normal memory writes only 0x02.
		assertEquals(Arrays.asList(0x02), written());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		record(0x02, " 1.234", 0, 0, 1, 2);
		assertEquals(50, progress.getProgress());
		// Status 4 marks the reading overloaded, so its row stores OL in place of the value.
		record(0x02, "  0.L ", 4, 1, 2, 2);
		assertEquals(100, progress.getProgress());
		// A 0xFF frame with 0x00 closes the transfer, and only then are rows saved and the summary
		// shown.
		push(MeterStandIn.frame(0xFF, 0x00));
		assertFalse(progress.isShowing());
		assertTrue(message().startsWith("Received 2 data in"));
		String[] lines = projectLines();
		assertEquals(3, lines.length);
		// The value keeps its leading space, and display2 is empty.
		assertEquals(when + ",34,4, 1.234,,BB500", lines[1]);
		assertEquals((when + 1) + ",34,4,OL,,BB500", lines[2]);
	}

	@Test
	public void smartRecordsAlreadyInTheFileAreSavedOnlyAfterAsking() throws Exception {
		open(true);
		// The file already holds the record that will be loaded.
		app.writeToFile("Bench.txt", "\n" + when + ",34,4, 1.234,,BB500");
		memory.loadAnormalClick(null);
		assertEquals(Arrays.asList(0x03), written());
		record(0x03, " 1.234", 0, 0, 1, 1);
		push(MeterStandIn.frame(0xFF, 0x00));
		// Still two lines: the duplicate waits for the answer to the question.
		assertEquals(2, projectLines().length);
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs(); // then "Received 1 data in ..."
		// Second from last, because the "Received" message is shown after the question.
		AlertDialog ask = (AlertDialog) shown.get(shown.size() - 2);
		assertEquals("Do you want to save the duplicates?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(3, projectLines().length);
	}

	@Test
	public void noDataToLoadShowsItsError() throws Exception {
		open(true);
		memory.loadClick(null);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// 0x02 in the closing frame means the meter has nothing stored.
		push(MeterStandIn.frame(0xFF, 0x02));
		assertFalse(progress.isShowing());
		assertEquals("There is no data to load.", message());
	}

	@Test
	public void loadingWithoutAProjectSaysOneIsNeeded() throws Exception {
		open(false);
		memory.loadClick(null);
		assertEquals("You need to have a project before loading data.", message());
		// Nothing is sent to the meter without a project.
		assertEquals(Arrays.asList(), written());
	}

	@Test
	public void clearingAsksThenWritesItsFrame() throws Exception {
		open(true);
		memory.clearClick(null);
		assertEquals("Are you sure you want to clear the data?", message());
		// Nothing is written until the confirmation is accepted.
		assertEquals(Arrays.asList(), written());
		ok();
		memory.clearAnormalClick(null);
		ok();
		// Normal memory clears with 0x44 and smart memory with 0x48.
		assertEquals(Arrays.asList(0x44, 0x48), written());
	}
}
