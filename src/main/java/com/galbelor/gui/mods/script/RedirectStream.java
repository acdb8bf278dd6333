package com.galbelor.gui.mods.script;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Output stream that appends what is written to it to a text area, e.g. the output pane of the
 * Scripts editor while a script is tested.
 */
public class RedirectStream extends OutputStream {

	private final JTextArea textArea;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public RedirectStream(JTextArea textArea) {
		this.textArea = textArea;
	}

	public synchronized void write(int b) {
		buffer.write(b);
		if (b == '\n') {
			flush();
		}
	}

	public synchronized void write(byte[] b, int off, int len) {
		buffer.write(b, off, len);
		flush();
	}

	/**
	 * Appends the bytes written so far; on the event thread at once, from any other thread
	 * through it.
	 */
	public synchronized void flush() {
		if (buffer.size() == 0) {
			return;
		}
		final String text = buffer.toString();
		buffer.reset();
		if (SwingUtilities.isEventDispatchThread()) {
			textArea.append(text);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					textArea.append(text);
				}
			});
		}
	}
}
