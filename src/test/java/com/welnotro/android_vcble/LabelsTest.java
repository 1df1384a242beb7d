/*
 * Checks two things about VCBLEApplication under Robolectric. The first is that every measurement
 * id which getMeasurementType can return for any model has a display-unit label of exactly four
 * semicolon-separated fields. The second is that a phone set to German with no saved language ends
 * up with language 1 in preferences.
 */
package com.welnotro.android_vcble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.welnotro.android_vcble.VCBLEApplication.Model;

@RunWith(RobolectricTestRunner.class)
public class LabelsTest {
	// The modes checkStreamResults gives a VC850/VC830, whose measurement is the mode itself.
	static final int[] MODES_850 = {0x03, 0x05, 0x07, 0x09, 0x0A, 0x0B, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14,
			0x18, 0x19, 0x1A, 0x1E, 0x1F, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25};

	static void assertFourFields(VCBLEApplication app, int measurement) {
		String label = app.getDisplayUnit(measurement);
		assertNotNull("measurement " + measurement, label);
		// The limit -1 keeps trailing empty fields, so "a;b;;" counts as four fields instead of
		// two.
		assertEquals("measurement " + measurement + ": " + label, 4, label.split(";", -1).length);
	}

	@Test
	public void everyMeasurementAMeterCanReportHasAFourFieldLabel() {
		VCBLEApplication app = (VCBLEApplication) RuntimeEnvironment.getApplication();
		// Tries every mode from -128 to 255 and every range from -128 to 127 for each model; a
		// result of 0 is skipped.
		for (Model model : new Model[] {Model.VC880, Model.VC890, Model.VC595, Model.VC870, Model.BB500})
			for (int mode = -128; mode < 256; mode++)
				for (int range = -128; range < 128; range++) {
					int measurement = app.getMeasurementType(mode, range, model);
					if (measurement != 0)
						assertFourFields(app, measurement);
				}
		// For these models only the listed modes are tried, with the range fixed at 0x3C.
		for (Model model : new Model[] {Model.VC850, Model.VC830, Model.VC850or830})
			for (int mode : MODES_850)
				assertFourFields(app, app.getMeasurementType(mode, 0x3C, model));
	}

	@Test
	@Config(qualifiers = "de")
	public void aGermanPhoneWithNoSavedLanguageStartsInGerman() {
		VCBLEApplication app = (VCBLEApplication) RuntimeEnvironment.getApplication();
		// The default of -1 makes a missing key fail, so the value must already be saved once the
		// application exists.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("language", -1));
	}
}
