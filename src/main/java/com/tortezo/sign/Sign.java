/*
 * Signs data items listed in the page's applet parameters and posts each signature to the server,
 * telling the page about progress through JavaScript calls. init copies parameters and labels into
 * mostly static fields, builds exactly one of three panels (Windows key store, file picker or NSS
 * token), and sets UICreated. start, startNoBinarySign and startBinarySign then call
 * loadSignableData, which fills signableData, and signData, which signs each item through Helper
 * and may call sendDataToServer. The outcome is held in textMessage1 and signedOK, which are then
 * copied to the panel and to the page. Because most settings are static, they are shared by every
 * instance in the same class loader and keep the values set by the last init.
 */
package com.tortezo.sign;

import com.tortezo.sign.conf.Configuration;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

import org.apache.commons.io.IOUtils;

/**
 * Main class of the applet.  It builds the user interface according to the environment and signs the data
 * indicated in the applet parameters with the chosen certificate (method startSign).<br/>
 * <br/>
 * When the signing process is completed the confirmation button is active and when clicked notifies the page
 * through the javascript function appletConfirm.
 */
public class Sign extends JApplet {

	/**
	 * Source of APPLET_VERSION, TIME_SING_DATA and the CHAR/STRING values used when encoding the
	 * upload; signData builds a separate Configuration to read TIME_OUT.
	 */
	public Configuration conf = new Configuration();

	//////////////////////////////////////////////
	//
	// VARIABLES DE CLASE 
	//
	private static final long serialVersionUID = 8490773861078853385L;
	/**
	 * Starts false; while it stays false, signData sends results at once whatever TIME_SING_DATA
	 * says.
	 */
	public boolean isRunning = false;
	/**
	 * Upper bound, exclusive, on the N in hash_data_N that loadSignableData scans. init replaces
	 * it with maxFiles when that is present; a non-numeric value makes Integer.parseInt throw out
	 * of init.
	 */
	private static int MAX_SIGNATURES = 20;
	/**
	 * Becomes true only in sendDataToServer() and false again in notSaved. It decides whether
	 * Confirm is enabled and is passed to appletConfirm and appletClose.
	 */
	private boolean signedOK = false;

	// atributos necesarios para definir el log
	public static Logger logger;

	// Identificador de certificado
	public static String certificateId = "";
	
	// Servidor Apia
	public static String apiaServer = "";

	public static String CAMPO_CLAVE = "";
	public static String ROOT_CAs = "";

	public static String ALGORITMO = "";

	public static String DIGEST = "";

	public static String KEY_FACTOR = "";
	
	/**
	 * The route cookie is added to the Cookie header only when both the name and the value are
	 * non-empty.
	 */
	public static String routeCookie = "";
	public static String routeCookieValue = "";

	/**
	 * Rebuilt by every loadSignableData call and null until the first one, so signData must not
	 * run before a load.
	 */
	Collection<SignableData> signableData = null;

	//////////////////////////////////////////////
	//
	// VARIABLES DE INSTANCIA
	//
	public Helper helper = new Helper();

	/**
	 * Page-supplied texts; each stays null when its parameter is absent.
	 */
	public static String LBL_COMP_TASK = null;
	public static String LBL_EXIT = null;
	public static String LBL_CONTINUE = null;
	public static String LBL_PWD = null;
	public static String LBL_NO_TOKEN = null;
	public static String LBL_WRONG_PASS = null;
	public static String LBL_TOKEN_REMOVED = null;
	public static String LBL_TITLE = null;
	public static String LBL_SELECT_CERTS = null;
	public static String LBL_APPLET_SIGN_OK = null;
	public static String LBL_NO_CERTS = null;
	public static String LBL_PREPARING_SIGN = null;

	public static String ACTION_CONTINUE = "ACTION_CONTINUE";
	public static String ACTION_CONFIRM = "ACTION_CONFIRM";
	public static String ACTION_EXIT = "ACTION_EXIT";

	/**
	 * Selects ETokenPanel in createGUI, but only when Windows-MY is not available and no file
	 * picker was requested.
	 */
	public static boolean NSS_ETOKEN = false;
	/**
	 * Holds ";name=value" built in init, which is inserted before any query string of download and
	 * upload URLs and rewritten into the Cookie header. It stays empty when no sessionId parameter
	 * is given.
	 */
	public static String sessionId = "";
	public static String sessionIdName = "jsessionid";

	/**
	 * Server path for the time check; while null, signData skips the check.
	 */
	public static String checkTime = null;
	public static String checkTimeMSG = null;
	/**
	 * Overridden only by a non-empty parameter; Boolean.parseBoolean gives false for anything but
	 * "true" in any case.
	 */
	public static boolean validateWithCAinServer = true;
	public static String getServerTimeForPKCS7 = null;

	// Variables para la interfaz HTML
	public static String browser = "";
	/**
	 * Gates callJS; set only when the parameter equals "TRUE" ignoring case.
	 */
	public static boolean useHTMLInterface = false;

	/**
	 * Last message for the user. signData and sendDataToServer overwrite it with the success
	 * label, a configured error text or an exception message, and startSign copies it to the
	 * panel.
	 */
	public String textMessage1 = "";

	public static String couldNotSignMessage = "";

	public static String generalSignErrorMessage = "";

	/**
	 * Sent as the rootCA form parameter on both upload paths.
	 */
	public static String validatedWithRootCA = "";
	
	//////////////////////////////////////////////
	//
	// ATRIBUTOS PARA LA VERSION DE WINDOWS
	//
	public static boolean isWindows = true;
	/**
	 * Only one of the three panels is built by createGUI. startSign, startBinarySign and the
	 * button handlers test them in the order browse, windows, eToken.
	 */
	BrowsePanel browsePanel;
	WindowsPanel windowsPanel;
	ETokenPanel eTokenPanel;
	boolean hasCertsLinux = false;
	/**
	 * Set at the end of createGUI; start polls it before touching windowsPanel.
	 */
	boolean UICreated = false;
	public static boolean usePicker = false;

	/**
	 * Millisecond timestamp taken when the instance is created. It identifies this applet run to
	 * the page in appletConfirm/appletClose and to the server when appletToken is on.
	 */
	private String appletTokenId = String.valueOf(new Date().getTime());
	public static boolean appletToken;

