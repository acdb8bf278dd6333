/*
 * Shows a progress dialog for a run of file transfers that may be reported from any thread.
 * started builds or reuses the dialog and resets the bar, progressed moves the bar, and completed
 * writes the file to the panel's output, updates the running totals and restarts a one-second
 * timer that disposes the dialog. A following started stops that timer, so the dialog stays up
 * through a batch and closes once no file has started for a second after the last one ends. All
 * Swing work goes through onEdt.
 */
package com.galbelor.gui.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.utils.GuiUtils;
import com.galbelor.gui.utils.Images;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Progress window of the FTP browser's transfers. FtpUtilities calls started, progressed and
 * completed for each file (from a background thread); the window shows itself on the first file
 * and closes itself shortly after the last one. Its Abort button sets FtpPanel.abortTransfer,
 * which isCancelled reports. Each finished file is reported in the panel's output area.
 */
public class TransferProgress implements ActionListener {

	private final FtpPanel panel;
	private JDialog dialog;
	private JLabel info;
	private JLabel currentFile;
	private JProgressBar currentBar;
	/**
	 * One-shot timer created by the first completed call; it disposes the dialog one second after
	 * the latest completion unless started stops it first.
	 */
	private Timer closer;
	/**
	 * Size of the current file, read directly by progressed on the caller's thread; 0 or less
	 * means unknown.
	 */
	private long fileSize;
	/**
	 * Counts only files completed with ok true, summed over the life of this object; started never
	 * resets it or transferred.
	 */
	private int filesDone;
	private long transferred;

	public TransferProgress(FtpPanel panel) {
		this.panel = panel;
	}

	/**
	 * A file of bytesTotal bytes (0 = unknown) starts.
	 */
	public void started(final long bytesTotal, final String name) {
		// Stored before the hop to the event thread because progressed needs it at once on the
		// calling thread.
		fileSize = bytesTotal;
		onEdt(new Runnable() {
			@Override
			public void run() {
				if (dialog == null) {
					build();
				}
				// Stopping the timer keeps the dialog open when the next file starts within a
				// second of the previous one finishing.
				if (closer != null) {
					closer.stop();
				}
				currentFile.setText(MessagesGui.getString("SFtpPanel.fileMsg") + name
						+ Messages.getString("FtpUtilities.fileSizeMsg") + " = " + bytesTotal);
				// A size of 0 or less gives no percentage, so the bar switches to its animated
				// indeterminate mode.
				currentBar.setIndeterminate(bytesTotal <= 0);
				currentBar.setValue(0);
				// This covers both the first display and showing the dialog again after the timer
				// disposed it.
				if (!dialog.isVisible()) {
					dialog.setVisible(true);
				}
			}
		});
	}

	/**
	 * bytes of the current file are done.
	 */
	public void progressed(final long bytes) {
		// Skipped when the size is unknown, which also avoids dividing by zero.
		if (fileSize > 0) {
			// For example, 512 bytes of a 2048-byte file gives 51200 / 2048 = 25 percent.
			final int percent = (int) (bytes * 100 / fileSize);
			onEdt(new Runnable() {
				@Override
				public void run() {
					if (currentBar != null) {
						currentBar.setValue(percent);
					}
				}
			});
		}
	}

	/**
	 * The current file ended, transferred or not.
	 */
	public void completed(final boolean ok, final String name, final long bytes) {
		if (ok) {
			filesDone++;
			transferred += bytes;
		}
		// For example, a failed file a.txt with 0 bytes gives "Failed: a.txt - 0 bytes".
		final String message = (ok ? "" : "Failed: ") + name + " - " + bytes + " bytes";
		onEdt(new Runnable() {
			@Override
			public void run() {
				if (panel != null) {
					panel.output(message);
				}
				// The panel output above is written even when started never built the dialog; only
				// the labels need it.
				if (dialog == null) {
					return;
				}
				info.setText(Messages.getString("FtpUtilities.filesTransMsg") + " = " + filesDone
						+ MessagesGui.getString("SFtpPanel.totBytMsg") + transferred);
				if (closer == null) {
					closer = new Timer(1000, new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							dialog.dispose();
						}
					});
					closer.setRepeats(false);
				}
				// restart also resets a countdown that is already running, so the one second
				// counts from the latest file.
				closer.restart();
			}
		});
	}

	/**
	 * @return true once the user asked to abort
	 */
	public boolean isCancelled() {
		// The flag is static on FtpPanel, so every TransferProgress sees the same value; this
		// class only ever sets it to true.
		return FtpPanel.abortTransfer;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Matches the action command given to the Abort button in build.
		if (ae.getActionCommand().equals("abort")) {
			FtpPanel.abortTransfer = true;
			info.setText(MessagesGui.getString("TransferProgress.reqCanMsg"));
		}
	}

	private void build() {
		dialog = new JDialog();
		dialog.setTitle(MessagesGui.getString("Automize.utilFtpBrowser"));
		info = new JLabel(" ");
		currentFile = new JLabel(" ");
		currentBar = new JProgressBar(0, 100);
		final JButton abortButton = new JButton(Images.ABORT24);
		abortButton.setActionCommand("abort");
		abortButton.setToolTipText(MessagesGui.getString("TransferProgress.abort"));
		abortButton.setBorderPainted(false);
		abortButton.addActionListener(this);
		final JPanel p = new JPanel(new GridLayout(3, 1, 10, 10));
		p.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		p.add(currentFile);
		p.add(currentBar);
		p.add(info);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(p, BorderLayout.CENTER);
		dialog.getContentPane().add(abortButton, BorderLayout.SOUTH);
		dialog.setSize(500, 200);
		GuiUtils.centerMe(dialog);
	}

	/**
	 * Runs the task directly when already on the event thread, and otherwise queues it; the catch
	 * covers only that direct run or the queuing, not a queued task that fails later.
	 */
	private static void onEdt(Runnable r) {
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeLater(r);
			}
		} catch (RuntimeException e) {
			Log.debug(e);
		}
	}
}
