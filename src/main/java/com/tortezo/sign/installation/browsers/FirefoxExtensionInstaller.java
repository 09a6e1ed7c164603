/*
 * Sets up and performs the Firefox side of the signing extension install: it fills the inherited
 * template fields, registers the native messaging host manifest, and places the packaged extension
 * .xpi in Firefox's extension folders. The constructor must run first, because the other methods
 * read the fields it assigns, such as NATIVE_MESSAGING_HOST, together with the inherited
 * IS_WINDOWS_OS and IS_GLOBAL_INSTALLATION flags. Each method picks between Windows and Unix
 * paths, and between machine-wide and per-user locations. main either installs silently or opens
 * the installer GUI.
 */
package com.tortezo.sign.installation.browsers;

import com.tortezo.sign.installation.gui.InstallPanel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Specific extension installer for Firefox browser
 */
public class FirefoxExtensionInstaller extends GenericExtensionInstaller {

    /**
     * Class Contructor.
     */
    public FirefoxExtensionInstaller() {

        BROWSER_EXTENSION = "firefox";
        NATIVE_MESSAGING_HOST = "com.tortezo.sign.firefox";
        // The manifest and script templates keep placeholder tokens such as <TOK_PATH>; this class
        // only defines the templates and does not fill the tokens in.
        MANIFEST = "{\n"
                + "  \"name\": \"" + NATIVE_MESSAGING_HOST + "\",\n"
                + "  \"description\": \"Apia digital sign\",\n"
                + "  \"path\": \"<TOK_PATH>\",\n"
                + "  \"type\": \"stdio\",\n"
                + "  \"allowed_extensions\": [\n"
                + "  \"<TOK_EXTENSION_ID>\"\n"
                + "  ]\n"
                + "}";

        if (IS_WINDOWS_OS) { // Windows OS
            SIGN_SCRIPT = "@echo off\njava -jar -Xmx512m \"<TOK_PATH>\" %*"; // java is called from system variable path (it must be installed)
            SIGN_SCRIPT_NAME = "script.bat";
        } else { // Linux OS
            // The Linux script appends the library folder token to LD_LIBRARY_PATH, so a plain
            // java on the PATH can load native libraries from that folder.
            SIGN_SCRIPT = "#!/bin/bash\nexport LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:<LIB_FOLDER_PATH>\"\njava -jar -Xmx512m \"<TOK_PATH>\" \"$@\""; // java is called from system variable path (it must be installed)
            SIGN_SCRIPT_NAME = "script_firefox.sh";
        }

        LOCALE = ResourceBundle.getBundle("com.tortezo.sign.installation.resources.locale.ExtensionInstaller");
        // Get properties resources
        PROPERTIES = GenericExtensionInstaller.class.getResourceAsStream("/com/tortezo/sign/installation/browsers/FirefoxExtensionInstaller.properties");

    }