	static String crlf = "\r\n";
	static String twoHyphens = "--";
	static String boundary = "*****";

	static {
		// Setting this property makes libraries that use commons-logging log nothing; the class's
		// own output goes through the shared java.util.logging logger instead.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
		logger = Logger.getLogger("MyLog");
	}
	//////////////////////////////////////////////
	//
	// METODOS PUBLICOS
	//
	@Override
	public void init() {

		// ////////////////////////////
		// inicializa parte grafica por
		// mas que se valla a reemplazar
		// por html

		String param = getParameter("useHTMLInterface");
		// Must be set before the first callJS, because callJS returns at once while
		// useHTMLInterface is false.
		if(param != null && "TRUE".equals(param.toUpperCase())) {
			useHTMLInterface = true;
		}

		callJS("initGUI","");
		try {
			FileHandler fh;
			// Appends to a log file in the user's home directory. If the file cannot be opened,
			// the trace is printed and init goes on without the file handler.
			fh = new FileHandler(System.getProperty("user.home") + File.separator + "/apiaAppletLogFile.log", true);
			logger.addHandler(fh);

			logger.setLevel(Level.ALL);
			SimpleFormatter formatter = new SimpleFormatter();
			fh.setFormatter(formatter);
			logger.log(Level.INFO, "Logger Started");
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		logger.log(Level.INFO, "isRunning: " + isRunning);
		if (!isRunning) {
			logger.log(Level.INFO, "Applet started");
		} else {
			isRunning = true;
			logger.log(Level.INFO, "Applet already started");
		}

		String version = System.getProperty("java.version");
		logger.log(Level.INFO, "JAVA Version: " + version);
		logger.log(Level.INFO, "APPLET Version: " + conf.getParam("APPLET_VERSION"));
		logger.log(Level.INFO, "DATE - TIME: " + getFechayHora());

		CAMPO_CLAVE = getParameter("campoClave");
		ROOT_CAs = getParameter("rootCAs");
		ALGORITMO = getParameter("algoritmo");
		KEY_FACTOR = getParameter("key_factor");
		DIGEST = getParameter("digest");

		// Missing or empty algorithm, digest and key-factor parameters fall back to the
		// SHA1withRSA / SHA1 / RSA defaults.
		if (ALGORITMO == null || ALGORITMO.length() == 0){
			ALGORITMO = "SHA1withRSA";
		}

		if (DIGEST == null || DIGEST.length() == 0){
			DIGEST = "SHA1";
		}

		if (KEY_FACTOR == null || KEY_FACTOR.length() == 0){
			KEY_FACTOR = "RSA";
		}
		
		routeCookie = getParameter("routeCookie");
		routeCookieValue = getParameter("routeCookieValue");

		logger.log(Level.INFO, "Algorithm : " + ALGORITMO);
		logger.log(Level.INFO, "Key Factor : " + KEY_FACTOR);
		logger.log(Level.INFO, "Digest : " + DIGEST);

		// An empty maxFiles keeps the current limit, which starts at 20.
		if (getParameter("maxFiles") != null && getParameter("maxFiles").length() > 0) {
			MAX_SIGNATURES = Integer.parseInt(getParameter("maxFiles"));
		}

		LBL_APPLET_SIGN_OK = getParameter("lblAppletSignOK");

		LBL_COMP_TASK = getParameter("lblCompTask");
		LBL_EXIT = getParameter("lblExit");

		LBL_CONTINUE = getParameter("lblContinue");
		LBL_PWD = getParameter("lblCertPwd");
		LBL_NO_TOKEN = getParameter("lblNoToken");
		LBL_WRONG_PASS = getParameter("lblWrongPass");
		LBL_TOKEN_REMOVED = getParameter("lblTokenRemoved");
		LBL_TITLE = getParameter("lblTitle");
		LBL_SELECT_CERTS = getParameter("lblSelectCerts");
		LBL_NO_CERTS = getParameter("lblNoCerts");
		LBL_PREPARING_SIGN = getParameter("lblAppletPrepareSign");
		generalSignErrorMessage = getParameter("lblAppletSignErr");
		couldNotSignMessage = getParameter("lblAppletCantSign");
		helper.setMSG_CERT_NOT_CA(getParameter("lblAppletCertNotCA"));
		helper.setMSG_CERT_NOT_FOUND(getParameter("lblAppletCertNotFound"));
		helper.setMSG_CERT_EXPIRED(getParameter("lblAppletCertExpired"));
		helper.setMSG_CERT_NOT_YET_VALID(getParameter("lblAppletCertNotYetValid"));
		helper.setMSG_CRL_EXPIRED(getParameter("lblAppletCRLExpired"));
		helper.setMSG_CERT_REVOKED(getParameter("lblAppletCertRevoked"));
		helper.setMSG_CERT_INVALID_PASSWORD(getParameter("lblAppletCertInvPwd"));

		
		// Only the exact text "false" turns case-sensitive search off; a missing or other value
		// keeps it on.
		if("false".equals(getParameter("caseSensitiveSearch"))) {
			helper.setCaseSensitiveSearch(false);
		} else {
			helper.setCaseSensitiveSearch(true);
		}

		usePicker = "true".equalsIgnoreCase(getParameter("filePicker"));
		// NSS_ETOKEN is touched only when the parameter is non-empty, and then it is true only for
		// exactly "true".
		if (getParameter("NSSeToken") != null && !"".equals(getParameter("NSSeToken"))) {
			NSS_ETOKEN = "true".equals(getParameter("NSSeToken"));
		}

		if (getParameter("sessionIdName") != null && !"".equals(getParameter("sessionIdName"))) {
			sessionIdName = getParameter("sessionIdName");
		}

		if (getParameter("sessionId") != null && !"".equals(getParameter("sessionId"))) {
			// For example, sessionIdName "jsessionid" and sessionId "ABC" give ";jsessionid=ABC".
			sessionId = ";" + sessionIdName + "=" + getParameter("sessionId");
		}

		if (getParameter("checkTime") != null && !"".equals(getParameter("checkTime"))) {
			checkTime = getParameter("checkTime");
		}

		if (getParameter("checkTimeMSG") != null && !"".equals(getParameter("checkTimeMSG"))) {
			checkTimeMSG = getParameter("checkTimeMSG");
		}

		if (getParameter("getServerTimeForPKCS7") != null && !"".equals(getParameter("getServerTimeForPKCS7"))) {
			getServerTimeForPKCS7 = getParameter("getServerTimeForPKCS7");
		}

		if (getParameter("validateWithCAinServer") != null && !"".equals(getParameter("validateWithCAinServer"))) {
			validateWithCAinServer = Boolean.parseBoolean(getParameter("validateWithCAinServer"));
		}

		appletToken = "true".equals(getParameter("appletToken"));

		checkCertDate = getParameter("checkCertDate");

		certificateId = getParameter("certificateId");
		URL url = getCodeBase();
		String protocol = url.getProtocol();
		String host = url.getHost();
		String port = "";
		if(url.getPort() > 0) {
			port = ":" + url.getPort();
		}
		apiaServer = protocol+"://"+host+port+getParameter("apiaServer");
		
		dataReceptor = getParameter("dataReceptor");
		timeURL = getParameter("timeURL");
		revListURL = getParameter("revListURL");
		
		customTokenDriver = getParameter("customTokenDriver");
		
		logger.log(Level.INFO, "useHTMLInterface: " + useHTMLInterface);

		// Runs last so the panels are built with the labels and flags read above.
		createGUI();
	}

	/**
	 * Method that invokes the signing method in the applet.
	 */
	@Override
	public void start() {
		// Signing starts here only for the layouts that createGUI builds with a WindowsPanel. For
		// the file picker and the eToken panel nothing is signed until startSign,
		// startNoBinarySign or startBinarySign is called.
		logger.log(Level.INFO, "isWindows:" + isWindows);
		logger.log(Level.INFO, "usePicker:" + usePicker);

		// This condition matches exactly the two createGUI branches that create windowsPanel, so
		// windowsPanel is non-null once UICreated is set.
		if (isWindows
				|| (!isWindows && !usePicker && !NSS_ETOKEN)) {
			// Polls every 100 ms until createGUI has finished; an interrupt is only printed and
			// the loop goes on.
			while (!UICreated) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			windowsPanel.setMessages(LBL_PREPARING_SIGN);
			callJS("changeContent",LBL_PREPARING_SIGN);
			try {
				// Null alias and password are passed on unchanged to Helper.sign.
				startSign(null, null);
			} catch (Exception e) {
				e.printStackTrace();
				// startSign handles signing failures itself, so an exception here comes from
				// loading the data, for example a failed PDF download.
				textMessage1 = e.getMessage();
			}
		}
	}

	/**
	 * Method that constructs the main window.
	 */
	private void createGUI() {

		// Replaces the initial true with whether the Windows-MY key store actually loads; start
		// reads the new value.
		isWindows = checkWindowsMY();

		if (isWindows) {
			callJS("createAutoStartPanel","");
			createAutoStartPanel();
		} else if (usePicker) {
			callJS("createBrowsePanel","");
			createBrowsePanel();
		} else if (NSS_ETOKEN) {
			callJS("createETokenPanel","");
			createETokenPanel();
		} else {
			callJS("createAutoStartPanel","");
			createAutoStartPanel();
		}

		UICreated = true;

		logger.log(Level.INFO, "User Interface Created");
	}

	/**
	 * Method that constructs the windows UI.
	 */
	private void createAutoStartPanel() {
		logger.log(Level.INFO, "createAutoStartPanel");

		windowsPanel = new WindowsPanel();
		windowsPanel.setTitle(LBL_TITLE);
		windowsPanel.setMessages("");
		callJS("changeContent","");
		windowsPanel.setCompleteButtonLabel(LBL_COMP_TASK);
		windowsPanel.setExitButtonLabel(LBL_EXIT);
		windowsPanel.setParentApplet(this);
		getContentPane().add(windowsPanel, BorderLayout.CENTER);
		logger.log(Level.INFO, "createAutoStartPanel >>>> OK");
	}

	/**
	 * Method that constructs the file browse UI.
	 */
	private void createBrowsePanel() {
		logger.log(Level.INFO, "CreateBrowsePanel");

		browsePanel = new BrowsePanel();
		browsePanel.setTitle(LBL_TITLE);
		browsePanel.setMessages("");
		browsePanel.setBrowseLabel("Certificado");
		browsePanel.setBrowseButtonLabel("Buscar");
		browsePanel.setContinueButtonLabel(LBL_CONTINUE);
		browsePanel.setCompleteButtonLabel(LBL_COMP_TASK);
		browsePanel.setExitButtonLabel(LBL_EXIT);
		browsePanel.setParentApplet(this);
		getContentPane().add(browsePanel, BorderLayout.CENTER);
		logger.log(Level.INFO, "CreateBrowsePanel >>>> OK");
	}

	/**
	 * Method that constructs the ETOKEN UI.
	 */
	private void createETokenPanel() {
		logger.log(Level.INFO, "CreateETokenPanel");

		eTokenPanel = new ETokenPanel();
		eTokenPanel.setTitle(LBL_TITLE);
		eTokenPanel.setMessages("");
		callJS("changeContent","");
		// When a token is already loaded, the password field is hidden in both the Swing panel and
		// the HTML page.
		if (helper.isETokenLoaded()) {
			eTokenPanel.hidePasswordField();
			callJS("hidePasswordField","");
		}
		eTokenPanel.setContinueButtonLabel(LBL_CONTINUE);
		eTokenPanel.setCompleteButtonLabel(LBL_COMP_TASK);
		eTokenPanel.setExitButtonLabel(LBL_EXIT);
		eTokenPanel.setParentApplet(this);
		getContentPane().add(eTokenPanel, BorderLayout.CENTER);
		logger.log(Level.INFO, "CreateETokenPanel >>>> OK");
	}


	/**
	 * Ejecuta funciones javascript requeridas para hacer accesible el applet
	 * @param message
	 */
	public void callAccesibilityJS(String message) {

		// Works like callJS but ignores useHTMLInterface and always calls changeAriaLabel. When no
		// JSObject is available it falls back to a javascript: URL; any failure in either route is
		// ignored.
		netscape.javascript.JSObject win = null;

		try {
			win = netscape.javascript.JSObject.getWindow(this);
			logger.log(Level.INFO, "JSObject OK");
		} catch(Exception ex) {
			logger.log(Level.INFO, "Could not retrieve JSObject, trying alternative");
		}

		if(win != null) {
			try {
				win.call("changeAriaLabel", new String[] {message});
			} catch(Exception e) {
			}
		}
		// alternate execution method
		else {
			try {
				// The message goes through toJsStringLiteral so that it reaches changeAriaLabel as
				// a single string argument.
				getAppletContext().showDocument(new java.net.URL("javascript:changeAriaLabel(" + toJsStringLiteral(message) + ");"));
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Ejecuta una llamada a una funcion javascript con un parametro String
	 * @param fnc
	 * @param param
	 */
	public void callJS(String fnc, String param) {

		// With the Swing interface, every page mirror call is a no-op.
		if(!useHTMLInterface) {
			return;
		}

		netscape.javascript.JSObject win = null;

		try {
			win = netscape.javascript.JSObject.getWindow(this);
			logger.log(Level.INFO, "JSObject OK");
		} catch(Exception ex) {
			logger.log(Level.INFO, "Could not retrieve JSObject, trying alternative");
		}

		if(win != null) {
			try {
				win.call(fnc, new String[] {param});
			} catch(Exception e) {
			}
		}
		// alternate execution method
		else {
			try {
				// The fallback builds a javascript: URL. Only the argument is escaped; the
				// function name is inserted as given.
				getAppletContext().showDocument(new java.net.URL("javascript:"+fnc+"(" + toJsStringLiteral(param) + ");"));
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Builds a javascript string literal holding the given text, so that it reaches the page
	 * function as a plain string argument.
	 * @param text
	 * @return
	 */
	private static String toJsStringLiteral(String text) {
		if (text == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}
	/**
	 * Method that fires an Event in the navigator indicating the process has finished.
	 */
	public void fireComplete() {

		netscape.javascript.JSObject win = null;

		try {
			win = netscape.javascript.JSObject.getWindow(this);
			logger.log(Level.INFO, "JSObject OK");
		} catch(Exception ex) {
			logger.log(Level.INFO, "Could not retrieve JSObject, trying alternative");
		}

		if(win != null) {
			try {
				// Both arguments are passed as strings: "true" or "false" and the timestamp id.
				win.call("appletConfirm", new String[] { String.valueOf(signedOK), appletTokenId });
			} catch(Exception e) {
			}
		}
		// alternate execution method
		else {
			try {
				// In the URL form both values are written without quotes; that works because one
				// is a boolean and the other is all digits.
				getAppletContext().showDocument(new java.net.URL("javascript:appletConfirm(" + signedOK + ", " + appletTokenId + ");"));
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Same two routes as fireComplete, but calls the page function appletClose.
	 */
	public void fireExit() {

		netscape.javascript.JSObject win = null;

		try {
			win = netscape.javascript.JSObject.getWindow(this);
			logger.log(Level.INFO, "JSObject OK");
		} catch(Exception ex) {
			logger.log(Level.INFO, "Could not retrieve JSObject, trying alternative");
		}

		if(win != null) {
			try {
				win.call("appletClose", new String[] { String.valueOf(signedOK), appletTokenId});
			} catch(Exception e) {
			}
		}
		// alternate execution method
		else {
			try {
				getAppletContext().showDocument(new java.net.URL("javascript:appletClose(" + signedOK + ", " + appletTokenId + ");"));
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Method that starts the signing process.
	 * @param certName String: indicates the Alias of the certificate used for signing.
	 * @param pwd String: indicates the password for the certificate.
	 */
	public void startSign(String certName, String pwd) throws Exception
	{
		// Loads the items, signs them, then copies textMessage1 and signedOK to whichever panel
		// exists and to the page. Exceptions reach the caller only from loading the data, since
		// signData catches its own.
		logger.log(Level.INFO, "startSign method, certName: " + certName);

		logger.log(Level.INFO, "Certificate identification key: " + certificateId);
		logger.log(Level.INFO, "Apia server: " + apiaServer);

		loadSignableData();

		signData(certName, pwd);

		if (browsePanel != null) {
			browsePanel.setMessages(textMessage1);
			callJS("changeContent",textMessage1);
			if (signedOK) {
				browsePanel.enableConfirm();
				callJS("enableConfirm","");
			} else {
				browsePanel.disableConfirm();
				callJS("disableConfirm","");
			}
		} else if (windowsPanel != null) {
			windowsPanel.setMessages(textMessage1);
			callJS("changeContent",textMessage1);
			if (signedOK) {
				windowsPanel.enableConfirm();
				callJS("enableConfirm","");
			} else {
				windowsPanel.disableConfirm();
				callJS("disableConfirm","");
			}
		} else if (eTokenPanel != null) {
			eTokenPanel.setMessages(textMessage1);
			callJS("changeContent",textMessage1);
			if (signedOK) {
				eTokenPanel.enableConfirm();
				callJS("enableConfirm","");
			} else {
				eTokenPanel.disableConfirm();
				callJS("disableConfirm","");
			}
		}

	}

	/**
	 * Loads the hash_data_N / obj_id_N / is_pdf_N / out_url_N items; a PDF item is downloaded to a temporary file.
	 */
	private void loadSignableData() throws IOException {
		// Scans indices 0 to MAX_SIGNATURES-1 and skips gaps and empty values instead of stopping.
		// For example, with maxFiles 3 and only hash_data_0 and hash_data_2 set, two items load.
		signableData = new ArrayList<SignableData>();
		for(int i=0;i<MAX_SIGNATURES;i++){
			if(getParameter("hash_data_"+i) != null) {

				SignableData sData = new SignableData();

				if(!getParameter("hash_data_"+i).equals("")){
					logger.log(Level.INFO, "Loading objId: "+getParameter("obj_id_"+i)+" with data : "+getParameter("hash_data_"+i)+" is_pdf : "+getParameter("is_pdf_"+i));
					sData.setObjetId(getParameter("obj_id_"+i));
					sData.setData(getParameter("hash_data_"+i));
					sData.setIsPdf("true".equals(getParameter("is_pdf_"+i)));
					// For a PDF, hash_data holds a server path: the file is downloaded and
					// out_url_N becomes its upload target. Other items keep hash_data as the data
					// to sign.
					if(sData.getIsPdf()){
						try {
							String url = apiaServer+sData.getData();
							int index = url.indexOf('?');
							// The session suffix goes before the query. For example,
							// "/doc.pdf?x=1" becomes ".../doc.pdf;jsessionid=ABC?x=1"; the index
							// is never 0 because apiaServer comes first.
							if(index > 0) {
								url = url.substring(0, index) + sessionId + url.substring(index);
							} else {
								url = url + sessionId;
							}
							sData.setFileTmpPath(TempFileManager.downloadFile(url));
						} catch (IOException e) {
							logger.log(Level.SEVERE, "Error download file at : "+getParameter("hash_data_"+i));
							e.printStackTrace();

							// A failed download is rethrown, so the remaining items are not loaded
							// and nothing is signed.
							throw e;
						}
						String outUrl = apiaServer+getParameter("out_url_"+i);

						sData.setOutURL(outUrl);
					}

					signableData.add(sData);
				}
			}
		}

	}

	/**
	 * Logs and returns a fixed string; it touches no state.
	 */
	public String testPrevio() {
		logger.log(Level.INFO, "test previo");
		return "desde Sign.java";
	}
	
	/**
	 * Method that starts the signing process with the bytes of a certificate.
	 * @param certificate String: contains the bytes corresponding with a certificate.  It is Base64 encoded; anything up to the first comma is discarded.
	 * @param password String: indicates the password for the certificate.
	 */
	public void startBinarySign(String certificate, String password) {

		logger.log(Level.INFO, "startBinarySign method");

		logger.log(Level.INFO, "Certificate identification key: " + certificateId);
		logger.log(Level.INFO, "Apia server: " + apiaServer);

		// Parameters are stored in fields so the privileged action can read them. doPrivileged
		// runs the work with the applet's own permissions rather than those of the calling page
		// script.
		certificate_aux = certificate;
		password_aux = password;

		AccessController.doPrivileged(new PrivilegedAction<AccessController>(){
			@Override
			public AccessController run() {

				try {
					loadSignableData();
					// Drops everything up to the first comma, such as a data-URL header. Without a
					// comma, indexOf gives -1, the start index becomes 0 and the whole string is
					// kept.
					certificate_aux = certificate_aux.substring(certificate_aux.indexOf(",")+1);
					// The remaining text is turned into the certificate bytes that signData passes
					// to Helper.sign in place of an alias.
					byte[] cert_aux = (new Parser()).decode(certificate_aux);
					signData(cert_aux, password_aux);							
				}
				catch (Exception e) {
					e.printStackTrace();
					logger.log(Level.INFO, "error: " + e.getMessage());
					textMessage1 = e.getMessage();
				}
				return null; // nothing to return
			}
		});


		// This panel update runs after the privileged action, even when loading failed, so the
		// failure message in textMessage1 is shown.
		if (browsePanel != null) {
			browsePanel.setMessages(textMessage1);
			callJS("changeContent",textMessage1);
			if (signedOK) {
				browsePanel.enableConfirm();
				callJS("enableConfirm","");
			} else {
				browsePanel.disableConfirm();
				callJS("disableConfirm","");
			}
		} else if (windowsPanel != null) {
			windowsPanel.setMessages(textMessage1);
			callJS("changeContent",textMessage1);
			if (signedOK) {
				windowsPanel.enableConfirm();
				callJS("enableConfirm","");
			} else {
				windowsPanel.disableConfirm();
				callJS("disableConfirm","");
			}
		} else if (eTokenPanel != null) {
			eTokenPanel.setMessages(textMessage1);
			callJS("changeContent",textMessage1);
			if (signedOK) {
				eTokenPanel.enableConfirm();
				callJS("enableConfirm","");
			} else {
				eTokenPanel.disableConfirm();
				callJS("disableConfirm","");
			}
		}
	}
	

	/**
	 * Hand-off fields shared by startBinarySign and startNoBinarySign; each call overwrites them.
	 */
	String certificate_aux;

	String password_aux;


	
	/**
	 * Privileged wrapper around startSign. If startSign throws, its panel update is skipped, and
	 * only textMessage1 holds the error.
	 */
	public void startNoBinarySign(String certName, String pwd) {
		certificate_aux = certName;
		password_aux = pwd;

		AccessController.doPrivileged(new PrivilegedAction<AccessController>(){
			@Override
			public AccessController run() {

				try {
					startSign(certificate_aux, password_aux);							
				}
				catch (Exception e) {
					e.printStackTrace();
					textMessage1 = e.getMessage();
				}
				return null; // nothing to return
			}
		});
	}

	//////////////////////////////////////////////
	//
	// METODOS PRIVADOS
	//
	/**
	 * Method that actually signs the loaded data with the indicated certificate and sends the results to the server.
	 * @param certificate Object: the alias of the certificate or its bytes.
	 * @param pwd String: indicates the password for the certificate.
	 */
	private void signData(Object certificate,String pwd){

		// certificate is either an alias String or the certificate bytes; Helper.sign receives it
		// as given.
		try{

			logger.log(Level.INFO,"Check JDK");

			logger.log(Level.INFO,"Start signing process");

			long signStart =  System.currentTimeMillis();

			// Sends a GET to apiaServer/checkTime?clientTime=<ms>. A body equal to "ERROR",
			// ignoring case, aborts with checkTimeMSG; any other body, including an empty one,
			// lets signing go on.
			if (checkTime != null) {
				try
				{
					logger.log(Level.INFO, "Checking server time...");
					InputStream is = Helper.getUrlInputStream(apiaServer+"/"+checkTime+"?clientTime="+System.currentTimeMillis());


					StringBuffer str = new StringBuffer();
					String inputLine;

					try (BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
						while ((inputLine = in.readLine()) != null)
							str.append(inputLine);
					}

					if ("ERROR".equalsIgnoreCase(str.toString())) {
						throw new Exception(checkTimeMSG);
					}
				}
				catch (MalformedURLException e) {
					logger.log(Level.SEVERE, "ERROR: Sign.checkTime(): " + e.getMessage());
					throw new Exception(e);
				}
				catch (IOException e) {
					logger.log(Level.SEVERE, "ERROR: Sign.checkTime(): " + e.getMessage());
					throw new Exception(e);
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "ERROR: Sign.checkTime(): " + e.getMessage());
					throw e;
				}
			}

			// Keys under which Helper.sign returns the signature and the public key in its result
			// table.
			String signField = "TMP_SIGN_STR";
			String publicKeyField = "TMP_PUBLIC_KEY_STR";

			boolean result = false;

			helper.setLogger(logger);

			// Signs items in list order. The first result other than "OK" throws
			// generalSignErrorMessage, so later items are not signed and nothing is sent.
			for (SignableData sData : signableData) {

				Hashtable<String, String> htResult = helper.sign(sData, signField, publicKeyField, certificateId,
						apiaServer, certificate, pwd, revListURL,
						checkCertDate, timeURL, isWindows, 
						usePicker);

				logger.log(Level.INFO,"Sign result for "+sData.getObjetId()+" : "+htResult.get("RESULT"));

				sData.setResult(htResult.get("RESULT"));

				if (!htResult.get("RESULT").equals("OK")) {
					throw new Exception(generalSignErrorMessage);
				}

				sData.setPublicKey(htResult.get(publicKeyField));
				sData.setSignature(htResult.get(signField));
				sData.setSerialNumber(htResult.get("serialNumber"));
				sData.setPKCS7(htResult.get("PKCS7"));
				sData.setCertEndDate(htResult.get("certEndDate"));

				// True once at least one item was signed. With no items loaded it stays false, and
				// the user gets couldNotSignMessage.
				result = true;
			}

			// The provider is removed on this path and again in the catch, so both the normal and
			// the failing path release it.
			helper.removeProvider();

			logger.log(Level.INFO, "[GG] Se quito el provider");
			if (result) {

				long signEnd = System.currentTimeMillis();

				long signTime = signEnd - signStart;

				long timeSignData = Long.parseLong(conf.getParam("TIME_SING_DATA"));
				logger.log(Level.INFO, "Sign Time: " + timeSignData / 1000 + " Seconds.");
				// TIME_SING_DATA is in milliseconds. With 0 the results are always sent; otherwise
				// they are sent only while isRunning is false. If isRunning is true, nothing is
				// sent, and a fast signature is only logged, for example 1200 ms against a limit
				// of 3000.
				if(timeSignData == 0){
					sendDataToServer();
				} else if (!isRunning) {
					sendDataToServer();
				} else if (signTime < timeSignData) {
					logger.log(Level.INFO, "----------------------------------");
					logger.log(Level.INFO, "Ojo: Se firmo muy rapido!!!!!!!!!!");
					logger.log(Level.INFO, "----------------------------------");
				}
				// ////////////////////////
				// escucho el tiempo de la aplicacion para la finalizacion
				// /////////////////////////

				long timeOut = Long.parseLong(new Configuration().getParam("TIME_OUT"));

				// A non-zero TIME_OUT starts a ThreadTimeOut thread after signing succeeds.
				if(timeOut != 0){

					ThreadTimeOut tto = new ThreadTimeOut("CloseAppletThread");

					tto.start();

				}

			}else{

				textMessage1 = couldNotSignMessage;

			}

			return;

		} catch (Exception e) {
			// The full stack trace goes to the log. The user sees only the exception message, for
			// example generalSignErrorMessage or checkTimeMSG.
			ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
			PrintWriter printWriter = new PrintWriter(byteArrayOut);
			e.printStackTrace(printWriter);
			printWriter.flush();

			logger.log(Level.SEVERE, "ERROR AppletFirma.signData(): " + byteArrayOut.toString());

			textMessage1 = e.getMessage();
			helper.removeProvider();
			logger.log(Level.INFO, "Se quito el provider");

		}

	}

	/**
	 * Checks if the Windows certificate store (Windows-MY) is available
	 * @return
	 */
	private boolean checkWindowsMY() {

		try {
			// Windows-MY is the Windows user certificate store of the SunMSCAPI provider. Any
			// exception while getting or loading it counts as not Windows.
			KeyStore ks = KeyStore.getInstance("Windows-MY");
			ks.load(null,null);
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}

	private String getFechayHora() {

		Date fecha = new Date();

		// Used only for the date line in the startup log.
		SimpleDateFormat sdfFormato = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		String strDate = sdfFormato.format(fecha);

		return strDate;
	}

	public void sendDataToServer(){

		// Success is set before any upload. A failed item calls notSaved, which clears it, and
		// later successes do not restore it, so one failure marks the whole run as failed.
		textMessage1 = LBL_APPLET_SIGN_OK;
		signedOK = true;
		logger.log(Level.INFO,"signableData.size = "+signableData.size());

		for (SignableData sData : signableData) {
			String dato = sData.getData();
			if(!dato.equals("")){
				sendDataToServer(sData);
			} else {
				logger.log(Level.INFO,"No data to send to server for object "+sData.getObjetId()+".");
			}
		}
	}

	public void sendDataToServer(SignableData sData){

		logger.log(Level.INFO, "Sending Data To Server");

		String id = sData.getObjetId();
		String clave = sData.getPublicKey();
		String firma = sData.getSignature();
		String serialNumber = sData.getSerialNumber();
		String PKCS7 = sData.getPKCS7();
		String outurl = sData.getOutURL();
		String certEndDate = sData.getCertEndDate();

		// PDF items upload the signed file, whose local path is held in the PKCS7 field, and then
		// register the returned path; other items post the signature fields directly.
		if(sData.getIsPdf()){
			// envio por POST el archivo firmado (ruta en PKCS7) a la URL de salida
			try {
				// The multipart boundary includes the current time. The User-Agent line written
				// before the first boundary falls in the multipart preamble.
				String boundary = "===" + System.currentTimeMillis() + "===";
				String LINE_FEED = "\r\n";
				String charset = "UTF-8";

				URL url = new URL(outurl);
				HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setUseCaches(false);
				httpConn.setDoOutput(true);	// indicates POST method
				httpConn.setDoInput(true);
				httpConn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + boundary);
				httpConn.setRequestProperty("User-Agent", "ApiaApplet Agent");

				String rCookie = "";
				if(routeCookie != null && routeCookie.length() > 0 && routeCookieValue != null && routeCookieValue.length() > 0) {
					rCookie = ";" + routeCookie + "=" + routeCookieValue;
				}
				// For example, session suffix ";jsessionid=ABC" and no route cookie give
				// "from=Apia;JSESSIONID=ABC"; the name is uppercased only in the header.
				httpConn.setRequestProperty("Cookie", "from=Apia" + rCookie + (sessionId!=null?sessionId.replace(sessionIdName, sessionIdName.toUpperCase()):""));


				OutputStream outputStream = httpConn.getOutputStream();
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
						true);

				writer.append("User-Agent: ApiaApplet Agent").append(LINE_FEED);
				writer.flush();

				String fieldName = "signedFile";
				String fileName = "file";

				writer.append("--" + boundary).append(LINE_FEED);
				writer.append(
						"Content-Disposition: form-data; name=\"" + fieldName
								+ "\"; filename=\"" + fileName + "\""
						).append(LINE_FEED);
				writer.append(
						"Content-Type: "
								+ URLConnection.guessContentTypeFromName(fileName)
						).append(LINE_FEED);
				writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
				writer.append(LINE_FEED);
				writer.flush();

				//WRITE CONTENT
				byte[] fileBytes;
				// The whole signed file is read into memory.
				try (FileInputStream in = new FileInputStream(PKCS7)) {
					fileBytes = IOUtils.toByteArray(in);
				}
				// The file bytes go to the raw stream between writer flushes, which keeps the
				// headers, content and closing boundary in order.
				outputStream.write(fileBytes);
				outputStream.flush();
				StringBuffer response = new StringBuffer();
				
				writer.append(LINE_FEED).flush();
				writer.append("--" + boundary + "--").append(LINE_FEED);
				writer.close();

				// checks server's status code first
				int status = httpConn.getResponseCode();
				// The body of a 200 response is taken as the server-side path of the uploaded
				// file. Any other status becomes an IOException and then notSaved.
				if (status == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							httpConn.getInputStream()));

					String line = null;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					reader.close();
					httpConn.disconnect();

					String strURL = null;
					InputStreamReader streamEntrada;
					BufferedReader bfEntrada;

					// Inicio Envio los parametros y destino a guardar
					try {
						strURL = apiaServer+"/"+dataReceptor;
						int index = strURL.indexOf('?');
						if(index > 0) {
							strURL = strURL.substring(0, index) + sessionId + strURL.substring(index);
						} else {
							strURL = strURL + sessionId;
						}

						URLConnection conServlet = Helper.getUrlConnection(strURL);

						// Slot 7 stays null when appletToken is off, and encodeParameters skips
						// null names. pkcs7 is sent empty because the file itself was already
						// uploaded.
						String[] params = new String[10];
						String[] values = new String[10];

						params[0] = "id";
						params[1] = "clave";
						params[2] = "firma";
						params[3] = "serialNumber";
						params[4] = "pkcs7";
						params[5] = "pathOut";
						params[6] = "rewriteFile";

						values[0] = id;
						values[1] = clave;
						values[2] = firma;
						values[3] = serialNumber;
						values[4] = "";
						values[5] = response.toString();
						values[6] = "true";

						if (appletToken) {
							params[7] = "appletToken";
							values[7] = appletTokenId;
						} 

						params[8] = "certEndDate";
						values[8] = certEndDate;

						params[9] = "rootCA";
						values[9] = validatedWithRootCA;

						if(routeCookie != null && routeCookie.length() > 0 && routeCookieValue != null && routeCookieValue.length() > 0) {
							rCookie = ";" + routeCookie + "=" + routeCookieValue;
						}
						conServlet.setRequestProperty("Cookie", "from=Apia" + rCookie + (sessionId!=null?sessionId.replace(sessionIdName, sessionIdName.toUpperCase()):""));
						// the session id is left out of the log
						logger.log(Level.INFO, "cookie sended: from=Apia" + rCookie);

						String encodedParameters = encodeParameters(params, values, "iso-8859-1");
						logger.log(Level.INFO, "encoded parameters: " + encodedParameters);
						sendParameters(conServlet, encodedParameters);

						streamEntrada = new InputStreamReader(conServlet.getInputStream());
						bfEntrada = new BufferedReader(streamEntrada);
						String linea;
						// The receptor's reply is only logged; any readable response counts as
						// stored.
						while ((linea = bfEntrada.readLine()) != null) {
							logger.log(Level.INFO, linea);
						}

						bfEntrada.close();
						// Fin Envio los parametros y destino a guardar

						return;
					} catch (MalformedURLException e) {
						e.printStackTrace();
						notSaved("URL not found: " + strURL);
					} catch (IOException e) {
						e.printStackTrace();
						notSaved("ERROR: " + e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						notSaved("ERROR: " + e.getMessage());
					}

					// Reached only after one of the inner catches has called notSaved.
					return;
				} else {
					throw new IOException("Server returned non-OK status: " + status);
				}
			} catch (IOException e) {
				e.printStackTrace();
				notSaved("ERROR: " + e.getMessage());
			}

		} else {
			// envio por POST los contenidos pkcs7, PublicKey y firma al receptor de datos
			String strURL = null;
			try {

				// CHAR1 and CHAR2 are integer character codes and CHAR3 is used as text. Each is
				// replaced by STRING1 to STRING3 in the key, the signature and PKCS7. replaceAll
				// reads the search text as a regular expression. A missing or non-numeric code
				// throws and ends in notSaved.
				char charOne = (char) Integer.parseInt(conf.getParam("CHAR1"));
				char charTwo = (char) Integer.parseInt(conf.getParam("CHAR2"));

				String sep1 = conf.getParam("STRING1");
				String sep2 = conf.getParam("STRING2");
				String sep3 = conf.getParam("STRING3");

				String strRes1 = charOne + "";
				String strRes2 = charTwo + "";
				String strRes3 = conf.getParam("CHAR3");
				// modificacion de la logica apra codificar correctanente el pksc7
				clave = clave.replaceAll(strRes1, sep1);
				clave = clave.replaceAll(strRes2, sep2);
				clave = clave.replaceAll(strRes3, sep3);

				firma = firma.replaceAll(strRes1, sep1);
				firma = firma.replaceAll(strRes2, sep2);
				firma = firma.replaceAll(strRes3, sep3);

				PKCS7 = PKCS7.replaceAll(strRes1, sep1);
				PKCS7 = PKCS7.replaceAll(strRes2, sep2);
				PKCS7 = PKCS7.replaceAll(strRes3, sep3);

				strURL = apiaServer+"/"+dataReceptor;
				int index = strURL.indexOf('?');
				if(index > 0) {
					strURL = strURL.substring(0, index) + sessionId + strURL.substring(index);
				} else {
					strURL = strURL + sessionId;
				}

				// the session id is left out of the log
				logger.log(Level.INFO, "Save signature URL: " + apiaServer + "/" + dataReceptor);

				URLConnection con;
				InputStreamReader streamEntrada;
				BufferedReader bfEntrada;

				String[] params;
				String[] values;

				// Inicio Cargamos el identificador de aplicacion y envio de parametros
				con = Helper.getUrlConnection(strURL);

				String rCookie = "";
				if(routeCookie != null && routeCookie.length() > 0 && routeCookieValue != null && routeCookieValue.length() > 0) {
					rCookie = ";" + routeCookie + "=" + routeCookieValue;
				}
				con.setRequestProperty("Cookie", "from=Apia" + rCookie + (sessionId!=null?sessionId.replace(sessionIdName, sessionIdName.toUpperCase()):""));
				// the session id is left out of the log
				logger.log(Level.INFO, "cookie sended: from=Apia" + rCookie);

				// The appletToken entry shifts certEndDate and rootCA one slot later, which gives
				// 8 entries instead of 7.
				if (appletToken) {
					params = new String[8];
					values = new String[8];
					params[0] = "id";
					params[1] = "clave";
					params[2] = "firma";
					params[3] = "serialNumber";
					params[4] = "pkcs7";
					params[5] = "appletToken";

					values[0] = id;
					values[1] = clave;
					values[2] = firma;
					values[3] = serialNumber;
					values[4] = PKCS7;
					values[5] = appletTokenId;
					params[6] = "certEndDate";
					values[6] = certEndDate;
					params[7] = "rootCA";
					values[7] = validatedWithRootCA;
				} else {
					params = new String[7];
					values = new String[7];
					params[0] = "id";
					params[1] = "clave";
					params[2] = "firma";
					params[3] = "serialNumber";
					params[4] = "pkcs7";
					values[0] = id;
					values[1] = clave;
					values[2] = firma;
					values[3] = serialNumber;
					values[4] = PKCS7;
					params[5] = "certEndDate";
					values[5] = certEndDate;
					params[6] = "rootCA";
					values[6] = validatedWithRootCA;
				}

				String encodedParameters = encodeParameters(params, values, "iso-8859-1");
				logger.log(Level.INFO, "encoded parameters: " + encodedParameters);
				sendParameters(con, encodedParameters);

				streamEntrada = new InputStreamReader(con.getInputStream());
				bfEntrada = new BufferedReader(streamEntrada);
				String linea;
				while ((linea = bfEntrada.readLine()) != null) {
					logger.log(Level.INFO, linea);
				}

				bfEntrada.close();

				return;

			} catch (MalformedURLException e) {
				e.printStackTrace();
				notSaved("URL not found: " + strURL);
			} catch (IOException e) {
				e.printStackTrace();
				notSaved("ERROR: " + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				notSaved("ERROR: " + e.getMessage());
			}
		}

	}

	/**
	 * A signature that the server did not store: the status bar shows why, and the panel shows the
	 * signing error with Complete disabled.
	 */
	private void notSaved(String status) {
		// Shows the reason in the browser status bar, while the panel gets the general sign error.
		showStatus(status);
		textMessage1 = generalSignErrorMessage;
		signedOK = false;
	}

	public void sendParameters(URLConnection con, String params) throws IOException {

		// setDoOutput must come before getOutputStream; on an HTTP connection it turns the request
		// into a POST. Closing the writer finishes the body before the caller reads the response.
		con.setDoOutput(true);
		con.setUseCaches(false);

		// mando datos a la conexion
		PrintWriter salida = new PrintWriter(con.getOutputStream());
		salida.print(params);
		salida.close();

	}

	/**
	 * Joins name=value pairs with "&", skipping null names; for example, id/7 and x/"a b" give
	 * "id=7&x=a+b". Any exception, such as a null value or an unknown encoding, makes it return
	 * null rather than a partial string.
	 */
	public String encodeParameters(String[] parameters, String[] values, String encoding) {
		try {
			StringBuffer encodeParameters = new StringBuffer();
			for (int i = 0; i < parameters.length; i++) {
				if (parameters[i] == null) {
					continue;
				}
				encodeParameters.append((encodeParameters.length() == 0 ? "" : "&") + URLEncoder.encode(parameters[i], encoding) + "=" + URLEncoder.encode(values[i], encoding));
			}
			return encodeParameters.toString();
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Does nothing until createGUI has built a panel; otherwise it disables Confirm on the page
	 * and reports the result.
	 */
	public void btnConf_click() {
		if (browsePanel != null) {
			callJS("disableConfirm","");
			fireComplete();
		} else if (windowsPanel != null) {
			callJS("disableConfirm","");
			fireComplete();
		} else if (eTokenPanel != null) {
			callJS("disableConfirm","");
			fireComplete();
		}
	}

	/**
	 * Notifies the page through appletClose once a panel exists.
	 */
	public void btnExit_click() {
		if (browsePanel != null) {
			fireExit();
		} else if (windowsPanel != null) {
			fireExit();
		} else if (eTokenPanel != null) {
			fireExit();
		}
	}

	/**
	 * These five are set in init from parameters of the same names; a missing parameter leaves
	 * null.
	 */
	public static String revListURL;

	public static String checkCertDate;

	public static String dataReceptor;

	public static String timeURL;
	
	public static String customTokenDriver;
}
