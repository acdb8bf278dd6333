/*
 * Edits connection profiles of the FTP profiles file and hands the chosen one to an FtpPanel.
 * showProfile fills the fields from the file each time the profile box changes. Save and connect
 * go through saveProfile, which loads the file again, writes every key of the profile and records
 * it as last_profile; connect then passes the name to FtpPanel.connectHost. Each action reads the
 * file anew instead of caching it, so profiles saved by other dialogs are kept, and deleteProfile
 * removes the same suffixes that saveProfile writes.
 */
package com.galbelor.gui.mods.ftp.commons;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.ftp.commons.FtpConnect;
import com.galbelor.engine.mods.ftp.commons.FtpDirectoryListParser;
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.net.ftp.FTPClientConfig;

/**
 * The FTP browser's connect dialog: picks, makes, changes or deletes a profile of the FTP
 * profiles file (keys "<profile>_host" etc., as FtpConnect reads them, plus "_locDir" and
 * "_remDir" for the browser's start directories) and connects the panel with it. A profile is
 * any name that has a "_host" key; the last connected one is kept under "last_profile".
 */
public class FtpProfiles extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	private static final String propFileHeader = "FTP_PROFILES";

	/** The panel of the last dialog opened with one, used when none is given. */
	private static FtpPanel lastPanel;

	/**
	 * Null when no dialog has ever been opened with a panel. In that case connect only saves and
	 * closes.
	 */
	private final FtpPanel panel;

	private final JComboBox<String> profileBox = new JComboBox<String>();
	private final JTextField hostText = new JTextField(25);
	private final JTextField portText = new JTextField("21", 6);
	private final JTextField userText = new JTextField(25);
	private final JPasswordField passwordText = new JPasswordField(25);
	private final JTextField accountText = new JTextField(25);
	private final JCheckBox passiveBox = new JCheckBox("", true);
	private final JComboBox<String> firewallBox = new JComboBox<String>();
	/**
	 * Stored values matched to listStyleBox by index: entry 0 is the full listing, entry 1 names
	 * only.
	 */
	private final String[] listStyles = { FtpDirectoryListParser.FULL_LISTING, FtpDirectoryListParser.NAMES_ONLY_LISTING };
	private final JComboBox<String> listStyleBox = new JComboBox<String>(new String[] {
			MessagesGui.getString("FtpProfiles.fullListing"), MessagesGui.getString("FtpProfiles.namesOnlyListing") });
	/**
	 * The empty first entry stores no server type. The box is editable, so other system names can
	 * be typed.
	 */
	private final JComboBox<String> serverTypeBox = new JComboBox<String>(new String[] { "", FTPClientConfig.SYST_UNIX,
			FTPClientConfig.SYST_NT, FTPClientConfig.SYST_VMS, FTPClientConfig.SYST_OS2, FTPClientConfig.SYST_OS400,
			FTPClientConfig.SYST_AS400, FTPClientConfig.SYST_MVS, FTPClientConfig.SYST_L8,
			FTPClientConfig.SYST_NETWARE, FTPClientConfig.SYST_MACOS_PETER });
	private final JTextField timeoutText = new JTextField("65", 6);
	/**
	 * Also editable. The first entry is the default shown for a profile without an encoding key.
	 */
	private final JComboBox<String> encodingBox = new JComboBox<String>(new String[] { FtpConnect.DEFAULT_ENCODING,
			"UTF-8", "ISO-8859-1" });
	private final JCheckBox sslBox = new JCheckBox();
	private final JComboBox<String> sslTypeBox = new JComboBox<String>(new String[] { "EXPLICIT_TLS", "EXPLICIT_SSL",
			"IMPLICIT_SSL" });
	private final JTextField locDirText = new JTextField(25);
	private final JTextField remDirText = new JTextField(25);

	/**
	 * @param panel the panel to connect, or null for the last browser panel that opened this
	 *            dialog
	 */
	public FtpProfiles(FtpPanel panel) {
		super();
		// Remembering the panel lets a later dialog opened with null connect the same panel.
		if (panel != null) {
			lastPanel = panel;
		}
		this.panel = panel != null ? panel : lastPanel;
		setTitle(MessagesGui.getString("FtpProfiles.title"));

		profileBox.setEditable(true);
		encodingBox.setEditable(true);
		serverTypeBox.setEditable(true);

		final JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		int row = 0;
		GuiUtils.addRow(form, row++, "FtpProfiles.profile", profileBox);
		GuiUtils.addRow(form, row++, "FtpProfiles.host", hostText);
		GuiUtils.addRow(form, row++, "FtpProfiles.port", portText);
		GuiUtils.addRow(form, row++, "FtpProfiles.username", userText);
		GuiUtils.addRow(form, row++, "FtpProfiles.password", passwordText);
		GuiUtils.addRow(form, row++, "FtpProfiles.account", accountText);
		GuiUtils.addRow(form, row++, "FtpProfiles.passive", passiveBox);
		GuiUtils.addRow(form, row++, "FtpProfiles.firewall", firewallBox);
		GuiUtils.addRow(form, row++, "FtpProfiles.listStyle", listStyleBox);
		GuiUtils.addRow(form, row++, "FtpProfiles.serverType", serverTypeBox);
		GuiUtils.addRow(form, row++, "FtpProfiles.timeout", timeoutText);
		GuiUtils.addRow(form, row++, "FtpProfiles.encoding", encodingBox);
		GuiUtils.addRow(form, row++, "FtpProfiles.useSsl", sslBox);
		GuiUtils.addRow(form, row++, "FtpProfiles.sslType", sslTypeBox);
		GuiUtils.addRow(form, row++, "FtpProfiles.locDir", locDirText);
		GuiUtils.addRow(form, row++, "FtpProfiles.remDir", remDirText);

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(GuiUtils.button("FtpProfiles.connect", "connect", this));
		buttons.add(GuiUtils.button("All.save", "save", this));
		buttons.add(GuiUtils.button("FtpProfiles.delete", "delete", this));
		buttons.add(GuiUtils.button("All.close", "close", this));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		// Names are loaded first so the last profile can be picked from the list. It is selected
		// only while its host key still exists.
		loadProfileNames();
		final Properties props = loadProps();
		final String last = props.getProperty(FtpConnect.lastProfileKey, "");
		if (!last.equals("") && props.getProperty(last + FtpConnect.hostKey) != null) {
			profileBox.setSelectedItem(last);
		}
		// Called directly because the listener is added only afterwards, so the setSelectedItem
		// above triggers no reload of its own.
		showProfile();
		profileBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only "comboBoxChanged" events reload the fields; other commands from the
				// editable box are ignored.
				if (e.getActionCommand().equals("comboBoxChanged")) {
					showProfile();
				}
			}
		});

		pack();
		GuiUtils.centerMe(this);
		new HelpFile(this);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		try {
			final String cmd = ae.getActionCommand();
			if (cmd.equals("connect")) {
				// Connecting always saves first, so the panel connects with exactly the values
				// stored in the file. A null result keeps the dialog open.
				final String profile = saveProfile();
				if (profile == null) {
					return;
				}
				dispose();
				if (panel != null) {
					panel.connectHost(profile);
				}
			} else if (cmd.equals("save")) {
				if (saveProfile() != null) {
					// The names are reloaded so a newly typed profile appears in the list.
					loadProfileNames();
				}
			} else if (cmd.equals("delete")) {
				deleteProfile();
			} else if (cmd.equals("close")) {
				dispose();
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	private static Properties loadProps() {
		final Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null);
		// A missing file is treated as an empty one, so callers need no null check.
		return props == null ? new Properties() : props;
	}

	/**
	 * Fills the profile box with the names that have a host key, and the firewall box with the
	 * firewall profiles (names with a "_type" key).
	 */
	private void loadProfileNames() {
		// removeAllItems clears the selection, so it is kept here and restored after the refill.
		final Object selected = profileBox.getSelectedItem();
		profileBox.removeAllItems();
		for (String name : GuiUtils.getProfileNames(loadProps(), FtpConnect.hostKey)) {
			profileBox.addItem(name);
		}
		if (selected != null) {
			profileBox.setSelectedItem(selected);
		}
		firewallBox.removeAllItems();
		// "All.none" is the firewall value for no firewall profile, and it is also the default
		// that showProfile selects.
		firewallBox.addItem("All.none");
		final Properties fire = UtilityMethods.loadProperties(Paths.FTP_FIREWALL_PROFILES_FILEPATH, null);
		if (fire != null) {
			for (String name : GuiUtils.getProfileNames(fire, FtpConnect.firewallTypeKey)) {
				firewallBox.addItem(name);
			}
		}
	}

	private String selectedProfile() {
		// The editor's text is read, so a name typed but not yet listed counts. An empty result
		// means no profile.
		final Object o = profileBox.getEditor().getItem();
		return o == null ? "" : o.toString().trim();
	}

	/**
	 * Shows the stored values of the selected profile (defaults for a new name).
	 */
	private void showProfile() {
		final Properties props = loadProps();
		final String p = selectedProfile();
		hostText.setText(props.getProperty(p + FtpConnect.hostKey, ""));
		// Defaults for a name not in the file: port 21, passive on, full listing, timeout 65, the
		// default encoding and explicit TLS, with the other fields blank.
		portText.setText(props.getProperty(p + FtpConnect.portKey, "21"));
		userText.setText(props.getProperty(p + FtpConnect.usernameKey, ""));
		final String password = props.getProperty(p + FtpConnect.passwordKey, "");
		// A stored password starting with "***" is decoded for editing; any other text is shown as
		// stored.
		passwordText.setText(password.startsWith("***") ? PasswordEncDec.decodePassword(password) : password);
		accountText.setText(props.getProperty(p + FtpConnect.accountKey, ""));
		passiveBox.setSelected(props.getProperty(p + FtpConnect.passiveKey, "true").equals("true"));
		firewallBox.setSelectedItem(props.getProperty(p + FtpConnect.firewallKey, "All.none"));
		// A stored names-only style selects entry 1; any other or missing value selects the full
		// listing.
		listStyleBox.setSelectedIndex(props.getProperty(p + FtpConnect.listStyleKey, FtpDirectoryListParser.FULL_LISTING)
				.equals(FtpDirectoryListParser.NAMES_ONLY_LISTING) ? 1 : 0);
		serverTypeBox.setSelectedItem(props.getProperty(p + FtpConnect.serverTypeKey, ""));
		timeoutText.setText(props.getProperty(p + FtpConnect.timeoutKey, "65"));
		encodingBox.setSelectedItem(props.getProperty(p + FtpConnect.encodingKey, FtpConnect.DEFAULT_ENCODING));
		sslBox.setSelected(props.getProperty(p + "_useSsl", "false").equals("true"));
		sslTypeBox.setSelectedItem(props.getProperty(p + "_sslType", "EXPLICIT_TLS"));
		locDirText.setText(props.getProperty(p + FtpConnect.locDirKey, ""));
		remDirText.setText(props.getProperty(p + FtpConnect.remDirKey, ""));
	}

	/**
	 * Stores the dialog's values under the profile name.
	 * 
	 * @return the profile name, or null when the name or host is missing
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
		// The file is loaded again so other profiles and keys survive. Only this profile's keys
		// and last_profile change.
		final Properties props = loadProps();
		props.setProperty(p + FtpConnect.hostKey, hostText.getText().trim());
		props.setProperty(p + FtpConnect.portKey, portText.getText().trim());
		props.setProperty(p + FtpConnect.usernameKey, userText.getText().trim());
		// encodePassword stores the password in its "***" form; an empty password stays empty.
		props.setProperty(p + FtpConnect.passwordKey, encodePassword(new String(passwordText.getPassword())));
		props.setProperty(p + FtpConnect.accountKey, accountText.getText().trim());
		props.setProperty(p + FtpConnect.passiveKey, Boolean.toString(passiveBox.isSelected()));
		props.setProperty(p + FtpConnect.firewallKey, String.valueOf(firewallBox.getSelectedItem()));
		// Math.max turns -1, meaning no selection, into entry 0, the full listing.
		props.setProperty(p + FtpConnect.listStyleKey, listStyles[Math.max(0, listStyleBox.getSelectedIndex())]);
		props.setProperty(p + FtpConnect.serverTypeKey, String.valueOf(serverTypeBox.getSelectedItem()).trim());
		props.setProperty(p + FtpConnect.timeoutKey, timeoutText.getText().trim());
		props.setProperty(p + FtpConnect.encodingKey, String.valueOf(encodingBox.getSelectedItem()).trim());
		props.setProperty(p + "_useSsl", Boolean.toString(sslBox.isSelected()));
		props.setProperty(p + "_sslType", String.valueOf(sslTypeBox.getSelectedItem()));
		props.setProperty(p + FtpConnect.locDirKey, locDirText.getText().trim());
		props.setProperty(p + FtpConnect.remDirKey, remDirText.getText().trim());
		// Remembered so the next dialog opens on this profile.
		props.setProperty(FtpConnect.lastProfileKey, p);
		UtilityMethods.saveProperties(props, Paths.FTP_PROFILES_FILEPATH, propFileHeader);
		return p;
	}

	private void deleteProfile() {
		final String p = selectedProfile();
		// Nothing is removed for an empty name, or unless the user answers Yes.
		if (p.equals("") || JOptionPane.showConfirmDialog(this, MessagesGui.getString("FtpProfiles.confirmDeleteMsg"),
				p, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		final Properties props = loadProps();
		// These are exactly the suffixes saveProfile writes, so a deleted profile loses its host
		// key and drops out of the list.
		final String[] suffixes = { FtpConnect.hostKey, FtpConnect.portKey, FtpConnect.usernameKey,
				FtpConnect.passwordKey, FtpConnect.accountKey, FtpConnect.passiveKey, FtpConnect.firewallKey,
				FtpConnect.listStyleKey, FtpConnect.serverTypeKey, FtpConnect.timeoutKey, FtpConnect.encodingKey,
				"_useSsl", "_sslType", FtpConnect.locDirKey, FtpConnect.remDirKey };
		for (int i = 0; i < suffixes.length; i++) {
			props.remove(p + suffixes[i]);
		}
		// Cleared only when it names this profile, so the next dialog does not preselect a profile
		// that is gone.
		if (p.equals(props.getProperty(FtpConnect.lastProfileKey))) {
			props.remove(FtpConnect.lastProfileKey);
		}
		UtilityMethods.saveProperties(props, Paths.FTP_PROFILES_FILEPATH, propFileHeader);
		// Clearing the name first leaves loadProfileNames an empty selection to restore, so
		// showProfile shows the defaults.
		profileBox.setSelectedItem("");
		loadProfileNames();
		showProfile();
	}

	/**
	 * The stored form of a password: "***" and its Base64 text, which PasswordEncDec decodes.
	 */
	static String encodePassword(String password) {
		// An empty password is kept as "" rather than "***", so showProfile shows it empty and
		// does not decode it.
		if (password.equals("")) {
			return "";
		}
		// Example: "abc" is stored as "***YWJj". UTF-8 bytes let non-ASCII characters survive the
		// round trip.
		return "***" + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}
}
