/*
 * Tests ScannerParams' JSON text form, its file round trip, its range checks, and its handling of
 * plain text. toString writes a fixed key order and adds PixelTypeStr, so the expected text can be
 * compared literally.
 */
package ru.gardetra.webscan.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScannerParamsTest {

	@Test
	void keepsItsSettingsAsJsonTextAndFile(@TempDir File dir) {
		ScannerParams params = new ScannerParams();
		// AutoFeed is applied before AutoFeedSize, whatever the order of the keys
		params.fromString("{\"AutoFeedSize\":5, \"AutoFeed\":true, \"Resolution\":\"300\", \"ShowUserInterface\":false,"
				+ " \"Duplex\":true, \"PixelType\":2, \"LastUsedDevice\":\"HP\"}");
		// The string "300" comes back as the number 300.0, and PixelType 2 yields PixelTypeStr
		// RGB.
		String text = "{ \"Resolution\":300.0, \"ShowUserInterface\":false, \"AutoFeed\":true, \"AutoFeedSize\":5,"
				+ " \"Duplex\":true, \"PixelType\":2, \"LastUsedDevice\":\"HP\", \"PixelTypeStr\":\"RGB\"}";
		assertEquals(text, params.toString());

		String file = new File(dir, "selectedDevice").getPath();
		// Writing to a file and reading it into fresh params must reproduce the same text.
		params.toFile(file);
		ScannerParams read = new ScannerParams();
		read.fromFile(file);
		assertEquals(text, read.toString());

		// a missing file leaves the settings as they are
		read.fromFile(new File(dir, "missing").getPath());
		assertEquals(text, read.toString());
	}

	@Test
	void keepsValuesOutOfRangeOut() {
		ScannerParams params = new ScannerParams();
		params.fromString("{\"Resolution\":1300, \"PixelType\":9}");
		// Neither pair is taken, so after both calls the values are still 100.0 and 1.
		params.fromString("{\"Resolution\":50, \"PixelType\":-1}");
		assertEquals(100.0, params.getResolution());
		assertEquals(1, params.getPixelType());

		// the flag alone resets the size
		params.fromString("{\"AutoFeed\":true, \"AutoFeedSize\":3}");
		// AutoFeed false on its own sets AutoFeedSize to -1.
		params.fromString("{\"AutoFeed\":false}");
		assertEquals(-1, params.getAutoFeedSize());
	}

	@Test
	void takesTextThatIsNotJsonAsTheDeviceName() {
		ScannerParams params = new ScannerParams();
		// The defaults carry an empty LastUsedDevice, which plain text replaces while leaving
		// every other key as it is.
		String defaults = params.toString();
		params.fromString("Canon LiDE");
		assertEquals(defaults.replace("\"LastUsedDevice\":\"\"", "\"LastUsedDevice\":\"Canon LiDE\""), params.toString());
	}
}
