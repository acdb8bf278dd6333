package com.galbelor.gui.mods.log;

import com.galbelor.engine.utils.Log;
import org.junit.jupiter.api.Test;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The log settings window shows the stored settings, a log file's own size limit when the file is
 * picked, and saves what it shows (needs a display: Xvfb).
 */
class LogfileDialogTest {

	@Test
	void showsAndSavesTheLogSettings() throws Exception {
		Log.setFontSize(11);
		Log.setMaxLogFileSize(400000, Log.out.getName());
		try {
			SwingUtilities.invokeAndWait(() -> {
				LogfileDialog d = new LogfileDialog();
				assertEquals("11", d.fontSize.getSelectedItem());
				d.logFilesCombo.setSelectedItem(Log.out.getName());
				assertEquals("400000", d.maxSize.getSelectedItem());
				d.fontSize.setSelectedItem("14");
				d.maxSize.setSelectedItem("600000");
				d.schedDebugCheck.setSelected(true);
				d.save();
			});
			assertEquals(14, Log.getFontSize());
			assertEquals(600000, Log.getStoredMaxLogSize());
			assertTrue(Log.isSchedDebug());
		} finally {
			Log.setSchedDebug(false);
		}
	}
}
