/*
 * Edits and stores SSH connection profiles as key/value pairs in one properties file. The file is
 * read fresh on each access through loadProps and written whole by saveProfile and deleteProfile.
 * The constructor builds the form, fills the profile and firewall lists, selects the last used
 * profile when it still has a host, and shows the dialog. Choosing a profile reloads its fields
 * through showProfile. Connect saves the form first and only then queues the connection on the
 * panel's background thread, so it connects with the profile as just saved.
 */
package com.galbelor.gui.mods.sftp.jscape;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.ftp.jscape.FtpConnect_jscape;
import com.galbelor.engine.mods.sftp.jscape.SSH2Connect_jscape;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.utils.GuiUtils;
import com.galbelor.gui.utils.HelpFile;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The SFTP browser's connect dialog: picks, makes, changes or deletes a profile of the SSH
 * profiles file (keys "<profile>_host", "_port", "_username", "_password", "_usePvtKey",
 * "_pvtKeyFile", "_pvtKeyPassword", "_firewall", as SSH2Connect_jscape reads them) and connects
 * the panel with it. A profile is any name that has a "_host" key; the last connected one is kept
 * under "last_profile".
 */
public class SFtpProfiles_jscape extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	private static final String propFileHeader = "SSH_PROFILES";
	private static final String lastProfileKey = "last_profile";
	/**
	 * All eight per-profile key suffixes. deleteProfile removes exactly these, so a suffix missing
	 * here would be left behind in the file on delete.
	 */
	private static final String[] suffixes = { FtpConnect_jscape.hostKey, FtpConnect_jscape.portKey,
			FtpConnect_jscape.usernameKey, FtpConnect_jscape.passwordKey, SSH2Connect_jscape.usePvtKeyKey,
			SSH2Connect_jscape.pvtKeyFileKey, SSH2Connect_jscape.pvtKeyPasswordKey, FtpConnect_jscape.firewallKey };

	/**
	 * Panel to connect; when it is null, connect only saves and closes.
	 */
	private final SFtpPanel_jscape panel;

	private final JComboBox<String> profileBox = new JComboBox<String>();
	private final JTextField hostText = new JTextField(25);
	/**
	 * Port starts at 22, the standard SSH port, which is also the fallback when a profile has
	 * none.
	 */
	private final JTextField portText = new JTextField("22", 6);
	private final JTextField userText = new JTextField(25);
	private final JPasswordField passwordText = new JPasswordField(25);
	private final JCheckBox usePvtKeyBox = new JCheckBox();
	private final JTextField pvtKeyFileText = new JTextField(25);
	private final JPasswordField pvtKeyPasswordText = new JPasswordField(25);
	private final JComboBox<String> firewallBox = new JComboBox<String>();

	public SFtpProfiles_jscape(SFtpPanel_jscape panel) {
		super();
		this.panel = panel;
		setTitle(MessagesGui.getString("SFtpProfiles.title"));
		// Editable so a new profile name can be typed; selectedProfile reads the typed text.
		profileBox.setEditable(true);

		final JButton browse = new JButton("...");
		browse.setActionCommand("browse");
		browse.addActionListener(this);
		final JPanel keyPanel = new JPanel(new BorderLayout());
		keyPanel.add(pvtKeyFileText, BorderLayout.CENTER);
		keyPanel.add(browse, BorderLayout.EAST);

		final JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		int row = 0;
		GuiUtils.addRow(form, row++, "FtpProfiles.profile", profileBox);
		GuiUtils.addRow(form, row++, "FtpProfiles.host", hostText);
		GuiUtils.addRow(form, row++, "FtpProfiles.port", portText);
		GuiUtils.addRow(form, row++, "FtpProfiles.username", userText);
		GuiUtils.addRow(form, row++, "FtpProfiles.password", passwordText);
		GuiUtils.addRow(form, row++, "SFtpProfiles.usePvtKey", usePvtKeyBox);
		GuiUtils.addRow(form, row++, "SFtpProfiles.pvtKeyFile", keyPanel);
		GuiUtils.addRow(form, row++, "SFtpProfiles.pvtKeyPassword", pvtKeyPasswordText);
		GuiUtils.addRow(form, row++, "FtpProfiles.firewall", firewallBox);

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(GuiUtils.button("FtpProfiles.connect", "connect", this));
		buttons.add(GuiUtils.button("All.save", "save", this));
		buttons.add(GuiUtils.button("FtpProfiles.delete", "delete", this));
		buttons.add(GuiUtils.button("All.close", "close", this));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		// Names are loaded before the last profile is selected, and that profile is selected only
		// if it still has a host key. The listener is added after the first showProfile, so
		// building the form does not trigger extra reloads.
		loadProfileNames();
		final Properties props = loadProps();
		final String last = props.getProperty(lastProfileKey, "");
		if (!last.equals("") && props.getProperty(last + FtpConnect_jscape.hostKey) != null) {
			profileBox.setSelectedItem(last);
		}
		showProfile();
		profileBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only "comboBoxChanged" events reload the form from the file.
				if (e.getActionCommand().equals("comboBoxChanged")) {
					showProfile();
				}
			}
		});

		// Built with no owner argument and modeless, so setVisible returns and the constructor
		// ends while the dialog stays open.
		pack();
		GuiUtils.centerMe(this);
		new HelpFile(this);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		try {
			final String cmd = ae.getActionCommand();
			// Saves before connecting, so a connect uses what is in the form and records it as
			// last_profile. A missing name or host stops here, after saveProfile has shown its
			// message.
			if (cmd.equals("connect")) {
				final String profile = saveProfile();
				if (profile == null) {
					return;
				}
				// The dialog closes before the connect is queued; the connect then runs later on
				// the panel's timer thread.
				dispose();
				if (panel != null) {
					panel.run(new SFtpConnectThread(profile, panel));
				}
			} else if (cmd.equals("save")) {
				if (saveProfile() != null) {
					// Refills the names so a newly saved profile appears in the list, keeping the
					// current selection.
					loadProfileNames();
				}
			} else if (cmd.equals("delete")) {
				deleteProfile();
			} else if (cmd.equals("browse")) {
				final JFileChooser chooser = new JFileChooser();
				// Hidden files and folders are listed so they can be picked as the key file.
				chooser.setFileHidingEnabled(false);
				if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					pvtKeyFileText.setText(chooser.getSelectedFile().getPath());
				}
			} else if (cmd.equals("close")) {
				dispose();
			}
		} catch (Exception e) {
			// Errors are only logged, and the dialog stays open.
			Log.debug(e);
		}
	}

	private static Properties loadProps() {
		final Properties props = UtilityMethods.loadProperties(Paths.SSH_PROFILES_JSCAPE_FILEPATH, null);
		// A null result becomes an empty set, so callers never get null.
		return props == null ? new Properties() : props;
	}

	private void loadProfileNames() {
		// The selection is remembered and put back, because removeAllItems clears it.
		final Object selected = profileBox.getSelectedItem();
		profileBox.removeAllItems();
		for (String name : GuiUtils.getProfileNames(loadProps(), FtpConnect_jscape.hostKey)) {
			profileBox.addItem(name);
		}
		if (selected != null) {
			profileBox.setSelectedItem(selected);
		}
		firewallBox.removeAllItems();
		// "All.none" goes first as the no-firewall choice and is also the default that showProfile
		// selects.
		firewallBox.addItem("All.none");
		final Properties fire = UtilityMethods.loadProperties(Paths.SSH_FIREWALL_PROFILES_JSCAPE_FILEPATH, null);
		if (fire != null) {
			for (String name : GuiUtils.getProfileNames(fire, FtpConnect_jscape.firewallTypeKey)) {
				firewallBox.addItem(name);
			}
		}
	}

	private String selectedProfile() {
		// Reads the editor item rather than the selected item, so a name typed but not yet
		// confirmed counts. The result is trimmed, and empty when the editor holds nothing.
		final Object o = profileBox.getEditor().getItem();
		return o == null ? "" : o.toString().trim();
	}

	private void showProfile() {
		final Properties props = loadProps();
		final String p = selectedProfile();
		// Missing keys fall back to defaults: empty text, port "22", key use off unless stored
		// exactly as "true", and firewall "All.none". A new name therefore shows a mostly blank
		// form.
		hostText.setText(props.getProperty(p + FtpConnect_jscape.hostKey, ""));
		portText.setText(props.getProperty(p + FtpConnect_jscape.portKey, "22"));
		userText.setText(props.getProperty(p + FtpConnect_jscape.usernameKey, ""));
		passwordText.setText(decode(props.getProperty(p + FtpConnect_jscape.passwordKey, "")));
		usePvtKeyBox.setSelected(props.getProperty(p + SSH2Connect_jscape.usePvtKeyKey, "false").equals("true"));
		pvtKeyFileText.setText(props.getProperty(p + SSH2Connect_jscape.pvtKeyFileKey, ""));
		pvtKeyPasswordText.setText(decode(props.getProperty(p + SSH2Connect_jscape.pvtKeyPasswordKey, "")));
		// On the non-editable firewall box, a stored name that is no longer in the list leaves the
		// selection unchanged.
		firewallBox.setSelectedItem(props.getProperty(p + FtpConnect_jscape.firewallKey, "All.none"));
	}

	/**
	 * @return the saved profile's name, or null when the name or host is missing
	 */
	private String saveProfile() {
		final String p = selectedProfile();
		if (p.equals("")) {
			JOptionPane.showMessageDialog(this, MessagesGui.getString("FtpProfiles.enterProfileMsg"));
			return null;
		}
		if (hostText.getText().trim().equals("")) {
			JOptionPane.showMessageDialog(this, MessagesGui.getString("FtpProfiles.enterHostMsg"));
			return null;
		}
		// Reloads the file so other profiles' keys are kept, then overwrites only this profile's
		// keys and last_profile and writes everything back.
		final Properties props = loadProps();
		props.setProperty(p + FtpConnect_jscape.hostKey, hostText.getText().trim());
		props.setProperty(p + FtpConnect_jscape.portKey, portText.getText().trim());
		props.setProperty(p + FtpConnect_jscape.usernameKey, userText.getText().trim());
		props.setProperty(p + FtpConnect_jscape.passwordKey, encode(new String(passwordText.getPassword())));
		props.setProperty(p + SSH2Connect_jscape.usePvtKeyKey, Boolean.toString(usePvtKeyBox.isSelected()));
		props.setProperty(p + SSH2Connect_jscape.pvtKeyFileKey, pvtKeyFileText.getText().trim());
		props.setProperty(p + SSH2Connect_jscape.pvtKeyPasswordKey, encode(new String(pvtKeyPasswordText.getPassword())));
		props.setProperty(p + FtpConnect_jscape.firewallKey, String.valueOf(firewallBox.getSelectedItem()));
		props.setProperty(lastProfileKey, p);
		UtilityMethods.saveProperties(props, Paths.SSH_PROFILES_JSCAPE_FILEPATH, propFileHeader);
		return p;
	}

	private void deleteProfile() {
		final String p = selectedProfile();
		// Nothing happens for an empty name or unless the user confirms; || skips the dialog when
		// the name is empty.
		if (p.equals("") || JOptionPane.showConfirmDialog(this, MessagesGui.getString("FtpProfiles.confirmDeleteMsg"),
				p, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		final Properties props = loadProps();
		for (int i = 0; i < suffixes.length; i++) {
			props.remove(p + suffixes[i]);
		}
		// last_profile is cleared only when it names the profile being deleted.
		if (p.equals(props.getProperty(lastProfileKey))) {
			props.remove(lastProfileKey);
		}
		UtilityMethods.saveProperties(props, Paths.SSH_PROFILES_JSCAPE_FILEPATH, propFileHeader);
		// A blank selection, freshly loaded names and the defaults leave the form empty for a new
		// profile.
		profileBox.setSelectedItem("");
		loadProfileNames();
		showProfile();
	}

	/**
	 * Only values starting with "***" are decoded; others are returned as is, so a plain stored
	 * value still loads.
	 */
	private static String decode(String password) {
		return password.startsWith("***") ? PasswordEncDec.decodePassword(password) : password;
	}

	/**
	 * The stored form of a password: "***" and its Base64 text, which PasswordEncDec decodes.
	 */
	private static String encode(String password) {
		// An empty password is stored empty, so decode later sees no "***" and returns it
		// unchanged.
		if (password.equals("")) {
			return "";
		}
		// For example, "ab" is stored as "***YWI=".
		return "***" + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}
}
