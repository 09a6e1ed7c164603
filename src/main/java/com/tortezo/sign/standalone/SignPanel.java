/*
 * Second screen: the user chooses a PDF, it is signed on a background worker, and the signed
 * result can then be copied to a chosen folder. Commands arrive as action strings in
 * actionPerformed. CHOOSE_FILE stores source and selectedFilename, INSTALL disables both buttons
 * and starts a Signer, and the Signer's done step sends SAVE_FILE back into actionPerformed when
 * signing produced a file. The shared fields source, selectedFilename, signedFile and task link
 * these steps in that order. If creating the worker throws NoClassDefFoundError, a plain thread
 * runs a different task instead, followed by its own completion callback on the event thread.
 */
package com.tortezo.sign.standalone;

import com.tortezo.sign.Helper;
import com.tortezo.sign.Sign;
import com.tortezo.sign.SignableData;
import com.tortezo.sign.installation.browsers.ChromeExtensionInstaller;
import com.tortezo.sign.installation.gui.ImagePanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

/**
 * The inner panel, where the file to sign is chosen and the signing is started.
 */
public class SignPanel extends JPanel implements ActionListener, PropertyChangeListener {

    private static final long serialVersionUID = -3764050216364223186L;

    /**
     * doInBackground signs the chosen PDF with the user's own key store. done then runs on the
     * event thread: it beeps, re-enables Exit, clears the wait cursor and, when the file was
     * signed, asks where to save it. The sign button stays disabled.
     */
    class Signer extends SwingWorker<Void, Void> {

        /**
         * Holds the log as HTML fragments separated by line breaks; each log call rewrites the
         * whole label from it.
         */
        public String text = "";

        public void log(String msg) {
            text = text.concat(msg + "<br/>");
            // Wrapping the text in html makes the JLabel render the br tags, so several log lines
            // show at once.
            lblLog.setText("<html>" + text + "</html>");
        }

        @Override
        public Void doInBackground() {
            // This setCursor belongs to the enclosing panel, because Signer is an inner class.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            log(LOCALE.getString("lblLog1"));
            SignableData sData = new SignableData();
            sData.setObjetId(selectedFilename);
            // The source path is passed as text for both the data and the temporary path. If no
            // file was chosen, String.valueOf gives the text "null".
            sData.setData(String.valueOf(source));
            sData.setIsPdf(true);
            sData.setFileTmpPath(String.valueOf(source));
            // The default algorithm and digest are filled in only when the shared static algorithm
            // is empty; a non-empty value set elsewhere is kept.
            if (Sign.ALGORITMO.length() == 0) {
                Sign.ALGORITMO = "SHA1withRSA";
                Sign.DIGEST = "SHA1";
            }
            Helper helper = new Helper();
            helper.setLogger(Sign.logger);
            try {
                log(LOCALE.getString("lblLog3"));
                // Only the result's PKCS7 entry is kept, as the signed file path. The
                // second-to-last argument is true when the os.name property starts with Windows.
                // An exception leaves signedFile null, so done skips the save dialog.
                signedFile = helper.sign(sData, "TMP_SIGN_STR", "TMP_PUBLIC_KEY_STR", Sign.certificateId, Sign.apiaServer,
                        null, null, null, "false", null, System.getProperty("os.name").startsWith("Windows"), false).get("PKCS7");
                log(LOCALE.getString("lblSigned"));
            } catch (Exception e) {
                e.printStackTrace();
                log(LOCALE.getString("lblErr5") + " " + e.getMessage());
            } finally {
                // Runs after both success and failure, so removeProvider is called after every
                // attempt.
                helper.removeProvider();
            }
            return null;
        }

        @Override
        public void done() {
            Toolkit.getDefaultToolkit().beep();
            btnExit.setEnabled(true);
            setCursor(null); // turn off the wait cursor
            if (signedFile != null) {
                // Re-enters actionPerformed with a synthetic SAVE_FILE event instead of repeating
                // the save code. done runs on the event thread, so the dialog opens there.
                actionPerformed(new ActionEvent(SignPanel.this, ActionEvent.ACTION_PERFORMED, "SAVE_FILE"));
            }
        }

    }

