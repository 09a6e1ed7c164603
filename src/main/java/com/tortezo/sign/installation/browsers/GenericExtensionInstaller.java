/*
 * Shared base for the browser extension installers. It holds the configuration in public fields
 * that subclass constructors and option parsing fill, and writes the subclass's manifest and
 * launcher templates into the installation folder. It also parses the command line, prints help,
 * opens the Swing entry window and runs OS commands. LOCAL_FOLDER_PATH, set through checkOptions
 * or setLocalFolderPath, prefixes every file written, so it must be set before
 * generateExtensionManifest or generateExtensionScript runs. setExtensionId must also come before
 * the manifest is generated. Subclasses supply the four abstract per-browser steps.
 */
package com.tortezo.sign.installation.browsers;

import com.tortezo.sign.installation.gui.IntroPanel;

import java.awt.Color;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.AccessDeniedException;
import java.util.ResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

public abstract class GenericExtensionInstaller
{
	/**
	 * Evaluated once at class load from the os.name system property.
	 */
	public static final boolean IS_WINDOWS_OS = System.getProperty("os.name").contains("Windows");
	/**
	 * Detected by substring match on os.arch: "amd64" gives false, while "i386" or "i686" gives
	 * true.
	 */
	public static final boolean IS_32bits = System.getProperty("os.arch").contains("x86") || System.getProperty("os.arch").contains("i386") || System.getProperty("os.arch").contains("i686");
	public String BROWSER_EXTENSION;
	public String MANIFEST;
	public String SIGN_SCRIPT;
	public String SIGN_SCRIPT_NAME;
	public InputStream PROPERTIES;
	public String EXTENSION_ID;
	public ResourceBundle LOCALE;
	public boolean ADD_EXTENSION_LIB = false;
	/**
	 * Stays false unless checkGlobalInstallation finds a -global argument.
	 */
	public boolean IS_GLOBAL_INSTALLATION = false;
	public String LOCAL_FOLDER_PATH;
	public String NATIVE_MESSAGING_HOST;
	public String LIB_FOLDER_PATH;
	
	public abstract void addExtensionNativeMessagingHost() throws IOException;
	
	public abstract void extensionOfflineInstallation() throws IOException;
	
	public abstract void addExtensionLibs() throws IOException;
	
	/**
	 * If this returns null, generateExtensionScript leaves the <LIB_FOLDER_PATH> token in the
	 * launcher script unreplaced.
	 */
	public abstract String getLibFolderPath();
	
	/**
	 * The window is a fixed 653 by 469 pixels with a null layout, so IntroPanel must position
	 * itself, and closing the window exits the JVM.
	 */
	protected static void createAndShowGUI(GenericExtensionInstaller extensionClass)
	{
		//Create and set up the window.
        JFrame frame = new JFrame(extensionClass.LOCALE.getString("lblWinTitle"));
        frame.getContentPane().setBackground(Color.WHITE);
        frame.setSize(653, 469);
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        //Icon
		try
		{
			// An IOException while reading the icon is only printed, and the window opens without
			// one.
			Image icon = ImageIO.read(GenericExtensionInstaller.class.getResource("/com/tortezo/sign/installation/resources/icon.png"));
			if (icon != null)
				frame.setIconImage(icon);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		frame.getContentPane().setLayout(null);
		frame.getContentPane().add(new IntroPanel(extensionClass));
		
		//Display the window.
        frame.setVisible(true);
	}
	
	public String getPropertiesFileName()
	{
		// Based on the runtime class, so a ChromeExtensionInstaller instance yields
		// "ChromeExtensionInstaller.properties".
		return this.getClass().getSimpleName() + ".properties";
	}
	
	public void generateExtensionManifest()throws IOException
	{
		String path = LOCAL_FOLDER_PATH.replace("\\", "\\\\") + File.separator + ((IS_WINDOWS_OS) ? "\\" : "") + this.SIGN_SCRIPT_NAME;
		String manifest_str = this.MANIFEST.replace("<TOK_PATH>", path);
		// String.replace throws NullPointerException when EXTENSION_ID is null, so setExtensionId
		// must be called first.
		manifest_str = manifest_str.replace("<TOK_EXTENSION_ID>", EXTENSION_ID);
		
		// FileWriter creates no folders, so the installation folder must already exist; an
		// existing manifest is overwritten.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(LOCAL_FOLDER_PATH + File.separator + this.NATIVE_MESSAGING_HOST + ".json"))) {
			bw.write(manifest_str);
		}
	}
	