    /**
     * Registers the native messaging host manifest
     */
    @Override
    public void addExtensionNativeMessagingHost() throws IOException {

        if (IS_WINDOWS_OS) { // Windows OS

            // A global install writes under HKLM for every user, and a per-user install writes
            // under HKCU.
            String regKey = IS_GLOBAL_INSTALLATION ? "HKLM\\Software\\Mozilla\\NativeMessagingHosts\\" + NATIVE_MESSAGING_HOST
                    : "HKCU\\Software\\Mozilla\\NativeMessagingHosts\\" + NATIVE_MESSAGING_HOST;

            if (IS_GLOBAL_INSTALLATION) { // Remove user registry install (Global take preference)

                String userRegKey = "HKCU\\Software\\Mozilla\\NativeMessagingHosts\\" + NATIVE_MESSAGING_HOST;

                // The HKCU key is deleted only when the query call returns false.
                if (!executeCommand("REG QUERY \"" + userRegKey + "\"", false)) {
                    executeCommand("REG DELETE \"" + userRegKey + "\" /f", true);
                }

            }

            // Add registry 
            executeCommand("REG ADD \"" + regKey + "\" /ve /t REG_SZ /d \"" + LOCAL_FOLDER_PATH
                    + File.separator + NATIVE_MESSAGING_HOST + ".json" + "\" /f", true);

        } else { // Unix based OS

            String nativeMsgPath;

            if (IS_GLOBAL_INSTALLATION) { // Firefox Multi-user installation

                Path currentUserNMFile = Paths.get(getUserHomeDirectory() + File.separator + ".mozilla/native-messaging-hosts" + File.separator + NATIVE_MESSAGING_HOST + ".json");
                // Removes the running user's own manifest copy, so that copy cannot stand beside
                // the system-wide one.
                Files.deleteIfExists(currentUserNMFile);

                nativeMsgPath = "/usr/lib/mozilla/native-messaging-hosts";

            } else {
                nativeMsgPath = getUserHomeDirectory() + File.separator + ".mozilla/native-messaging-hosts";
            }

            File nativeMsgFolder = new File(nativeMsgPath);
            if (!nativeMsgFolder.exists()) {
                // createDirectories also creates any missing parent folders.
                Files.createDirectories(Paths.get(nativeMsgPath));
            }

            Path source = Paths.get(LOCAL_FOLDER_PATH + File.separator + NATIVE_MESSAGING_HOST + ".json");
            Path destination = Paths.get(nativeMsgFolder + File.separator + NATIVE_MESSAGING_HOST + ".json");
            // Expects the manifest to already exist in LOCAL_FOLDER_PATH, otherwise Files.copy
            // throws. Any earlier manifest at the destination is overwritten.
            Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);

        }
    }

    /**
     * Installs extension libraries
     */
    @Override
    public void addExtensionLibs() throws IOException {
        // Nothing to be done
    }

    /**
     * Copies the bundled extension package into the Firefox extensions folder
     *
     * @throws IOException
     */
    @Override
    public void extensionOfflineInstallation() throws IOException {

        // This ID becomes a subfolder name under extFolder. It is used only when no direct
        // extensionsPath has been chosen.
        String firefoxAppId = "{ec8030f7-c20a-464f-9b0e-13a3a9e97384}";

        String extFolder = null;
        String extensionsPath = null;
        InputStream xpi = null;

        if (IS_WINDOWS_OS) { // Windows OS

            xpi = GenericExtensionInstaller.class.getResourceAsStream("/resources/firefox_extension_windows.xpi");

            if (IS_GLOBAL_INSTALLATION) { // Global installation

                // On 64-bit Windows, a 32-bit Firefox under ProgramFiles(x86) also gets a copy,
                // followed by the 64-bit ProgramFiles copy.
                if (!IS_32bits) { // System 64b
                    String ff32b = System.getenv("ProgramFiles(x86)") + "/Mozilla Firefox";
                    if (new File(ff32b).exists()) {

                        // Install 32bits version
                        extensionsPath = ff32b + "/browser" + "/extensions";

                        // This copy reads and closes the stream, so a new stream is opened for
                        // the second install.
                        installExtensionXPI(extensionsPath, xpi);
                        
                        // Install 64b version
                        xpi = GenericExtensionInstaller.class.getResourceAsStream("/resources/firefox_extension_windows.xpi");
                    }
                }
                extensionsPath = System.getenv("ProgramFiles") + "/Mozilla Firefox" + "/browser" + "/extensions";

            } else { // Local installation
                extFolder = System.getenv("APPDATA") + File.separator + "Mozilla/Extensions";
            }
        } else { // Unix OS

            if (IS_GLOBAL_INSTALLATION) {
                extFolder = "/usr/lib/mozilla/extensions";
            } else {
                extFolder = getUserHomeDirectory() + File.separator + ".mozilla/extensions";
            }

            xpi = GenericExtensionInstaller.class.getResourceAsStream("/resources/firefox_extension_linux.xpi");

        }

        // Only branches that set extFolder reach here with a null path. For example, a per-user
        // Linux install ends in ~/.mozilla/extensions/<app id>/<EXTENSION_ID>.xpi.
        if (extensionsPath == null) {
            extensionsPath = extFolder + File.separator + firefoxAppId;
        }

        installExtensionXPI(extensionsPath, xpi);
    }

    /**
     * Get library folder path to be added to system lib path
     *
     * @return library folder path, empty on Windows
     */
    @Override
    public String getLibFolderPath() {
        // Empty on Windows, because the batch script has no library token.
        if (IS_WINDOWS_OS) {
            return "";
        } else {
            return "/usr/lib/firefox";
        }
    }

    public static void main(String[] args) {

        final GenericExtensionInstaller installer = new FirefoxExtensionInstaller();

        // Stops without installing when checkOptions rejects the arguments.
        if (!installer.checkOptions(args)) {
            return;
        }

        if (installer.isSilentInstallation(args)) {
            // Install extension
            InstallPanel iPanel = new InstallPanel(installer, true);
            // A silent install runs the InstallPanel logic directly and never shows a window.
            iPanel.doInstallation(null);
            return;
        }

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // If the system look and feel fails to load, the error is printed and the GUI still
            // opens with the default look.
            e.printStackTrace();
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                // The GUI is built on the Swing event dispatch thread through invokeLater.
                createAndShowGUI(installer);
            }
        });

    }

    /**
     * Install Firefox extension
     *
     * @param extensionsPath Firefox extension path
     */
    private void installExtensionXPI(String extensionsPath, InputStream xpi) throws IOException {

        File extensionsFolder = new File(extensionsPath);
        if (!extensionsFolder.exists()) {
            // The return value of mkdirs is ignored, so a folder that cannot be created only shows
            // up later, when the copy fails.
            extensionsFolder.mkdirs();
        }

        Path destination = Paths.get(extensionsFolder + File.separator + EXTENSION_ID + ".xpi");
        // The try-with-resources closes the stream even when no copy happens, which is why the
        // caller opens a new stream for each install.
        try (xpi) {
            // An .xpi that already exists is kept as it is, so a later install does not replace
            // it.
            if (!Files.exists(destination)) {
                Files.copy(xpi, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

}