    private static final ResourceBundle LOCALE = ResourceBundle.getBundle("com.tortezo.sign.standalone.resources.locale.Locale");
    private JButton btnExit;
    private JButton btnSign;
    private JButton btnOpenFile;
    private JLabel lblLog;
    
    /**
     * A new chooser is created for every choose or save.
     */
    private JFileChooser fChooser;
    
    /**
     * The most recent worker. The save step logs through it, so SAVE_FILE relies on a Signer
     * having been created.
     */
    private Signer task;
    
    /**
     * Name of the chosen file; it is reused as the file name of the saved copy.
     */
    private String selectedFilename;
    private File source;
    // path of the signed copy of source, once signed
    private String signedFile;
    
    
    
    
    public SignPanel() {
        setLayout(null);
        setBounds(0, 0, 653, 475);
        
        
        Image img = null;
        
        try {
			img = ImageIO.read(getClass().getResource("/com/tortezo/sign/standalone/resources/banner.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        
        
        JPanel bannerPanel = new ImagePanel(img);
        bannerPanel.setBorder(null);
        bannerPanel.setBounds(507, 0, 141, 60);
        add(bannerPanel);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
        buttonPanel.setBounds(-1, 383, 649, 57);
        add(buttonPanel);
        buttonPanel.setLayout(null);
        
        btnExit = new JButton(LOCALE.getString("btnExit"));
        btnExit.addActionListener(this);
        btnExit.setActionCommand("EXIT");
        btnExit.setBounds(540, 13, 97, 31);
        buttonPanel.add(btnExit);
        
        btnSign = new JButton(LOCALE.getString("btnSign"));
        btnSign.addActionListener(this);
        // The command is INSTALL, which actionPerformed treats as the sign request.
        btnSign.setActionCommand("INSTALL");
        btnSign.setBounds(431, 14, 97, 31);
        buttonPanel.add(btnSign);
        
        
        
        lblLog = new JLabel(LOCALE.getString("lblStartSign"));
        lblLog.setFont(new Font("Tahoma", Font.PLAIN, 14));
        lblLog.setVerticalAlignment(SwingConstants.TOP);
        lblLog.setBounds(22, 124, 604, 246);
        add(lblLog);
        
        
        
        btnOpenFile = new JButton("abrir arch");
        btnOpenFile.addActionListener(this);
        btnOpenFile.setActionCommand("CHOOSE_FILE");
        btnOpenFile.setVerticalAlignment(SwingConstants.TOP);
        btnOpenFile.setBounds(22, 224, 97, 31);
        add(btnOpenFile);
        
        JPanel titlePanel = new JPanel();
        titlePanel.setBackground(Color.WHITE);
        titlePanel.setBounds(-1, 0, 509, 60);
        add(titlePanel);
        titlePanel.setLayout(null);
        
        JLabel lblSubtitle = new JLabel(LOCALE.getString("lblInstallSubTit"));
        lblSubtitle.setBounds(22, 13, 475, 34);
        titlePanel.add(lblSubtitle);
        
        // Focus is requested in a later event, after the constructor has returned and the panel
        // has been added.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                btnSign.requestFocus();
            }
        });
    }


