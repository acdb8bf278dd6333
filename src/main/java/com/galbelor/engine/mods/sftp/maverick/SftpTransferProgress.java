package com.galbelor.engine.mods.sftp.maverick;

import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.mods.sftp.maverick.SFtpPanel;
import com.galbelor.gui.utils.GuiUtils;
import com.galbelor.gui.utils.Images;
import com.maverick.sftp.FileTransferProgress;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Progress dialog fed by the FileTransferProgress callbacks: started, then progressed for one
 * file, then completed. The overall bar counts bytes and the current bar counts percent.
 */
public class SftpTransferProgress
    extends JDialog
    implements FileTransferProgress, ActionListener {

    private static final long serialVersionUID = 1L;
    int files;
    // Byte counts are divided by this on the overall bar, so totals above 2 GB fit its int range.
    long barScale = 1;
    public int filesDone;
    public JButton abortButton;
    public JButton transferImage;
    public long transferred;
    public long transCache;
    public long lastFileSize;
    public JLabel info;
    public JLabel filesDoneLabel;
    public JLabel currentFile;
    public JProgressBar overallBar;
    public JProgressBar currentBar;
    // Used to set GIF image on a JLabel in order to animate it
    JLabel label = new JLabel(new ImageIcon("images" + File.separator + "data_transfer.gif"));

    public SftpTransferProgress(int files, long size, boolean stopButton) {
        // Any exception during construction is only logged, so the dialog may be shown partly
        // built or not shown at all.
        try {
            // Initialize members, input params etc...
            this.transferred = 0;
            this.transCache = 0;
            this.filesDone = 0;
            this.files = files;
            this.setBounds(new Rectangle(0, 0, 650, 300));
            this.getContentPane().setLayout(new BorderLayout(15, 15));
            // The button
            this.abortButton = new JButton(Images.ABORT24);
            this.abortButton.setActionCommand("abort");
            this.abortButton.setToolTipText(MessagesGui.getString("TransferProgress.abort")); //$NON-NLS-1$
            this.abortButton.setBorderPainted(false);
            this.abortButton.addActionListener(this);
            // Put components on a panel and then add the panel to the contentPane
            // To get a certain layout for the components

            this.info = new JLabel();
            this.info.setText(MessagesGui.getString("TransferProgress.totFileEqMsg") //$NON-NLS-1$
                    + Integer.toString(files) + MessagesGui
                            .getString("TransferProgress.TotSizeEqMsg") + Long.toString(size)); //$NON-NLS-1$
            this.filesDoneLabel = new JLabel();
            this.currentFile = new JLabel();
            this.barScale = size / Integer.MAX_VALUE + 1;
            this.overallBar = new JProgressBar(0, (int) (size / this.barScale));
            // The range is 0 to 100 because progressed() converts byte counts to a percentage.
            this.currentBar = new JProgressBar(0, 100);
            getContentPane().add(this.label, BorderLayout.NORTH);
            JPanel p1 = new JPanel(new GridLayout(5, 1, 15, 15));
            p1.add(this.info);
            p1.add(this.filesDoneLabel);
            p1.add(this.overallBar);
            p1.add(this.currentFile);
            p1.add(this.currentBar);
            getContentPane().add(p1, BorderLayout.CENTER);
            if (stopButton) {
                // Add the button to the contentPane
                getContentPane().add(this.abortButton, BorderLayout.SOUTH);
            }
            this.pack();
            GuiUtils.centerMe(this);
            this.setVisible(true);
            this.toFront();
        }
        catch (Exception e) {
            Log.debug(e);
        }
    }

    @Override
    public void completed() {
        // transCache holds the total shown at the last bar update.
        this.transferred += lastFileSize;
        // Update only if the value has changed by more than 100 bytes since last update, or
        // for the last file
        if (this.transferred - this.transCache > 100 || this.filesDone + 1 >= this.files) {
            this.transCache = this.transferred;
            // Update bar
            this.overallBar.setValue((int) (this.transferred / this.barScale));
        }
        this.filesDone++;
        this.filesDoneLabel.setText(Messages.getString("FtpUtilities.filesTransMsg") //$NON-NLS-1$
                + " = " + this.filesDone //$NON-NLS-1$
                + MessagesGui.getString("SFtpPanel.totBytMsg") //$NON-NLS-1$
                + Long.toString(this.transferred));
    }

    @Override
    public void progressed(long bytesTransferred) {
        // Skipped for empty files to avoid dividing by zero, so the bar stays at the 0 set in
        // started(). Example: 512 of 2048 bytes gives 25.
        if (this.lastFileSize > 0) {
            int transferred = (int) (bytesTransferred * 100 / this.lastFileSize);
            // Update bar
            this.currentBar.setValue(transferred);
        }
    }

    public boolean isCancelled() {
        // The flag is static on SFtpPanel, so every transfer that checks it sees the same abort
        // request.
        return SFtpPanel.abortTransfer;
    }

    public void started(long bytesTotal, String remoteFile) {
        // progressed() and completed() both read this, so it must be set before either runs for
        // the file.
        this.lastFileSize = bytesTotal;
        // Reset label
        this.currentFile.setText(MessagesGui.getString("SFtpPanel.fileMsg") //$NON-NLS-1$
                + remoteFile + Messages.getString("UrlMonitorTask.sizMsg") + " = " //$NON-NLS-1$ //$NON-NLS-2$
                + Long.toString(bytesTotal));
        // Reset bar
        this.currentBar.setValue(0);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            String cmd = ae.getActionCommand();
            if (cmd.equals("abort")) {
                // This only raises the flag. The transfer stops when the library next polls
                // isCancelled().
                SFtpPanel.abortTransfer = true;
                this.info.setText(MessagesGui.getString("TransferProgress.reqCanMsg")); //$NON-NLS-1$
            }
        }
        catch (Exception e) {
            Log.debug(e);
        }
    }
}
