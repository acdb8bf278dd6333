/*
 * Lets the user edit the two extension lists of the automatic FTP transfer mode and writes them
 * back into the shared FTP profiles file. The constructor reads both keys into text fields and
 * shows the modeless dialog at once. actionPerformed then either saves and closes or only closes.
 * The file is loaded again at save time rather than kept from the constructor, so profile keys
 * written elsewhere while the dialog is open are kept.
 */
package com.galbelor.gui.mods.ftp.commons;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.ftp.commons.FtpConnect;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.utils.GuiUtils;
import com.galbelor.gui.utils.HelpFile;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Mode dialog of the FTP browser: the comma-separated file extensions that the automatic
 * transfer mode sends as ASCII ("_asciiExtensions" in the FTP profiles file, read by
 * FtpUtilities.getAutoTransferMode) and as binary ("_binaryExtensions"; every name that is not
 * ASCII goes binary).
 */
public class AsciiBinary extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	private final JTextField asciiText = new JTextField(40);
	private final JTextField binaryText = new JTextField(40);

	public AsciiBinary() {
		super();
		setTitle(MessagesGui.getString("AsciiBinary.title"));
		// A missing or unreadable profiles file gives null. An empty Properties is used instead,
		// so both fields start blank rather than failing.
		Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null);
		if (props == null) {
			props = new Properties();
		}
		asciiText.setText(props.getProperty(FtpConnect.asciiExtKey, ""));
		binaryText.setText(props.getProperty(FtpConnect.binaryExtKey, ""));

		// Four rows in one column, each label above its field.
		final JPanel form = new JPanel(new GridLayout(4, 1, 5, 5));
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		form.add(new JLabel(MessagesGui.getString("AsciiBinary.ascii")));
		form.add(asciiText);
		form.add(new JLabel(MessagesGui.getString("AsciiBinary.binary")));
		form.add(binaryText);

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		final JButton save = new JButton(MessagesGui.getString("All.save"));
		save.setActionCommand("save");
		save.addActionListener(this);
		final JButton cancel = new JButton(MessagesGui.getString("All.cancel"));
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);
		buttons.add(save);
		buttons.add(cancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		GuiUtils.centerMe(this);
		new HelpFile(this);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		try {
			if (ae.getActionCommand().equals("save")) {
				// The whole profiles file is loaded again and only the two extension keys are
				// replaced, so every FTP profile stored in the same file is written back
				// unchanged.
				Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null);
				if (props == null) {
					props = new Properties();
				}
				// Values are stored trimmed; an empty field stores an empty list.
				props.setProperty(FtpConnect.asciiExtKey, asciiText.getText().trim());
				props.setProperty(FtpConnect.binaryExtKey, binaryText.getText().trim());
				UtilityMethods.saveProperties(props, Paths.FTP_PROFILES_FILEPATH, "FTP_PROFILES");
			}
			// Any other command, such as cancel, only closes. If loading or saving throws, dispose
			// is skipped and the exception is only logged, so the dialog stays open.
			dispose();
		} catch (Exception e) {
			Log.debug(e);
		}
	}
}