	@Override
	public void actionPerformed(ActionEvent evt) {
		
		String cmd = evt.getActionCommand();
		
		if("EXIT".equals(cmd)) {
			
			System.exit(0);
			
		} else if ("CHOOSE_FILE".equals(cmd)) {

			fChooser = new JFileChooser();
			// Solo aceptamos PDFs
			fChooser.setFileFilter(new PDFFilter());

			// Abrimos la ventana, guardamos la opción seleccionada por el usuario
			int returnVal = fChooser.showOpenDialog(this);
			// Cancelling the dialog leaves the previous source and name unchanged.
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				source = fChooser.getSelectedFile();
				selectedFilename = source.getName();
			}


		} else if ("SAVE_FILE".equals(cmd)) {

			fChooser = new JFileChooser();

			int returnVal = fChooser.showSaveDialog(this);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// Only the dialog's current directory is used, so the copy always keeps the
				// original name. For example, choosing folder out for report.pdf writes
				// out/report.pdf.
				File target = new File(fChooser.getCurrentDirectory() + File.separator + selectedFilename);
				try {
					// An existing file is overwritten. A failed copy is only printed, not shown in
					// the log label.
					Files.copy(Paths.get(signedFile), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					task.log(LOCALE.getString("lblSaved") + " " + target);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} else if("INSTALL".equals(cmd)) {

			// Exit stays off until a completion callback turns it back on; nothing in this class
			// re-enables the sign button.
			btnExit.setEnabled(false);
			btnSign.setEnabled(false);

			try {
				task = new Signer();
				task.addPropertyChangeListener(this);
				task.execute();
			} catch (java.lang.NoClassDefFoundError ncdfe) {

				// Runs the first Runnable on a plain thread, then the second on the event thread.
				wannabeSwingWorker(new Runnable() {
					public String text = "";
					public String message = "";
					public int progress = 0;

					public void log(String msg) {
						message = msg;
						// The label text is built inside the posted runnable, so it changes only
						// on the event thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								text = text.concat(message + "<br/>");
								lblLog.setText("<html>" + text + "</html>");
							}
						});
					}

					@Override
					public void run() {
						setCursor(Cursor
								.getPredefinedCursor(Cursor.WAIT_CURSOR));

						// That's the doInBackground method of a SwingWorker
						log(LOCALE.getString("lblLog1"));

						// Checkear si existe el folder Apia del usuario
						File apiaLocalFolder = new File(
								System.getProperty("user.home") + File.separator + "Apia");

						if (!apiaLocalFolder.exists()) {
							log(LOCALE.getString("lblLog2") + " "
									+ System.getProperty("user.home") + File.separator
									+ "Apia.");

							if (!apiaLocalFolder.mkdir()) {
								log(LOCALE.getString("lblErr2"));
								btnExit.setEnabled(true);
								return;
							}
						}

						BufferedWriter bw = null;

						{
							InputStream is = null;
							OutputStream os = null;
							try {

								log(LOCALE.getString("lblLog3"));

								// Leo archivo de identificación de extensión
								InputStream prpIs = ChromeExtensionInstaller.class
										.getResourceAsStream("/com/tortezo/sign/installation/ChromeExtensionInstaller.properties");
								Properties prp = new Properties();
								prp.load(prpIs);
								// A present extensionID ends the task at once with no further log
								// line. An absent one logs an error and re-enables Exit.
								String extensionID = prp.getProperty("extensionID");

								if (extensionID != null) {
									// A return inside try still runs the finally block, and the
									// callback then follows.
									return;
								}
								log(LOCALE.getString("lblErr3"));
								btnExit.setEnabled(true);

							} catch (IOException e) {
								e.printStackTrace();
								log(LOCALE.getString("lblErr5"));
								btnExit.setEnabled(true);
								return;
							} finally {
								if (bw != null) {
									try {
										bw.close();
									} catch (IOException ioe2) {
									}
								}
								if (is != null) {
									try {
										is.close();
									} catch (IOException ioe2) {
									}
								}
								if (os != null) {
									try {
										os.close();
									} catch (IOException ioe2) {
									}
								}
							}
						}
						}
						}, new Runnable() {
						@Override
						public void run() {
							Toolkit.getDefaultToolkit().beep();
							btnExit.setEnabled(true);
							setCursor(null); // turn off the wait cursor
						}
					});
				}

		}
	}


	/**
	 * Registered on each worker when it starts, but the body is empty.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {


	}
	
	/**
	 * Runs doInBackground on a new thread and returns immediately. callback is queued on the event
	 * thread only if doInBackground returns normally; if it throws, callback is never queued.
	 */
	public static void wannabeSwingWorker(final Runnable doInBackground, final Runnable callback) {

	    Thread backgroundThread = new Thread(new Runnable() {

	        @Override
	        public void run() {
	        	doInBackground.run();
	            // wrap in invokeLater so that anything Swing-related
	            // will happen on the EDT
	            SwingUtilities.invokeLater(callback);
	        }

	    });

	    backgroundThread.start();

	}
}
