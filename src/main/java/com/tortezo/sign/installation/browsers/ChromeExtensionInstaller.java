/*
 * Configures the base installer for one browser and performs its platform-specific steps. The
 * constructor fills the inherited template fields, choosing a batch launcher on Windows and a bash
 * launcher elsewhere. The overrides register the native messaging host: on Windows through a
 * registry value, and on Linux by copying the manifest JSON into the host folder. They also
 * extract bundled .so libraries from the running jar and point the browser at an update URL for
 * offline install. On Linux the manifest copy needs the JSON that generateExtensionManifest
 * writes, so that step must run first. main parses the options and then runs a silent install or
 * opens the Swing window.
 */
package com.tortezo.sign.installation.browsers;

import com.tortezo.sign.installation.gui.InstallPanel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ChromeExtensionInstaller extends GenericExtensionInstaller
{

	public ChromeExtensionInstaller()
	{
		BROWSER_EXTENSION = "chrome";
		NATIVE_MESSAGING_HOST = "com.tortezo.sign";
		// <TOK_PATH> and <TOK_EXTENSION_ID> are placeholders that generateExtensionManifest
		// replaces with the escaped launcher path and the extension id.
		MANIFEST = "{\n" + 
                "  \"name\": \"" + NATIVE_MESSAGING_HOST + "\",\n" + 
                "  \"description\": \"Apia digital sign\",\n" + 
                "  \"path\": \"<TOK_PATH>\",\n" + 
                "  \"type\": \"stdio\",\n" + 
                "  \"allowed_origins\": [\n" + 
                "    \"chrome-extension://<TOK_EXTENSION_ID>/\"\n" + 
                "  ]\n" + 
                "}";
		
		if (IS_WINDOWS_OS){
			// %* forwards every argument the browser passes to the launcher on to the jar;
			// generateExtensionScript swaps <TOK_PATH> for LOCAL_FOLDER_PATH plus sign.jar.
			SIGN_SCRIPT = "@echo off\n" + 
					"java -jar -Xmx512m \"<TOK_PATH>\" %*";
			SIGN_SCRIPT_NAME = "script.bat";
		}
		else{
			// Set only on the non-Windows branch, marking that the extracted native libraries
			// belong to this platform's install.
			ADD_EXTENSION_LIB  = true;
			
			// <LIB_FOLDER_PATH> is filled with getLibFolderPath() so the JVM can load the
			// extracted .so files, and quoting "$@" keeps arguments that contain spaces intact.
			SIGN_SCRIPT = "#!/bin/bash\n" + 
					"export LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:<LIB_FOLDER_PATH>\"\n" + 
					"export NSS_DEFAULT_DB_TYPE=sql\n" + 
					"java -jar -Xmx512m \"<TOK_PATH>\" \"$@\"";
			SIGN_SCRIPT_NAME = "script_chrome.sh";
		}
		
		LOCALE = ResourceBundle.getBundle("com.tortezo.sign.installation.resources.locale.ExtensionInstaller");
		PROPERTIES = GenericExtensionInstaller.class.getResourceAsStream("/com/tortezo/sign/installation/browsers/ChromeExtensionInstaller.properties");
	}
	
	@Override
	public void addExtensionNativeMessagingHost()throws IOException
	{
		String regKey = null;
		if (IS_WINDOWS_OS)
		{
			// The registry location depends on two flags. A global install on a 64-bit OS uses the
			// Wow6432Node path. A global install on a 32-bit OS uses plain HKLM, and a per-user
			// install always uses HKCU.
			if (IS_GLOBAL_INSTALLATION && ! IS_32bits)
				regKey = "HKLM\\Software\\Wow6432Node\\Google\\Chrome\\NativeMessagingHosts\\" + NATIVE_MESSAGING_HOST;
			else
				regKey = (IS_GLOBAL_INSTALLATION) ? "HKLM\\Software\\Google\\Chrome\\NativeMessagingHosts\\" + NATIVE_MESSAGING_HOST : "HKCU\\Software\\Google\\Chrome\\NativeMessagingHosts\\" + NATIVE_MESSAGING_HOST;
			
			// It's mandatory to remove the user registry key if the installation is global
			if (IS_GLOBAL_INSTALLATION)
			{
				String userRegKey = "HKCU\\Software\\Google\\Chrome\\NativeMessagingHosts\\" + NATIVE_MESSAGING_HOST;
				// executeCommand returns true when the command wrote to stderr, so false here
				// means REG QUERY found the per-user key; it is deleted so that only the
				// machine-wide entry remains.
				if (! executeCommand("REG QUERY \"" + userRegKey + "\"", false))
				{
					//The user registry key exists
					executeCommand("REG DELETE \"" + userRegKey + "\" /f", true);
				}
			}
			
			//Add native messaging host as windows registry key
			executeCommand("REG ADD \"" + regKey + "\" /ve /t REG_SZ /d \"" + LOCAL_FOLDER_PATH + File.separator + NATIVE_MESSAGING_HOST + ".json" + "\" /f", true);
		}
		else
		{
			//System is Linux based
			String nativeMsgPath = null;
			
			if (IS_GLOBAL_INSTALLATION){
				// A global install removes the current user's manifest copy, found under the
				// HOME-based directory that this class's getUserHomeDirectory returns.
				Path currentUserNMFile = Paths.get(getUserHomeDirectory() + File.separator +".config/google-chrome/NativeMessagingHosts" + File.separator + NATIVE_MESSAGING_HOST + ".json");
				Files.deleteIfExists(currentUserNMFile);
				nativeMsgPath = "/etc/opt/chrome/native-messaging-hosts";
			}
			else
				nativeMsgPath = getUserHomeDirectory() + File.separator +".config/google-chrome/NativeMessagingHosts";
			
			//Create the NativeMessagingHosts folder if it's necessary
			File nativeMsgFolder = new File(nativeMsgPath);
			// createDirectories also creates any missing parent folders of the host directory.
			if (! nativeMsgFolder.exists())
				Files.createDirectories(Paths.get(nativeMsgPath));
			
			//Copy NativeMessagingHosts json file to the native messaging hosts folder
			Path source = Paths.get(LOCAL_FOLDER_PATH + File.separator + NATIVE_MESSAGING_HOST + ".json");
			Path destination = Paths.get(nativeMsgFolder + File.separator + NATIVE_MESSAGING_HOST + ".json");
			
			// REPLACE_EXISTING lets a reinstall overwrite an earlier manifest; if the source JSON
			// has not been generated yet, the copy throws NoSuchFileException.
			Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	@Override
	public void addExtensionLibs() throws IOException
	{
		// Extraction runs only on non-Windows, non-32-bit systems; everywhere else the method does
		// nothing.
		if (IS_WINDOWS_OS || IS_32bits)
			return;
		
		JarInputStream jar = null;
		
		try
		{
			//Create the lib folder if it's necessary
			File libFolder = new File(getLibFolderPath());
			// Permissions are adjusted only when the folder is newly created here; an existing
			// folder keeps its current permissions.
			if (! libFolder.exists()){
				libFolder.mkdirs();
				setFilePermissions(libFolder);
			}
			
			// Locates the jar this installer is running from, so its entries can be enumerated to
			// find the bundled libraries.
			URL packageUrl = GenericExtensionInstaller.class.getProtectionDomain().getCodeSource().getLocation();
			
			jar = new JarInputStream(packageUrl.openStream());
			
			for (;;) 
			{
				JarEntry entry = jar.getNextJarEntry();
				
				if (entry == null) 
					break;
				
				String lib = entry.getName();
	
				// For example, "resources/lib/libfoo.so" becomes libName "libfoo.so" and is
				// written to LOCAL_FOLDER_PATH/chromeLib/libfoo.so.
				if (lib.startsWith("resources/lib/") && lib.endsWith(".so"))
				{
					String libName = lib.replace("resources/lib/", "");
					
					String libPath = getLibFolderPath() + File.separator + libName;
					FileOutputStream fos = new FileOutputStream(libPath);
					
					// The bytes come from a fresh classpath resource stream rather than from the
					// jar stream, so the enumeration keeps its position; pipe closes both streams.
					pipe(GenericExtensionInstaller.class.getResourceAsStream("/" + lib), fos);
					
					setFilePermissions(new File(libPath));
				}
			}
		}
		finally
		{
			// Closing in finally releases the jar stream even when a library write throws.
			if (jar != null)
				jar.close();
		}
	}
	
	@Override
	public void extensionOfflineInstallation() throws IOException
	{
		if (IS_WINDOWS_OS)
		{
			String regKey = null;
			// Uses the same 64-bit, 32-bit and per-user key selection as the native messaging
			// host, applied to the Extensions key.
			if (IS_GLOBAL_INSTALLATION && ! IS_32bits)
				regKey = "HKLM\\Software\\Wow6432Node\\Google\\Chrome\\Extensions\\" + EXTENSION_ID;
			else
				regKey = (IS_GLOBAL_INSTALLATION) ? "HKLM\\Software\\Google\\Chrome\\Extensions\\" + EXTENSION_ID : "HKCU\\Software\\Google\\Chrome\\Extensions\\" + EXTENSION_ID;
			
			// It's mandatory to remove the user registry key if the installation is global
			if (IS_GLOBAL_INSTALLATION)
			{
				String userRegKey = "HKCU\\Software\\Google\\Chrome\\Extensions\\" + EXTENSION_ID;
				if (! executeCommand("REG QUERY \"" + userRegKey + "\"", false))
				{
					//The user registry key exists
					executeCommand("REG DELETE \"" + userRegKey + "\" /f", true);
				}
			}
			
			//Add update url as windows registry key
			executeCommand("REG ADD \"" + regKey + "\" /v update_url /t REG_SZ /d \"https://clients2.google.com/service/update2/crx\" /f", true);
		}
		else
		{
			//Sistema Linux
			String extFolder = "/opt/google/chrome/extensions";
			File extensionsFolder = new File(extFolder);
			// createDirectory creates only the last level, so the parent folder must already exist
			// or NoSuchFileException is thrown.
			if (! extensionsFolder.exists())
				Files.createDirectory(Paths.get(extFolder));
			
			String jsonPath = extFolder + File.separator + EXTENSION_ID + ".json";
			// The file is named after EXTENSION_ID and holds only the external update URL;
			// FileWriter overwrites any earlier copy.
			String jsonInstallation = "{\n" + 
					"  \"external_update_url\": \"https://clients2.google.com/service/update2/crx\"\n" + 
					"}";
			
			
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(jsonPath))) {
				bw.write(jsonInstallation);
			}
		}
	}
	
	@Override
	public String getLibFolderPath() {
		// Shared by addExtensionLibs as the extraction target and by generateExtensionScript for
		// the LD_LIBRARY_PATH entry.
		return LOCAL_FOLDER_PATH + File.separator + "chromeLib";
	}
	
	@Override
	public String getUserHomeDirectory() {
		if (IS_WINDOWS_OS)
			return super.getUserHomeDirectory();
		
		// Reads the HOME environment variable instead of the user.home property; it yields null if
		// HOME is unset.
		return System.getenv("HOME");
	}
	
	public static void main(String[] args)
	{
		final GenericExtensionInstaller installer = new ChromeExtensionInstaller();
		// checkOptions returns false only when -help is the first argument, after printing the
		// help text.
		if (! installer.checkOptions(args))
			//Help was requested
			return;
		
		// With -silent anywhere in the arguments, the installer goes straight to InstallPanel and
		// starts installing instead of showing the window.
		if (installer.isSilentInstallation(args))
		{
			InstallPanel iPanel = new InstallPanel(installer, true);
			iPanel.doInstallation(null);
			return;
		}
				
		// The look and feel is set before any component is created; a failure is only printed and
		// the default look is kept.
		try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e){e.printStackTrace();}
		// Swing components are built on the event dispatch thread, which is why createAndShowGUI
		// is queued here instead of being called directly.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				createAndShowGUI(installer);
			}
		});
	}
	
	/**
	 * Copies the data in 1024-byte chunks until read returns -1, then closes both streams, so
	 * callers must not use either stream afterwards.
	 */
	private void pipe(InputStream is, OutputStream os) throws IOException
	{
	    int n;
	    byte[] buffer = new byte[1024];
	    
	    while ((n = is.read(buffer)) > -1) 
	    {
	        os.write(buffer, 0, n);
	    }
	    os.close();
	    is.close();
	}
}
