/*
 * Runs GnuPG for one named profile. The constructor reads the profile's settings from the
 * encryption-profiles properties file, then builds and runs a single gpg command line and keeps
 * its exit code. encryptDecrypt picks the gpg options from four things: the profile's operation
 * and sign mode, the broker's passphrase method, and whether the OS name starts with windows. It
 * feeds the passphrase on standard input, either from a temporary file or through an echo pipe.
 * Reply and error lines go to Log.out and the task log file, and the temporary files are deleted
 * on every exit from encryptDecrypt.
 */
package com.galbelor.engine.mods.encrypt.gpg;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

/**
 * All work happens in the constructor, and the result is left in the package-private exitCode
 * field.
 */
public class EncryptDecrypt {

    /**
     * These settings are filled by loadProfileData from properties keyed by the profile name plus
     * an underscore suffix. encryptDecrypt reads them to choose and build the gpg command.
     */
    private String profile;
    private String startFile;
    private String endFile;
    private String encryptionMethod;
    private String signMethod;
    private String recipientIdentity;
    private String senderIdentity;
    private String password;
    private String cipher;
    /**
     * This is set twice. encryptDecrypt sets it from the broker's run, and the constructor sets it
     * again from encryptDecrypt's return value, which is 1 for any local failure.
     */
    int exitCode = 0;
    boolean armor;
    boolean textmode;
    
    /**
     * Receives every gpg reply and error line through logResponseData, alongside Log.out.
     */
    File taskLogFile;
    
    /**
     * Order matters here: loadProfileData must fill the fields before encryptDecrypt reads them,
     * so the gpg run happens during construction.
     */
    public EncryptDecrypt(String profile, String startFile, String endFile, File taskLogFile) {
        this.profile = profile;
        this.startFile = startFile;
        this.endFile = endFile;
        this.taskLogFile = taskLogFile;

        loadProfileData(this.profile);
        this.exitCode = encryptDecrypt();
    }

    /**
     * Reads keys such as profile_encryptionMethod. Method, identities and password default to
     * empty, signMethod to Sign (default), and the cipher to CAST5. Any exception is only
     * debug-logged, so any field not yet assigned stays null.
     */
    private void loadProfileData(String profile) {
        try {
            Properties props = UtilityMethods.loadProperties(Paths.ENCRYPTION_PROFILES_FILEPATH, null);

            encryptionMethod = props.getProperty(profile + "_encryptionMethod", "");
            recipientIdentity = props.getProperty(profile + "_recipientIdentity", "");
            senderIdentity = props.getProperty(profile + "_senderIdentity", "");
            signMethod = props.getProperty(profile + "_signMethod", "Sign (default)");
            password = props.getProperty(profile + "_password", "");
            // A value starting with *** goes through PasswordEncDec.decodePassword; any other
            // value is used exactly as stored.
            if (password.startsWith("***")) {
                password = PasswordEncDec.decodePassword(password);
            }

            // Boolean.parseBoolean returns true only for the text true, ignoring case. A missing or
            // empty value turns the option off.
            armor = Boolean.parseBoolean(props.getProperty(profile + "_armor", ""));
            textmode = Boolean.parseBoolean(props.getProperty(profile + "_textmode", ""));
            cipher = props.getProperty(profile + "_cipherAlgorithm", "CAST5");
        } catch (Exception e) {
            Log.debug(e);
        }
    }