	/**
	 * Generate an script to be called from the browser when does the signature process
	 * @throws IOException When the file can't be created
	 */
	public void generateExtensionScript()throws IOException
	{
		String script = SIGN_SCRIPT.replace("<TOK_PATH>", LOCAL_FOLDER_PATH + File.separator + "sign.jar");
		
		// When the template has no such token, as with the Windows batch script, the replace has
		// no effect.
		if (this.getLibFolderPath() != null)
			script = script.replace("<LIB_FOLDER_PATH>", this.getLibFolderPath());
		
		String scriptPath = LOCAL_FOLDER_PATH + File.separator + this.SIGN_SCRIPT_NAME;
		
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(scriptPath))) {
			bw.write(script);
		}
		// Makes the launcher executable so the browser can start it.
		setFilePermissions(new File(scriptPath));
	}
	
	public void setExtensionId(String extensionID)
	{
		this.EXTENSION_ID = extensionID;
	}
	
	public void setLocalFolderPath(String localFolderPath)
	{
		this.LOCAL_FOLDER_PATH = localFolderPath;
	}
	
	public void setGlobalInstallation(boolean isGlobal)
	{
		this.IS_GLOBAL_INSTALLATION = isGlobal;
	}
	
	public String getUserHomeDirectory()
	{
		return System.getProperty("user.home");
	}
	
	protected void setFilePermissions(File f)
	{
		if (f == null)
			return;
		
		
		// The order matters: write access is first removed for everyone and then granted back to
		// the owner only, and swapping the last two calls would leave the file unwritable.
		f.setExecutable(true, false);
		f.setWritable(false, false);
		f.setWritable(true, true);
	}
	
	/**
	 * Show help information to the user
	 */
	private void showHelp()
	{
		StringBuffer msg = new StringBuffer();
		// Capitalises the first letter, so "chrome" becomes "Chrome", for the executable name and
		// the manifest attribute key.
		String browser = Character.toString(this.BROWSER_EXTENSION.charAt(0)).toUpperCase() + this.BROWSER_EXTENSION.substring(1);
		String exeName = "apiaDigitalSignature" + browser + "Installer";
		// This default is replaced by the "<Browser>-Extension-Version" main attribute of the
		// bundled sign.jar manifest; an IOException keeps it.
		String exeVersion = "10.0.0";
		
		JarInputStream jarStream = null;
		try
		{
			jarStream = new JarInputStream(GenericExtensionInstaller.class.getResourceAsStream("/resources/sign.jar"));
			Manifest manifest = jarStream.getManifest();
		    Attributes attributes = manifest.getMainAttributes();
		    exeVersion = attributes.getValue(browser + "-Extension-Version");
		}
		catch(IOException e){}
		finally
		{
			try
			{
				if (jarStream != null)
					jarStream.close();
			}
			catch (IOException e){}
		}
		
		msg.append(this.LOCALE.getString("lblWinTitle") + " (" + browser + ")" + " v" + exeVersion + "\n\n");
		msg.append(this.LOCALE.getString("lblUsage").replace("<EXE_NAME>", exeName) + "\n\n");
		msg.append(this.LOCALE.getString("lblOptions") + ":\n");
		msg.append("  -global\t\t\t" + this.LOCALE.getString("lblGlobalOptDesc") + "\n");
		msg.append("  -silent\t\t\t" + this.LOCALE.getString("lblSilentOptDesc") + "\n");
		msg.append("  -path=<" + this.LOCALE.getString("lblPathOptAbsPath") + ">\t\t" + this.LOCALE.getString("lblPathOptDesc") + "\n");
		
		System.out.println(msg.toString());
	}
	
	
	/**
	 * Returns the value of a given argument
	 * @param args Entry arguments 
	 * @param argName Argument name
	 * @return Argument value
	 */
	private String getArgumentValue(String[] args, String argName)
	{
		// Matches the first argument that starts with argName and returns the text after "=", or
		// the whole argument if there is none. For example, "-path=/opt/x" gives "/opt/x" and
		// "-silent" gives "-silent", so a non-null result also signals that a flag is present.
		if (args == null)
			return null;
		
		for (String arg : args)
		{
			if (arg != null && arg.startsWith(argName))
			{
				String[] values = arg.split("=");
				return (values.length > 1) ? values[1] : values[0]; 
			}
		}
		
		return null;
	}
	
	/**
	 * Check if the installation will be a silent installation
	 * @param args Entry arguments 
	 * @return Whether it's a silent installation or not
	 */
	protected boolean isSilentInstallation(String[] args)
	{
		if (this.getArgumentValue(args, "-silent") != null)
			return true;
		
		return false;
	}
	
	/**
	 * Check if the installation must be global
	 * @param args Entry arguments
	 */
	protected void checkGlobalInstallation(String[] args)
	{
		setGlobalInstallation(this.getArgumentValue(args, "-global") != null);
	}
	
	/**
	 * Check the installation path
	 * @param args Entry arguments
	 */
	protected void checkInstallationPath(String[] args)
	{
		String path = this.getArgumentValue(args, "-path");
		// Without -path, the installation goes into a fixed subfolder of the user's home
		// directory.
		setLocalFolderPath((path != null) ? path : this.getUserHomeDirectory() + File.separator + "Apia");
	}
	
	/**
	 * Process the entry parameters
	 * @param args Entry arguments
	 * @return false if the help was shown, true otherwise
	 */
	protected boolean checkOptions(String[] args)
	{
		// -help is recognised only as the first argument, and the method returns before the path
		// and global settings are applied.
		if (args != null && args.length > 0 && "-help".equals(args[0]))
		{
			this.showHelp();
			return false;
		}
		
		this.checkInstallationPath(args);
		this.checkGlobalInstallation(args);
		
		return true;
	}
	
	protected static boolean executeCommand(String command, boolean throwException) throws IOException
	{
		// The command's stderr is read until the process closes it, and any stderr output counts
		// as failure; the exit code is never examined.
		Process proc = Runtime.getRuntime().exec(command);
		BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
		
        StringBuffer stdErrorBuff = new StringBuffer();
        String line;
        while ((line = stdError.readLine()) != null)
            stdErrorBuff.append(line);
        stdError.close();
        // Standard output is closed unread, and standard input is closed so the command cannot
        // wait for input.
        proc.getInputStream().close();
        proc.getOutputStream().close();
        
        boolean anyError = (stdErrorBuff.length() > 0);
		// A true result means an error occurred; with throwException set, the error is raised as
		// an AccessDeniedException carrying the stderr text and the command.
		if (throwException && anyError)
			throw new AccessDeniedException(stdErrorBuff.toString() + ":\t" + command);
		
		return anyError;
	}
}
