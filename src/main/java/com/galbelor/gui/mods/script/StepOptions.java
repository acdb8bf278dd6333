/*
 * A modal dialog that edits the run options of one script step and stores them in a task settings
 * properties file. The constructor builds the form, sets defaults and then calls
 * displaySelectedStepData, which fills the fields from the file. Each key is the step title
 * followed by a VisualScriptTask key suffix. Save calls saveStepOptions, which checks the fields,
 * fills in defaults for blank ones, reloads the file, overwrites this step's eleven keys, writes
 * the file and closes the dialog. Cancel or closing the window disposes the dialog without writing
 * anything.
 */
package com.galbelor.gui.mods.script;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.script.VisualScriptTask;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.utils.GuiUtils;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.IntegerDocument;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class StepOptions extends javax.swing.JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;
    JButton cancelButton, applyButton, addButton, updateButton;
    JCheckBox rerunCheck, skipToStepCheck, exitCheck;
    JTextField titleText, terminationTimeText, delayText, skipToStepText;
    JLabel rerunLabel, helpLabel, titleLabel, skipToStepLabel,
            terminationLabel, rerunCountLabel, delayLabel,
            minLabel, stopChainLabel;
    JComboBox rerunCountBox, rerunECBox, skipToStepECBox;
    JTextField rerunECText, skipToStepECText;
    /**
     * Both exit code combo boxes share these operators, and the chosen string is saved as it is. A
     * stored value not in this list leaves a non-editable combo box's selection unchanged.
     */
    Object exitCodeItems[] = {"=", "!=", ">", "<"};
    /**
     * stepTitle is the prefix of every property key, so several steps can keep their options in
     * the same settings file without their keys clashing.
     */
    private String stepTitle, scriptTaskSettingsFilepath;

    public StepOptions(final JFrame frame, String stepTitle, String taskSettingsFilepath) {
        super(frame, MessagesGui.getString("Chain.stepOptionTit"), true);
        this.stepTitle = stepTitle;
        this.scriptTaskSettingsFilepath = taskSettingsFilepath;
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension d = tk.getScreenSize();
        int screenHeight = d.height;
        int screenWidth = d.width;
        // For a 1920x1080 screen this gives 1632x864. pack() later resizes the dialog to its
        // preferred size, so these bounds hold only until then.
        int frameWidth = 17 * screenWidth / 20;
        int frameHeight = 8 * screenHeight / 10;
        setBounds(new Rectangle(0, 0, frameWidth, frameHeight));

        getContentPane().setLayout(new BorderLayout(10, 5));

        applyButton = new JButton(MessagesGui.getString("All.save"));
        cancelButton = new JButton(MessagesGui.getString("All.cancel"));

        terminationLabel = new JLabel(MessagesGui.getString("Chain.terminationTimeLabel"));
        stopChainLabel = new JLabel(MessagesGui.getString("Chain.stopChainLabel"), SwingConstants.TRAILING);
        terminationTimeText = new JTextField(3);
        terminationTimeText.setDocument(new IntegerDocument());
        minLabel = new JLabel(Messages.getString("Schedule.MINUTE"));
        delayLabel = new JLabel(MessagesGui.getString("Chain.rerunDelayLabel"));
        rerunCheck = new JCheckBox(MessagesGui.getString("Chain.rerunCheck"), false);
        exitCheck = new JCheckBox(MessagesGui.getString("Chain.exitCheck"), false);
        rerunECBox = new JComboBox(exitCodeItems);
        rerunECText = new JTextField(3);
        rerunECText.setDocument(new IntegerDocument());
        rerunCountLabel = new JLabel(MessagesGui.getString("Chain.rerunCountLabel"));
        rerunCountBox = new JComboBox();
        // Offers rerun counts 1 to 99 as strings, so a saved string matches an item through
        // setSelectedItem. The first added item, "1", is selected from the start.
        for (int r = 1; r < 100; r++) {
            rerunCountBox.addItem(Integer.toString(r));
        }
        delayText = new JTextField(3);
        delayText.setDocument(new IntegerDocument());
        skipToStepCheck = new JCheckBox(MessagesGui.getString("Chain.skipToStepCheck"), false);
        skipToStepECBox = new JComboBox(exitCodeItems);
        skipToStepECText = new JTextField(3);
        skipToStepECText.setDocument(new IntegerDocument());
        skipToStepLabel = new JLabel(MessagesGui.getString("Chain.skipToStepLabel"));
        // Unlike the other numeric fields this one gets no IntegerDocument, because it takes
        // either a step number or a step title.
        skipToStepText = new JTextField(20);

        // panel 1 - controls buttons
        JPanel p1b = new JPanel(new FlowLayout());
        p1b.add(applyButton);
        p1b.add(cancelButton);
        getContentPane().add(p1b, "North");

        JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p1.add(terminationLabel);
        p1.add(terminationTimeText);
        p1.add(minLabel);

        JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p2.add(skipToStepCheck);
        p2.add(skipToStepECBox);
        p2.add(skipToStepECText);
        p2.add(skipToStepLabel);
        p2.add(skipToStepText);

        JPanel p3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p3.add(stopChainLabel);

        JPanel p4 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p4.add(rerunCheck);
        p4.add(rerunECBox);
        p4.add(rerunECText);

        JPanel p5 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p5.add(rerunCountLabel);
        p5.add(rerunCountBox);

        JPanel p6 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p6.add(delayLabel);
        p6.add(delayText);

        JPanel p6a = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p6a.add(exitCheck);

        // Seven rows, one for each row panel added below, stacked in the centre of the dialog.
        JPanel p7 = new JPanel(new GridLayout(7, 1, 0, 0));
        p7.add(p1);
        p7.add(p2);
        p7.add(p3);
        p7.add(p4);
        p7.add(p5);
        p7.add(p6);
        p7.add(p6a);
        p7.setBorder(BorderFactory.createTitledBorder(""));
        getContentPane().add(p7, "Center");
        helpLabel = new JLabel(" ");
        getContentPane().add(helpLabel, "South");

        cancelButton.addActionListener(this);
        applyButton.addActionListener(this);
        // These defaults are normally overwritten right away by displaySelectedStepData, either
        // with stored values or with the same defaults.
        terminationTimeText.setText("5");
        delayText.setText("1");
        // Must run after every field above is created, because it fills all of them.
        displaySelectedStepData();
        pack();
        GuiUtils.centerMe(this);
        new HelpFile(this);
        // Closing the window goes through cancel, which disposes the dialog without saving.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        // The dialog is modal, so this call blocks the constructor's caller until the dialog is
        // disposed.
        setVisible(true);
    }

    public void actionPerformed(ActionEvent ae) {
        try {
            String command = ae.getActionCommand();
            // A JButton's default action command is its label text, so this dispatch depends on
            // the labels given to the buttons when they were created.
            if (command.equals(MessagesGui.getString("All.cancel"))) {
                dispose();
            } else if (command.equals(MessagesGui.getString("All.save"))) {
                saveStepOptions();
            }
        } catch (Exception ex) {
            // Any failure, such as a non-numeric value in a numeric field during save, is only
            // logged, and the dialog stays open.
            Log.debug(ex);
        }
    }

    /**
     * Called by the window listener, and does the same thing as the Cancel button.
     */
    final void cancel() {
        dispose();
    }

    private void displaySelectedStepData() {
        try {
            // When no properties are returned, an empty set is used instead, so every field takes
            // its default.
            Properties prop = UtilityMethods.loadProperties(scriptTaskSettingsFilepath, null);
            if (prop == null) {
                prop = new Properties();
            }
            terminationTimeText.setText(prop.getProperty(stepTitle + VisualScriptTask.terminateTimeKey, "5"));
            String skipToStep = prop.getProperty(stepTitle + VisualScriptTask.skipToStepKey, "false");
            // Only the exact string "true" ticks the box; any other stored value clears it.
            if (skipToStep.equals("true")) {
                skipToStepCheck.setSelected(true);
            } else {
                skipToStepCheck.setSelected(false);
            }
            skipToStepECBox.setSelectedItem(prop.getProperty(stepTitle + VisualScriptTask.skipToStepExitCodeCriteriaKey, "="));
            skipToStepECText.setText(prop.getProperty(stepTitle + VisualScriptTask.skipToStepExitCodeValueKey, "0"));
            String skipToStepNumberOrTitle = prop.getProperty(stepTitle + VisualScriptTask.skipToStepNumberOrTitleKey, "100");
            skipToStepText.setText(skipToStepNumberOrTitle);
            // A step title rather than a number leaves step at 0. Only a negative number triggers
            // the warning; the rerun, delay and stop fields are still loaded, so a save keeps them.
            int step = 0;
            try {
                step = Integer.parseInt(skipToStepNumberOrTitle);
            } catch (Exception ex) {
            }
            if (step < 0) {
                JOptionPane.showMessageDialog(null, MessagesGui.getString("Chain.skipStepWarnMsg"), MessagesGui.getString("All.error"), JOptionPane.ERROR_MESSAGE);
            }
            String rerun = prop.getProperty(stepTitle + VisualScriptTask.rerunStepKey, "false");
            if (rerun.equals("true")) {
                rerunCheck.setSelected(true);
            } else {
                rerunCheck.setSelected(false);
            }
            rerunECBox.setSelectedItem(prop.getProperty(stepTitle + VisualScriptTask.rerunExitCodeCriteriaKey, "="));
            rerunECText.setText(prop.getProperty(stepTitle + VisualScriptTask.rerunExitCodeValueKey, "0"));
            // The default "0" is not among the items 1 to 99, so a step with no stored count keeps
            // "1" selected.
            rerunCountBox.setSelectedItem(prop.getProperty(stepTitle + VisualScriptTask.numberOfRerunsKey, "0"));
            delayText.setText(prop.getProperty(stepTitle + VisualScriptTask.delayBetweenRerunsKey, "1"));
            String alwaysStopScriptAtThisStep = prop.getProperty(stepTitle + VisualScriptTask.alwaysStopScriptAtThisStepKey, "false");
            if (alwaysStopScriptAtThisStep.equals("true")) {
                exitCheck.setSelected(true);
            } else {
                exitCheck.setSelected(false);
            }

        } catch (Exception ex) {
            // Fields set before the exception keep their loaded values, and later fields keep the
            // constructor defaults. The help label tells the user that loading was incomplete.
            Log.debug(ex);
            helpLabel.setText(MessagesGui.getString("Chain.notAllDataLoaded"));
        }
    }

    private void saveStepOptions() {
        try {
            String terminateTime = terminationTimeText.getText();
            // Rejects five or more digits, such as "12345", without writing anything, and leaves
            // the dialog open so the value can be corrected.
            if (terminateTime.length() > 4) {
                JOptionPane.showMessageDialog(null, MessagesGui.getString("Chain.maxTermTimeInfo"), MessagesGui.getString("All.error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A blank or negative time is saved as "5". A value that cannot be parsed throws here,
            // is caught below, and nothing is saved.
            if (terminateTime.length() == 0 || Integer.parseInt(terminateTime) < 0) {
                terminateTime = "5";
            }
            String skipToStep = "false";
            if (skipToStepCheck.isSelected()) {
                skipToStep = "true";
            }
            // The combo box always has items, so a selection exists and this toString cannot run
            // on null.
            String skipToStepExitCodeCriteria = skipToStepECBox.getSelectedItem().toString();

            String skipToStepExitCodeValue = skipToStepECText.getText();
            // A blank exit code value is stored as "0", the same as the load default.
            if (skipToStepExitCodeValue.length() == 0) {
                skipToStepExitCodeValue = "0";
            }
            String skipToStepNumberOrTitle = skipToStepText.getText();
            if (skipToStepNumberOrTitle.length() == 0) {
                // A blank target is stored as "100", which matches the default used when loading.
                skipToStepNumberOrTitle = "100";
            }
            String rerunStep = "false";
            if (rerunCheck.isSelected()) {
                rerunStep = "true";
            }
            String rerunExitCodeCriteria = rerunECBox.getSelectedItem().toString();
            String rerunExitCodeValue = rerunECText.getText();
            if (rerunExitCodeValue.length() == 0) {
                rerunExitCodeValue = "0";
            }
            String numberOfReruns = rerunCountBox.getSelectedItem().toString();
            String delayBetweenReruns = delayText.getText();
            // Rejects delays of three or more digits, such as "100", and leaves the dialog open
            // without saving.
            if (delayBetweenReruns.length() > 2) {
                JOptionPane.showMessageDialog(null, "Maximum time between reruns is 99 minutes", MessagesGui.getString("All.error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A blank delay or one below 1 is stored as "1", so an entry of "0" is saved as "1".
            if (delayBetweenReruns.length() == 0 || Integer.parseInt(delayBetweenReruns) < 1) {
                delayBetweenReruns = "1";
            }
            String alwaysStopScriptAtThisStep = "false";
            if (exitCheck.isSelected()) {
                alwaysStopScriptAtThisStep = "true";
            }
            // The file is reloaded at save time rather than reusing the copy read at load. Keys
            // belonging to other steps therefore keep their current values, and only this step's
            // keys are replaced.
            Properties prop = UtilityMethods.loadProperties(scriptTaskSettingsFilepath, null);
            if (prop == null) {
                prop = new Properties();
            }
            prop.setProperty(stepTitle + VisualScriptTask.terminateTimeKey, terminateTime);
            prop.setProperty(stepTitle + VisualScriptTask.skipToStepKey, skipToStep);
            prop.setProperty(stepTitle + VisualScriptTask.skipToStepExitCodeCriteriaKey, skipToStepExitCodeCriteria);
            prop.setProperty(stepTitle + VisualScriptTask.skipToStepExitCodeValueKey, skipToStepExitCodeValue);
            prop.setProperty(stepTitle + VisualScriptTask.skipToStepNumberOrTitleKey, skipToStepNumberOrTitle);
            prop.setProperty(stepTitle + VisualScriptTask.rerunStepKey, rerunStep);
            prop.setProperty(stepTitle + VisualScriptTask.rerunExitCodeCriteriaKey, rerunExitCodeCriteria);
            prop.setProperty(stepTitle + VisualScriptTask.rerunExitCodeValueKey, rerunExitCodeValue);
            prop.setProperty(stepTitle + VisualScriptTask.numberOfRerunsKey, numberOfReruns);
            prop.setProperty(stepTitle + VisualScriptTask.delayBetweenRerunsKey, delayBetweenReruns);
            prop.setProperty(stepTitle + VisualScriptTask.alwaysStopScriptAtThisStepKey, alwaysStopScriptAtThisStep);

            // dispose runs only after the write returns. If writing throws, the dialog stays open
            // and the error is only logged.
            WriteData.writeTaskData(scriptTaskSettingsFilepath, prop);
            dispose();
        } catch (Exception e) {
            Log.debug(e);
        }
    }
}