    /**
     * Builds one gpg command line, runs it through GnuPGBroker and returns its exit code. It
     * returns 1 if the old output file cannot be removed or if any exception occurs. The blocks
     * below test encryptionMethod one after another against fixed labels, and a match overwrites
     * command. A label that matches none leaves command as the empty string.
     */
    public int encryptDecrypt() {
        // Both temporary files share one millisecond timestamp, so a timestamp T gives the pair T
        // and gpgscript_T in TEMP_FOLDER.
        long current = System.currentTimeMillis();
        File passFile = new File(Paths.TEMP_FOLDER, Long.toString(current));
        File scriptFile = new File(Paths.TEMP_FOLDER, "gpgscript_" + Long.toString(current));
        
        String passwordMethod = GnuPGBroker.getPasswordMethod();
        String gpg = GnuPGBroker.getGpgPath();
        String os = System.getProperty("os.name").toLowerCase();
        try {
            String command = "";

            // Any earlier output file is removed first so gpg never meets an existing output path.
            // If removal fails, the method returns 1 before any temporary file is written.
            File file = new File(endFile);
            if (file.exists()) {
                if (!file.delete()) {
                    logResponseData("ERROR: File exists and cannot be deleted/overwritten: " + endFile);
                    return 1;
                }
            }

            String shellCommand = GnuPGBroker.getShellCommand();
            String passFilePath = passFile.getAbsolutePath();
            // The password is escaped so it survives being echoed by the shell in use. On Windows
            // each cmd metacharacter gets a caret; elsewhere the password is single-quoted. For
            // example, a&b becomes a^&b on Windows, and it's becomes 'it'\''s' elsewhere.
            String echoedPassword = os.startsWith("windows") ? cmdEscape(password) : shellQuote(password);
            
            // With PASSPHRASE_FILE, the raw password goes into the temporary file. That file is
            // later fed to gpg's file descriptor 0, by type on Windows or by a < redirect
            // elsewhere, so the password stays out of the command text. The finally block deletes
            // the file.
            if (passwordMethod.equals("PASSPHRASE_FILE")) {
                BufferedWriter passwordFileWriter = new BufferedWriter(new FileWriter(passFile));
                passwordFileWriter.write(password);
                passwordFileWriter.close();
            }

            // Options are padded with spaces on both sides so concatenation never fuses them with
            // neighbouring words. With both options set the result is " --armor  --textmode ".
            String armorFlags = "";
            if (armor) {
                armorFlags = " --armor ";
            }

            if (textmode) {
                armorFlags = armorFlags + " --textmode ";
            }

            // Encrypt is the only operation built without --passphrase-fd 0 and without a
            // passphrase feed on standard input.
            if (encryptionMethod.equals("Encrypt")) { //Encrypt
                if (os.startsWith("windows")) {
                    // On Windows the values go through GnuPGBroker.processPath instead of
                    // shellQuote. Unlike the piped Windows commands, this one carries no
                    // shellCommand prefix.
                    command = gpg + " --batch " + armorFlags + " --recipient " + GnuPGBroker.processPath(recipientIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --encrypt " + GnuPGBroker.processPath(startFile);
                } else {
                    command = gpg + " --batch " + armorFlags + " --recipient " + shellQuote(recipientIdentity) + " --output " + shellQuote(endFile) + " --encrypt " + shellQuote(startFile);
                }
            }

            if (encryptionMethod.equals("Decrypt")) { //Decrypt
                if (passwordMethod.equals("PASSPHRASE_FILE")) {
                    if (os.startsWith("windows")) {
                        // Windows piped form: shellCommand runs type on the passphrase file, and
                        // the pipe delivers its contents to gpg's standard input, which
                        // --passphrase-fd 0 reads.
                        command = shellCommand + " type " + GnuPGBroker.processPath(passFilePath) + " |" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --recipient " + GnuPGBroker.processPath(recipientIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --decrypt " + GnuPGBroker.processPath(startFile);
                    } else {
                        // Elsewhere the passphrase arrives through a trailing < redirect. The
                        // shell that runs the script file interprets it, not Java.
                        command = gpg + " --batch --passphrase-fd 0 --recipient " + shellQuote(recipientIdentity) + " --output " + shellQuote(endFile) + " --decrypt " + shellQuote(startFile) + " <" + shellQuote(passFilePath);
                    }
                } else {
                    if (os.startsWith("windows")) {
                        command = shellCommand + " echo " + echoedPassword + "|" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --recipient " + GnuPGBroker.processPath(recipientIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --decrypt " + GnuPGBroker.processPath(startFile);
                    } else {
                        command = "echo " + echoedPassword + " | " + gpg + " --batch --passphrase-fd 0 " + " --recipient " + shellQuote(recipientIdentity) + " --output " + shellQuote(endFile) + " --decrypt " + shellQuote(startFile);
                    }
                }
            }

            if (encryptionMethod.equals("Sign")) { //Sign
                if (passwordMethod.equals("PASSPHRASE_FILE")) {
                    // Only the three signMethod labels tested in this block produce a command. Any
                    // other label leaves command empty, since no earlier operation block matched.
                    if (signMethod.equals("Sign (default)")) {
                        if (os.startsWith("windows")) {
                            command = shellCommand + " type " + GnuPGBroker.processPath(passFilePath) + " |" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + GnuPGBroker.processPath(senderIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --sign " + GnuPGBroker.processPath(startFile);
                        } else {
                            command = gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + shellQuote(senderIdentity) + " --output " + shellQuote(endFile) + " --sign " + shellQuote(startFile) + " <" + shellQuote(passFilePath);
                        }
                    }

                    if (signMethod.equals("Sign (clear text)")) {
                        if (os.startsWith("windows")) {
                            command = shellCommand + " type " + GnuPGBroker.processPath(passFilePath) + " |" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + GnuPGBroker.processPath(senderIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --clearsign " + GnuPGBroker.processPath(startFile);
                        } else {
                            command = gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + shellQuote(senderIdentity) + " --output " + shellQuote(endFile) + " --clearsign " + shellQuote(startFile) + " <" + shellQuote(passFilePath);
                        }
                    }

                    // Sign (detached) uses --detach-sign, so endFile receives only the signature
                    // and not the signed data.
                    if (signMethod.equals("Sign (detached)")) {
                        if (os.startsWith("windows")) {
                            command = shellCommand + " type " + GnuPGBroker.processPath(passFilePath) + " |" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + GnuPGBroker.processPath(senderIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --detach-sign " + GnuPGBroker.processPath(startFile);
                        } else {
                            command = gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + shellQuote(senderIdentity) + " --output " + shellQuote(endFile) + " --detach-sign " + shellQuote(startFile) + " <" + shellQuote(passFilePath);
                        }
                    }
                } else {
                    //No password file
                    if (signMethod.equals("Sign (default)")) {
                        // Here the escaped password is echoed into gpg's standard input, so it is
                        // part of the command text itself; only the logged copy is masked.
                        if (os.startsWith("windows")) {
                            command = shellCommand + " echo " + echoedPassword + "|" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + GnuPGBroker.processPath(senderIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --sign " + GnuPGBroker.processPath(startFile);
                        } else {
                            command = "echo " + echoedPassword + " | " + gpg + " --batch --passphrase-fd 0 " + " --local-user " + shellQuote(senderIdentity) + " --output " + shellQuote(endFile) + " --sign " + shellQuote(startFile);
                        }
                    }

                    if (signMethod.equals("Sign (clear text)")) {
                        if (os.startsWith("windows")) {
                            command = shellCommand + " echo " + echoedPassword + "|" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + GnuPGBroker.processPath(senderIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --clearsign " + GnuPGBroker.processPath(startFile);
                        } else {
                            command = "echo " + echoedPassword + " | " + gpg + " --batch --passphrase-fd 0 " + " --local-user " + shellQuote(senderIdentity) + " --output " + shellQuote(endFile) + " --clearsign " + shellQuote(startFile);
                        }
                    }

                    if (signMethod.equals("Sign (detached)")) {
                        if (os.startsWith("windows")) {
                            command = shellCommand + " echo " + echoedPassword + "|" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + GnuPGBroker.processPath(senderIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --detach-sign " + GnuPGBroker.processPath(startFile);
                        } else {
                            command = "echo " + echoedPassword + " | " + gpg + " --batch --passphrase-fd 0 " + " --local-user " + shellQuote(senderIdentity) + " --output " + shellQuote(endFile) + " --detach-sign " + shellQuote(startFile);
                        }
                    }
                }
            }

            // Verify still passes --local-user, --output and a passphrase feed, in the same layout
            // as the signing commands.
            if (encryptionMethod.equals("Verify")) { //Verify
                if (passwordMethod.equals("PASSPHRASE_FILE")) {
                    if (os.startsWith("windows")) {
                        command = shellCommand + " type " + GnuPGBroker.processPath(passFilePath) + " |" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + GnuPGBroker.processPath(senderIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --verify " + GnuPGBroker.processPath(startFile);
                    } else {
                        command = gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + shellQuote(senderIdentity) + " --output " + shellQuote(endFile) + " --verify " + shellQuote(startFile) + " <" + shellQuote(passFilePath);
                    }
                } else {
                    //No password file
                    if (os.startsWith("windows")) {
                        command = shellCommand + " echo " + echoedPassword + "|" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + GnuPGBroker.processPath(senderIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --verify " + GnuPGBroker.processPath(startFile);
                    } else {
                        command = "echo " + echoedPassword + " | " + gpg + " --batch --passphrase-fd 0 " + " --local-user " + shellQuote(senderIdentity) + " --output " + shellQuote(endFile) + " --verify " + shellQuote(startFile);
                    }
                }
            }

            // A single gpg call both signs and encrypts: --local-user names the signing key and
            // --recipient the encryption key.
            if (encryptionMethod.equals("Encrypt and Sign")) { //Encrypt and Sign

                if (passwordMethod.equals("PASSPHRASE_FILE")) {
                    if (os.startsWith("windows")) {
                        command = shellCommand + " type " + GnuPGBroker.processPath(passFilePath) + " |" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + GnuPGBroker.processPath(senderIdentity) + " --recipient " + GnuPGBroker.processPath(recipientIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --sign --encrypt " + GnuPGBroker.processPath(startFile);
                    } else {
                        command = gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + shellQuote(senderIdentity) + " --recipient " + shellQuote(recipientIdentity) + " --output " + shellQuote(endFile) + " --sign --encrypt " + shellQuote(startFile) + " <" + shellQuote(passFilePath);
                    }
                } else {
                    if (os.startsWith("windows")) {
                        command = shellCommand + " echo " + echoedPassword + "|" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + GnuPGBroker.processPath(senderIdentity) + " --recipient " + GnuPGBroker.processPath(recipientIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --sign --encrypt " + GnuPGBroker.processPath(startFile);
                    } else {
                        command = "echo " + echoedPassword + " | " + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + shellQuote(senderIdentity) + " --recipient " + shellQuote(recipientIdentity) + " --output " + shellQuote(endFile) + " --sign --encrypt " + shellQuote(startFile);
                    }
                }
            }

            // Decrypt and Verify uses plain --decrypt and passes both identities unchanged.
            if (encryptionMethod.equals("Decrypt and Verify")) { //Decrypt and Verify

                if (passwordMethod.equals("PASSPHRASE_FILE")) {
                    if (os.startsWith("windows")) {
                        command = shellCommand + " type " + GnuPGBroker.processPath(passFilePath) + " |" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + GnuPGBroker.processPath(senderIdentity) + " --recipient " + GnuPGBroker.processPath(recipientIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --decrypt " + GnuPGBroker.processPath(startFile);
                    } else {
                        command = gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + shellQuote(senderIdentity) + " --recipient " + shellQuote(recipientIdentity) + " --output " + shellQuote(endFile) + " --decrypt " + shellQuote(startFile) + " <" + shellQuote(passFilePath);
                    }
                } else {
                    if (os.startsWith("windows")) {
                        command = shellCommand + " echo " + echoedPassword + "|" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + GnuPGBroker.processPath(senderIdentity) + " --recipient " + GnuPGBroker.processPath(recipientIdentity) + " --output " + GnuPGBroker.processPath(endFile) + " --decrypt " + GnuPGBroker.processPath(startFile);
                    } else {
                        command = "echo " + echoedPassword + " | " + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --local-user " + shellQuote(senderIdentity) + " --recipient " + shellQuote(recipientIdentity) + " --output " + shellQuote(endFile) + " --decrypt " + shellQuote(startFile);
                    }
                }
            }

            // Symmetric mode: no identity is passed, and the passphrase alone protects the data.
            // The cipher (CAST5 by default) is escaped or quoted the same way as the password
            // before it becomes the --cipher-algo value.
            if (encryptionMethod.equals("Password based encryption")) {

                if (passwordMethod.equals("PASSPHRASE_FILE")) {
                    if (os.startsWith("windows")) {
                        command = shellCommand + " type " + GnuPGBroker.processPath(passFilePath) + " |" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --output " + GnuPGBroker.processPath(endFile) + " --symmetric --cipher-algo " + cmdEscape(cipher) + " " + GnuPGBroker.processPath(startFile);
                    } else {
                        command = gpg + " --batch --passphrase-fd 0 " + armorFlags + " --output " + shellQuote(endFile) + " --symmetric --cipher-algo " + shellQuote(cipher) + " " + shellQuote(startFile) + " <" + shellQuote(passFilePath);
                    }
                } else {
                    if (os.startsWith("windows")) {
                        command = shellCommand + " echo " + echoedPassword + "|" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --output " + GnuPGBroker.processPath(endFile) + " --symmetric --cipher-algo " + cmdEscape(cipher) + " " + GnuPGBroker.processPath(startFile);
                    } else {
                        command = "echo " + echoedPassword + " | " + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --output " + shellQuote(endFile) + " --symmetric --cipher-algo " + shellQuote(cipher) + " " + shellQuote(startFile);
                    }
                }
            }

            // Symmetric decryption passes no cipher or identities, only the passphrase feed with
            // --decrypt.
            if (encryptionMethod.equals("Password based decryption")) {

                if (passwordMethod.equals("PASSPHRASE_FILE")) {
                    if (os.startsWith("windows")) {
                        command = shellCommand + " type " + GnuPGBroker.processPath(passFilePath) + " |" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --output " + GnuPGBroker.processPath(endFile) + " --decrypt " + GnuPGBroker.processPath(startFile);
                    } else {
                        command = gpg + " --batch --passphrase-fd 0 " + armorFlags + " --output " + shellQuote(endFile) + " --decrypt " + shellQuote(startFile) + " <" + shellQuote(passFilePath);
                    }
                } else {
                    if (os.startsWith("windows")) {
                        command = shellCommand + " echo " + echoedPassword + "|" + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --output " + GnuPGBroker.processPath(endFile) + " --decrypt " + GnuPGBroker.processPath(startFile);
                    } else {
                        command = "echo " + echoedPassword + " | " + gpg + " --batch --passphrase-fd 0 " + armorFlags + " --output " + shellQuote(endFile) + " --decrypt " + shellQuote(startFile);
                    }
                }
            }
            
            // Masks the escaped form, then the raw password, so neither reaches the debug log. For
            // the password secret on Linux, echo 'secret' | gpg … is logged as echo password | gpg
            // ….
            String logCommand = command.replace(echoedPassword, "password").replace(password, "password");
            Log.log(Log.debug, logCommand);

            // Windows hands the command string straight to the broker. Elsewhere the pipes,
            // redirects and quotes need a shell, so the command is written to a script file that
            // shellCommand runs.
            GnuPGBroker broker = new GnuPGBroker();
            if (os.startsWith("windows")) {
                this.exitCode = broker.command(command, GnuPGBroker.getCommandTime());
            } else {
                // Write the command to a script file and run that through the shell
                BufferedWriter scriptFileWriter = new BufferedWriter(new FileWriter(scriptFile, false));
                scriptFileWriter.write(command);
                scriptFileWriter.close();
                // One-second pauses separate three steps: writing the script, chmod 755 and
                // running it. The chmod exit code is discarded, and only the final run sets
                // exitCode.
                Thread.sleep(1000L);
                broker.command("chmod 755 " + scriptFile.getAbsolutePath(), GnuPGBroker.getCommandTime());

                Thread.sleep(1000L);
                this.exitCode = broker.command(shellCommand + " " + scriptFile.getAbsolutePath(), GnuPGBroker.getCommandTime());
            }

            // Standard-output lines are read before error lines. Each is logged once as it is read
            // and appended, ended by Paths.line, to reply.
            String reply = "";
            if (broker.replies != null) {
                for (int i = 0; i < broker.replies.size(); i++) {
                    reply = reply + broker.replies.get(i).toString() + Paths.line;
                    logResponseData(broker.replies.get(i).toString());
                }
            }
            if (broker.errors != null) {
                for (int i = 0; i < broker.errors.size(); i++) {
                    reply = reply + broker.errors.get(i).toString() + Paths.line;
                    logResponseData(broker.errors.get(i).toString());
                }
            }

            // On a non-zero exit code the whole collected reply is logged a second time to Log.out
            // and the task log. A zero exit code with output sends the reply to the debug log as
            // well.
            if (this.exitCode > 0 && reply.length() > 0) {
                logResponseData(reply);
            } else if (reply.length() > 0) {
                Log.log(Log.debug, reply);
            }
            return this.exitCode;
        } catch (Exception e) {
            // Any exception, including an interrupted sleep or a failed file write, is
            // debug-logged and reported as exit code 1.
            Log.debug(e);
            return 1;
        } finally {
            // Runs on every exit path, including the early return and any exception. The
            // passphrase and script files may not have been written yet; deleting a missing file
            // just returns false.
            if (passwordMethod.equals("PASSPHRASE_FILE")) {
                passFile.delete();
            }
            scriptFile.delete();
        }
    }
    
    /**
     * Wraps the value in single quotes, inside which a POSIX shell treats nothing as special. Each
     * embedded quote becomes '\'' (close, escaped quote, reopen), so a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Puts a caret before each of ^ & | < > ( ) " % ! so cmd passes them through literally. For
     * example, 50%&x becomes 50^%^&x. Spaces are not escaped.
     */
    private static String cmdEscape(String value) {
        return value.replaceAll("([\\^&|<>()\"%!])", "^$1");
    }

    /**
     * Writes one message to Log.out and to the task log file. A logging failure is only
     * debug-logged, so it cannot interrupt handling of the gpg result.
     */
    private void logResponseData(String message) {
        try {
            Log.log(Log.out, message);
            Log.log(this.taskLogFile, message);
        } catch (Exception e) {
            Log.debug(e);
        }
    }
}
