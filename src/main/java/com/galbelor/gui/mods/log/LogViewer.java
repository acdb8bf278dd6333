package com.galbelor.gui.mods.log;

import com.galbelor.engine.utils.Log;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.core.MainToolbar;
import com.galbelor.gui.utils.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a text file (a log) in the log font of the log settings, in its own frame or as a panel
 * that a window embeds.
 */
public class LogViewer {

	private File logFile;
	private final JTextArea text = new JTextArea();
	private final JPanel panel = new JPanel(new BorderLayout());
	private final boolean scrollToEnd;

	/**
	 * @param logFile the file shown (may be null until setLogFile)
	 * @param title the frame's title
	 * @param refreshButton show a Refresh button
	 * @param closeButton show a Close button (own frame only)
	 * @param lineWrap wrap long lines
	 * @param scrollToEnd show the end of the file after each load
	 * @param panelOnly true: no frame, the caller embeds getLogViewerPanel()
	 */
	public LogViewer(File logFile, String title, boolean refreshButton, boolean closeButton, boolean lineWrap,
			boolean scrollToEnd, boolean panelOnly) {
		this.logFile = logFile;
		this.scrollToEnd = scrollToEnd;
		text.setEditable(false);
		text.setLineWrap(lineWrap);
		text.setFont(new Font(fontName(Log.getFontType()), Font.PLAIN, Log.getFontSize()));
		panel.add(new JScrollPane(text), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		if (refreshButton) {
			JButton refresh = new JButton(MessagesGui.getString("LogViewer.refresh"));
			refresh.addActionListener(e -> refresh());
			buttons.add(refresh);
		}
		final JFrame frame = panelOnly ? null : new JFrame(title == null ? "" : title);
		if (closeButton && frame != null) {
			JButton close = new JButton(MessagesGui.getString("All.close"));
			close.addActionListener(e -> frame.dispose());
			buttons.add(close);
		}
		if (buttons.getComponentCount() > 0)
			panel.add(buttons, BorderLayout.NORTH);
		refresh();
		if (frame != null) {
			frame.getContentPane().add(panel);
			frame.setIconImage(MainToolbar.getApplicationImage());
			frame.setBounds(new Rectangle(0, 0, 700, 500));
			GuiUtils.centerMe(frame);
			GuiUtils.addEscapeListener(frame);
			frame.setVisible(true);
		}
	}

	public Component getLogViewerPanel() {
		return panel;
	}

	public void setLogFile(File logFile) {
		this.logFile = logFile;
	}

	/**
	 * Reads the file again.
	 */
	public void refresh() {
		try {
			if (logFile == null || !logFile.isFile()) {
				text.setText("");
				return;
			}
			text.setText(new String(Files.readAllBytes(logFile.toPath()), Charset.defaultCharset()));
			text.setCaretPosition(scrollToEnd ? text.getDocument().getLength() : 0);
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/** The font names of the log settings ("Times Roman", "Courier", "Arial") as Java fonts. */
	private static String fontName(String fontType) {
		if (fontType == null)
			return Font.MONOSPACED;
		String f = fontType.toLowerCase();
		if (f.startsWith("times"))
			return Font.SERIF;
		if (f.startsWith("arial"))
			return Font.SANS_SERIF;
		return Font.MONOSPACED;
	}
}
