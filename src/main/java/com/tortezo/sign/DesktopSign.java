/*
 * Runs as a local helper process that reads one length-prefixed JSON request from standard input,
 * signs the data items it carries and replies with one length-prefixed JSON message on standard
 * output. main sets logging, compares versions and copies the request settings into the static
 * fields of Sign. It then calls sign, whose privileged action runs startSign or startBinarySign.
 * Those call signData, which signs the items one by one through Helper and hands them to
 * sendDataToServer, which posts each item either as a multipart file upload plus form fields or as
 * form fields alone. The outcome flows back through the instance field textMessage1 and the static
 * flag statusSign, which sendMessageAndId and sendMessage write into the reply.
 */
package com.tortezo.sign;

import com.tortezo.sign.conf.Configuration;

import java.io.BufferedReader;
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
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one signing run; main creates a single instance and drives it once per
 * process.
 */
public class DesktopSign {

    /**
     * Supplies the TIME_SING_DATA, CHAR1 to CHAR3, STRING1 to STRING3 and APPLET_VERSION
     * parameters read below.
     */
    public Configuration conf = new Configuration();

    //signable data objects collection
	Collection<SignableData> signableData = null;

    /**
     * main fills its error messages and signData gives it the logger before any item is signed.
     */
    public Helper helper = new Helper();

    /**
     * Reply text: sendDataToServer sets the success label first, and any later failure overwrites
     * it with an error message; startSign and startBinarySign return it.
     */
    public String textMessage1 = "";

    /**
     * Static and true at start; signData, notSaved and sendMessage clear it, and nothing here sets
     * it back, so one failure marks the whole run as failed in the reply.
     */
    public static boolean statusSign = true;

    /**
     * Creation time of the instance in milliseconds as a decimal string, so it holds only digits;
     * it goes to the server as appletToken when Sign.appletToken is set and into the final reply.
     */
    public String appletTokenId = String.valueOf((new Date()).getTime());

    /**
     * Passes no certificate bytes to signData; a parse error in dataToSign propagates to sign,
     * while signing errors end up in textMessage1 because signData catches everything.
     */
    public String startSign(String password, JSONArray dataToSign) throws Exception {
        Sign.logger.log(Level.INFO, "startSign method");
		signableData = SignableData.parseJSONArray(dataToSign);
		signData(null, password);
        return textMessage1;
	}

	/**
	 * Drops everything up to and including the first comma, e.g. "abc,XYZ" becomes "XYZ"; with no
	 * comma indexOf gives -1, so the whole string is kept. Parser turns the rest into the bytes
	 * handed to signData.
	 */
	public String startBinarySign(String certificate, String password, JSONArray dataToSign) throws Exception {
		signableData = SignableData.parseJSONArray(dataToSign);
		certificate = certificate.substring(certificate.indexOf(",") + 1);
		byte[] cert_aux = (new Parser()).decode(certificate);
		signData(cert_aux, password);
        return textMessage1;
	}

 /**
     * Firma los datos establecidos
     */
    private void signData(Object certificate, String pwd) {
    	// Every failure, the time check included, falls into the single catch at the end, so
    	// signData never throws; callers see the outcome only through textMessage1 and statusSign.
    	try {
	    	Sign.logger.log(Level.INFO, "Start signing process");
	    	
	    	// Server time check if enabled
	    	if (Sign.checkTime != null) {
	    		try {
	    			Sign.logger.log(Level.INFO, "Checking server time...");
	    		    // With apiaServer "S" and checkTime "T" the request goes to "S/T?clientTime="
	    		    // followed by the current milliseconds. Response lines are joined with no
	    		    // separator.
	    		    InputStream is = Helper.getUrlInputStream(Sign.apiaServer + "/" + Sign.checkTime + "?clientTime=" + System.currentTimeMillis());
	    		    String inputLine;
	    		    StringBuffer serverResponse = new StringBuffer();
	    		    try (BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
	    		        while ((inputLine = in.readLine()) != null) { 
	    		            serverResponse.append(inputLine);
	    		        }
	    		    }
	    		    // Only a body that is exactly "ERROR", in any letter case, stops signing; any
	    		    // other body lets it go on.
	    		    if ("ERROR".equalsIgnoreCase(serverResponse.toString())) {
	    		    	throw new Exception(Sign.checkTimeMSG);
	    		    }	    		    
				}   		
		 		catch (MalformedURLException e) {
		 			// Wrapping makes the new message the cause's toString, so the class name of
		 			// the cause appears in the text the user sees.
		 			Sign.logger.log(Level.SEVERE,"ERROR: Sign.checkTime(): " + e.getMessage());
		 			throw new Exception(e);
		 		}
		 		catch (IOException e)  {
		 			Sign.logger.log(Level.SEVERE,"ERROR: Sign.checkTime(): " + e.getMessage());
		 			throw new Exception(e);			
		 		}
		 		catch (Exception e) {
		 			// Rethrowing unchanged keeps checkTimeMSG as the message, which the outer
		 			// catch copies into textMessage1.
		 			Sign.logger.log(Level.SEVERE,"ERROR: Sign.checkTime(): " + e.getMessage());
		 			throw e;
		 		} 
	    	}     	

			// Keys under which Helper's result table holds the signature and the public key.
			String signField = "TMP_SIGN_STR";
			String publicKeyField = "TMP_PUBLIC_KEY_STR";
			// Turns true after the first item signs; a failed item throws instead, so it stays
			// false only when there are no items at all.
			boolean result = false;    			

    		helper.setLogger(Sign.logger);

    		// Sign data
    		for (SignableData sData : signableData) {
	    		// Each item is signed with the settings main copied from the request into Sign.
	    		Hashtable<String, String> htResult = helper.sign(sData, 
	    				signField, 
	    				publicKeyField, 
	    				Sign.certificateId, 
	    				Sign.apiaServer, 
	    				certificate,
						pwd,
						Sign.revListURL,
						Sign.checkCertDate,
						Sign.timeURL,
						Sign.isWindows,
						Sign.usePicker
							);
				// Any RESULT other than "OK" aborts the run at this item; earlier items keep their
				// signatures, but nothing is sent to the server.
				sData.setResult(htResult.get("RESULT"));
	    		if (htResult.get("RESULT").equals("OK")) {
					sData.setPublicKey(htResult.get(publicKeyField));
					sData.setSignature(htResult.get(signField));
					sData.setSerialNumber(htResult.get("serialNumber"));
					sData.setPKCS7(htResult.get("PKCS7"));
					sData.setCertEndDate(htResult.get("certEndDate"));
					result = true;
	    		} else {
	    			// Error signing
	    			throw new Exception(Sign.generalSignErrorMessage);
	    		}
    		}
    		// The catch below also removes the provider, so it is removed whether signing succeeds
    		// or fails.
    		helper.removeProvider();

    		// Send data to server
    		if (result) {
    			// A value that is not a whole number throws NumberFormatException, which the catch
    			// reports as the general error; either branch then sends at once.
    			long timeSignData = Long.parseLong(conf.getParam("TIME_SING_DATA"));
    			// Standard behavior
    			if (timeSignData == 0) {
    				sendDataToServer();
    			}
    			// Just send data now
    			else {
    				sendDataToServer();
    			}
    		}
			else {
                // Reached only with an empty item collection, since a failed item leaves through
                // the catch.
                textMessage1 = Sign.couldNotSignMessage;
				statusSign = false;
			}
    				
		}
    	catch (Exception e) {
	    	Sign.logger.log(Level.SEVERE, "ERROR AppletFirma.signData()",e);
            // A null message falls back to the general error text; carriage returns and line feeds
            // are removed so the reply text stays on one line.
            textMessage1 = (e.getMessage() != null ? e.getMessage() : Sign.generalSignErrorMessage).replace("\r", "").replace("\n", "");
	    	statusSign = false;
	    	helper.removeProvider();
		}
    }

    /**
     * True only when a KeyStore of type "Windows-MY" can be created and loaded, which the JDK
     * provides on Windows; main stores the result in Sign.isWindows.
     */
    private boolean checkWindowsMY() {
        try {
            KeyStore ks = KeyStore.getInstance("Windows-MY");
            ks.load(null, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the success label before posting, so it survives only if no notSaved call replaces it;
     * items with empty data are logged and skipped, and one failed post does not stop the rest.
     */
    public void sendDataToServer() {
    	textMessage1 = Sign.LBL_APPLET_SIGN_OK;
        for (SignableData sData : signableData) {
    		// Get data to send to server
    		String dato = sData.getData();
			// Send data to server
    			if (!dato.equals("")) {
    				sendDataToServer(sData);
    			} else {
    	    		Sign.logger.log(Level.INFO,"No data to send to server for object " + sData.getObjetId() + ".");    
    	    	}
    	    }
    }

    static String crlf = "\r\n";
    static String twoHyphens = "--";
    static String boundary =  "*****";
    /**
     * These fields carry the inputs into the anonymous PrivilegedAction in sign and its result or
     * exception back out, since run cannot throw a checked exception.
     */
    String certificatePrivileged;
    String passwordPrivileged;
    JSONArray dataToSignPrivileged;
    String resultPrivileged;
    Exception errorException;


 /**
  * PDF items take two requests: the file at the path held in PKCS7 is uploaded to outURL, and the
  * body of that response is then posted to dataReceptor as pathOut. Other items go to dataReceptor
  * in one form post whose pkcs7 field holds the PKCS7 text itself.
  */
 public void sendDataToServer(final SignableData sData) {
     
     Sign.logger.log(Level.INFO, "Sending Data To Server");

     final String id = sData.getObjetId();
     String clave = sData.getPublicKey();
     String firma = sData.getSignature();
     String serialNumber = sData.getSerialNumber();
     String PKCS7 = sData.getPKCS7();
     String outurl = sData.getOutURL();
     String certEndDate = sData.getCertEndDate();

     if (sData.getIsPdf()) {
        // Save PDF
        try {
            // A boundary built from the current milliseconds differs between calls and is unlikely
            // to occur inside the file bytes.
            String boundary = "===" + System.currentTimeMillis() + "===";
            String LINE_FEED = "\r\n";
            String charset = "UTF-8";

            URL url = new URL(outurl);        
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);        
            httpConn.setRequestProperty("User-Agent", "ApiaApplet Agent");	        
            String rCookie = "";
            if (Sign.routeCookie != null && Sign.routeCookie.length() > 0 && Sign.routeCookieValue != null && Sign.routeCookieValue.length() > 0) {
                rCookie = ";" + Sign.routeCookie + "=" + Sign.routeCookieValue;
            }
            // With routeCookie "R", value "v", sessionIdName "jsessionid" and sessionId
            // ";jsessionid=A" the header is "from=Apia;R=v;JSESSIONID=A". Every occurrence of the
            // name in sessionId is upper-cased.
            httpConn.setRequestProperty("Cookie","from=Apia" + rCookie + (Sign.sessionId != null ? Sign.sessionId.replace(Sign.sessionIdName, Sign.sessionIdName.toUpperCase()) : ""));
    
            OutputStream outputStream = httpConn.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                    true);

            // Text before the first boundary is the multipart preamble, which receivers of the
            // multipart format ignore.
            writer.append("User-Agent: " + "ApiaApplet Agent").append(LINE_FEED);
            writer.flush();

            String fieldName = "signedFile";
            String fileName = "file";

            writer.append("--" + boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                    .append(LINE_FEED);
            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName))
                    .append(LINE_FEED);
            writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
            writer.append(LINE_FEED);
            // The writer buffers, so it is flushed before raw bytes go straight to outputStream;
            // without it the part headers could land after the file bytes.
            writer.flush();

            byte[] fileBytes;
            // The whole file is read into memory before it is written.
            try (FileInputStream in = new FileInputStream(PKCS7)) {
                fileBytes = IOUtils.toByteArray(in);
            }
            
            outputStream.write(fileBytes);
            outputStream.flush();
            
            StringBuffer response = new StringBuffer();

            // Ends the file part with a line break and closes the body with "--boundary--";
            // closing the writer finishes the request body.
            writer.append(LINE_FEED).flush();
            writer.append("--" + boundary + "--").append(LINE_FEED);
            writer.close();

            // checks server's status code first
            int status = httpConn.getResponseCode();
            // Only status 200 continues; any other status becomes an IOException that the outer
            // catch passes to notSaved.
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                httpConn.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                httpConn.disconnect();
                // The response lines, joined without separators, are the path sent back below as
                // pathOut.
                Sign.logger.log(Level.INFO, "Line: " + response);

                // Restore data into server
                String strURL = null;
                try {
                    // The session id goes before the query: "S/recv?x=1" with ";jsessionid=A"
                    // becomes "S/recv;jsessionid=A?x=1", and without a '?' it is appended at the
                    // end.
                    strURL = Sign.apiaServer + "/" + Sign.dataReceptor;
                    int index = strURL.indexOf('?');
                    if (index > 0) {
                        strURL = strURL.substring(0, index) + Sign.sessionId + strURL.substring(index);
                    } else {
                        strURL += Sign.sessionId;
                    }
                    URLConnection conServlet = Helper.getUrlConnection(strURL);

                    // Slot 7 stays null unless appletToken is on; encodeParameters skips null
                    // names, so that field is then left out.
                    String parametros[] = new String[10];
                    String valores[] = new String[10];

                    //DATOS DEL FORMULARIO
                    parametros[0] = "id";
                    parametros[1] = "clave";
                    parametros[2] = "firma";
                    parametros[3] = "serialNumber";
                    parametros[4] = "pkcs7";
                    parametros[5] = "pathOut";
                    parametros[6] = "rewriteFile";

                    valores[0] = id;
                    valores[1] = clave;
                    valores[2] = firma;
                    valores[3] = serialNumber;
                    // pkcs7 is sent empty because the file was already uploaded; rewriteFile is
                    // sent as "true".
                    valores[4] = "";
                    valores[5] = response.toString();
                    valores[6] = "true";

                    if (Sign.appletToken) {
                        parametros[7] = "appletToken";
                        valores[7] = appletTokenId;
                    }
                    parametros[8] = "certEndDate";
                    valores[8] = certEndDate;
                    parametros[9] = "rootCA";
                    valores[9] = Sign.validatedWithRootCA;

                    rCookie = "";
                    if (Sign.routeCookie != null && Sign.routeCookie.length() > 0 && Sign.routeCookieValue != null && Sign.routeCookieValue.length() > 0) {
                        rCookie = ";" + Sign.routeCookie + "=" + Sign.routeCookieValue;
                    }
                    conServlet.setRequestProperty("Cookie","from=Apia" + rCookie + (Sign.sessionId != null ? Sign.sessionId.replace(Sign.sessionIdName, Sign.sessionIdName.toUpperCase()) : ""));
                    String parametrosCodificados = encodeParameters(parametros, valores, "iso-8859-1");
                    Sign.logger.log(Level.INFO, "cookie sended: " + conServlet.getRequestProperty("Cookie"));
                    Sign.logger.log(Level.INFO, "encoded parameters: " + parametrosCodificados);
                    sendParameters(conServlet, parametrosCodificados);

                    // Reading the response completes the exchange; its lines are only logged and
                    // never change textMessage1.
                    InputStreamReader streamEntrada = new InputStreamReader(conServlet.getInputStream());
                    BufferedReader bfEntrada = new BufferedReader(streamEntrada);
                    String linea;
                    while ((linea = bfEntrada.readLine()) != null) {
                        Sign.logger.log(Level.INFO, linea);
                    }
                    bfEntrada.close();
                } catch (MalformedURLException e) {
                        e.printStackTrace();
                        // Every failure while posting the fields for this item lands in notSaved,
                        // which marks the whole run as failed.
                        notSaved(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    notSaved(e);
                } catch (Exception e) {
                    e.printStackTrace();
                    notSaved(e);
                }
            } else {
                throw new IOException("Server returned non-OK status: " + status);
            }
        } catch (IOException e) {
            e.printStackTrace();
            notSaved(e);
        }
     } else {
        // Save XML
    	    String strURL = null;
	    try {
    		// CHAR1 and CHAR2 are decimal character codes, so a value of "65" gives the
    		// one-character string "A"; CHAR3 is used as text. A value that is not a number throws
    		// here and ends in notSaved.
    		char char1 = (char) Integer.parseInt(conf.getParam("CHAR1"));
    		char char2 = (char) Integer.parseInt(conf.getParam("CHAR2"));
    		String sep1 = conf.getParam("STRING1");
    		String sep2 = conf.getParam("STRING2");
    		String sep3 = conf.getParam("STRING3");

    		String strRes1 = String.valueOf(char1);
    		String strRes2 = String.valueOf(char2);
    		String strRes3 = conf.getParam("CHAR3");
    		// replaceAll reads the search string as a regular expression and gives '$' and '\'
    		// special meaning in the replacement. The three replacements run in order, so a later
    		// one also acts on text inserted by an earlier one.
    		clave = clave.replaceAll(strRes1,sep1);
    		clave = clave.replaceAll(strRes2,sep2);
    		clave = clave.replaceAll(strRes3,sep3);
    		firma = firma.replaceAll(strRes1,sep1);
    		firma = firma.replaceAll(strRes2,sep2);
    		firma = firma.replaceAll(strRes3,sep3);
    		// A null key, signature or PKCS7 throws here and is caught as a general failure, so
    		// nothing is posted for this item.
    		PKCS7 = PKCS7.replaceAll(strRes1,sep1);
    		PKCS7 = PKCS7.replaceAll(strRes2,sep2);
    		PKCS7 = PKCS7.replaceAll(strRes3,sep3);

    		// Restore data into server
    		strURL = Sign.apiaServer + "/" + Sign.dataReceptor;
                // The session id is placed the same way as in the PDF branch: before the '?' if
                // there is one, otherwise at the end.
                int index = strURL.indexOf('?');
                if (index > 0) {
                    strURL = strURL.substring(0, index) + Sign.sessionId + strURL.substring(index);
                } else {
                    strURL += Sign.sessionId;
                }
                Sign.logger.log(Level.INFO, "Save signature URL: " + strURL);
                URLConnection conServlet = Helper.getUrlConnection(strURL);

                String rCookie = "";
    		if (Sign.routeCookie != null && Sign.routeCookie.length() > 0 && Sign.routeCookieValue != null && Sign.routeCookieValue.length() > 0) {
    	        rCookie = ";" + Sign.routeCookie + "=" + Sign.routeCookieValue;
                }
    		conServlet.setRequestProperty("Cookie","from=Apia" + rCookie + (Sign.sessionId != null ? Sign.sessionId.replace(Sign.sessionIdName, Sign.sessionIdName.toUpperCase()) : ""));
    		Sign.logger.log(Level.INFO, "cookie sended: " + conServlet.getRequestProperty("Cookie"));

        String parametros[];
        String valores[];
        // The field order is id, clave, firma, serialNumber, pkcs7, the optional appletToken, then
        // certEndDate and rootCA, so the arrays hold 8 slots with the token and 7 without.
        if (Sign.appletToken) {
            parametros = new String[8];
            valores = new String[8];

            //DATOS DEL FORMULARIO
            parametros[0] = "id";
            parametros[1] = "clave";
            parametros[2] = "firma";
            parametros[3] = "serialNumber";
            parametros[4] = "pkcs7";
            parametros[5] = "appletToken";

            valores[0] = id;
            valores[1] = clave;
            valores[2] = firma;
            valores[3] = serialNumber;
            valores[4] = PKCS7;
            valores[5] = appletTokenId;
            parametros[6] = "certEndDate";
            valores[6] = certEndDate;
            parametros[7] = "rootCA";
            valores[7] = Sign.validatedWithRootCA;
        }
        else {
            parametros = new String[7];
            valores = new String[7];

            //DATOS DEL FORMULARIO
            parametros[0] = "id";
            parametros[1] = "clave";
            parametros[2] = "firma";
            parametros[3] = "serialNumber";
            parametros[4] = "pkcs7";

            valores[0] = id;
            valores[1] = clave;
            valores[2] = firma;
            valores[3] = serialNumber;
            valores[4] = PKCS7;
            parametros[5] = "certEndDate";
            valores[5] = certEndDate;
            parametros[6] = "rootCA";
            valores[6] = Sign.validatedWithRootCA;
        }

        // Every slot is filled in both branches, so no field is skipped here.
        String parametrosCodificados = encodeParameters(parametros, valores, "iso-8859-1");
        sendParameters(conServlet, parametrosCodificados);

        InputStreamReader streamEntrada = new InputStreamReader(conServlet.getInputStream());
        BufferedReader bfEntrada = new BufferedReader(streamEntrada);
        String linea;

        while ((linea = bfEntrada.readLine()) != null) {
            Sign.logger.log(Level.INFO, linea);
        }
        bfEntrada.close();
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	    notSaved(e);
        } catch (IOException e) {
            e.printStackTrace();
            notSaved(e);
        } catch (Exception e) {
            e.printStackTrace();
            notSaved(e);
        }
     }
 }

 /**
  * A signature that the server did not store: the reply tells the browser that signing failed.
  */
 private void notSaved(Exception e) {
     Sign.logger.log(Level.SEVERE, "The signature was not saved", e);
     // Replaces the success label set in sendDataToServer; items still waiting are posted anyway.
     textMessage1 = Sign.generalSignErrorMessage;
     statusSign = false;
 }

 /**
	 * Envia una serie de parametros en el cuerpo de la conexion
	 *
	 * @param con la conexion a la que se envaran los parametros
	 * @param parametros
	 * @throws IOException
	 */
  public void sendParameters(URLConnection con, String parametros) throws IOException {
    // Output has to be enabled before getOutputStream; URLConnection rejects the setting once it
    // is connected.
    con.setDoOutput(true);
    con.setUseCaches(false);
    // The PrintWriter uses the default charset, which is harmless because the body is already
    // percent-encoded ASCII; closing it flushes the body.
    PrintWriter salida = new PrintWriter(con.getOutputStream());
    salida.print(parametros);
    salida.close();
  }

  /**
	 * Retorna en una cadena la cadena con el conjunto de parametros encodeados para poder viajar por HTTP
	 * en forma segura.
	 *
	 * @param nombresParametros conjunto de nombres de parametros
	 * @param valoresParametros conjunto de Valores de parametros
	 * @param tipoCodificacion tipo de encoding para los strings
	 * @return lista de parametros codificada
	 */
  public String encodeParameters(String nombresParametros[], String valoresParametros[], String
                                 tipoCodificacion) {
   // Joins the pairs as name=value with '&' between them: names {"id","clave"} with values {"7","a
   // b"} give "id=7&clave=a+b", because URLEncoder turns a space into '+'.
   try {
     StringBuffer parametrosCodificados = new StringBuffer();

     for (int i = 0; i < nombresParametros.length; i++) {
       // Unused slots of the parameter array are skipped
       if (nombresParametros[i] == null) {
         continue;
       }
       // The '&' is added only once the buffer holds text, so skipped null slots never produce a
       // leading or doubled '&'.
       parametrosCodificados.append( (parametrosCodificados.length() == 0 ? "" : "&") + URLEncoder.encode(nombresParametros[i],
           tipoCodificacion) + "=" + URLEncoder.encode(valoresParametros[i], tipoCodificacion));
     }

     return parametrosCodificados.toString();
   }
   catch (Exception e) {
     Sign.logger.log(Level.INFO, e.getMessage(), e);
   }

   // Any failure, such as an unknown encoding name or a null value, is logged and yields null
   // instead of a partial string.
   return null;
  }


    /**
     * Stores the arguments in fields, runs the signing inside AccessController.doPrivileged and
     * rethrows any exception caught inside once the action returns; errorException is reset first
     * so a previous call's error is not thrown again.
     */
    public String sign(String certificate, String pwd, JSONArray dataToSign) throws Exception {
        Sign.logger.log(Level.INFO, "Certificate identification key: " + Sign.certificateId);
        Sign.logger.log(Level.INFO, "Apia server: " + Sign.apiaServer);
        this.certificatePrivileged = certificate;
        this.passwordPrivileged = pwd;
        this.dataToSignPrivileged = dataToSign;
        this.errorException = null;
        AccessController.doPrivileged(new PrivilegedAction<AccessController>() {
            @Override
            public AccessController run() {
                 try {
                    // Reduces to isWindows or NSS_ETOKEN or not usePicker, so the binary path runs
                    // only when isWindows is false, usePicker is true and NSS_ETOKEN is false.
                    if (Sign.isWindows || (!Sign.isWindows && !Sign.usePicker && !Sign.NSS_ETOKEN) || Sign.NSS_ETOKEN) {
                        resultPrivileged = startSign(passwordPrivileged, dataToSignPrivileged);
                    } else {
                        resultPrivileged = startBinarySign(certificatePrivileged, passwordPrivileged, dataToSignPrivileged);
                    }
                } catch (Exception e) {
                    errorException = e;
                }
                return null;
            }
        });
        if (errorException != null) {
            throw errorException;
        }
        return resultPrivileged;
    }

    /**
     * Writes the length in four bytes, lowest byte first: 300 (0x12C) becomes {0x2C, 0x01, 0x00,
     * 0x00}.
     */
    public static byte[] getBytes(int length) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (length & 0xFF);
        bytes[1] = (byte) ((length >> 8) & 0xFF);
        bytes[2] = (byte) ((length >> 16) & 0xFF);
        bytes[3] = (byte) ((length >> 24) & 0xFF);
        return bytes;
    }

    /**
     * Inverse of getBytes: {0x2C, 0x01, 0x00, 0x00} gives 300. The top byte is not masked, so it
     * carries the sign, and a top byte of 0x80 or above gives a negative int.
     */
    public static int getInt(byte[] bytes) {
        return (bytes[3] << 24) | (bytes[2] & 0xff) << 16 | (bytes[1] & 0xff) << 8 | (bytes[0] & 0xff);
    }

     public static void sendMessageAndId(String text, String id) {
        // text is escaped with JSONObject.quote, while id goes in unescaped, which is sound only
        // for the digit-only appletTokenId; status is written as the string "true" or "false".
        String message = "{\"text\": "+JSONObject.quote(text)+", \"appletTokenId\": \""+id+"\", \"status\": \""+statusSign+"\"}";
         Sign.logger.log(Level.INFO, message);
         
        try {
            byte[] msg = message.getBytes("UTF-8");
            // The prefix counts UTF-8 bytes, not characters, so a non-ASCII character adds more
            // than one to the length.
            System.out.write(getBytes(msg.length));
            System.out.write(msg);
        } catch (IOException e1) {
            e1.printStackTrace();
            Sign.logger.log(Level.INFO, e1.getMessage(), e1);
        }
    }

        public static void sendMessage(String text) {
        // every caller reports a refusal or an error
        statusSign = false;
        // Because the flag is cleared just before, every reply built here reports status "false".
        String message = "{\"text\": "+JSONObject.quote(text)+",\"status\" : \""+statusSign+"\"}";
        try {
            byte[] msg = message.getBytes("UTF-8");
            System.out.write(getBytes(msg.length));
            System.out.write(msg);
        } catch (IOException e1) {
            e1.printStackTrace();
            Sign.logger.log(Level.INFO, e1.getMessage(), e1);
        }
    }

    /**
     * Log setup comes first; if the log folder or file cannot be opened, the outer catches reply
     * with an error and nothing is signed.
     */
    public static void main(String[] args) {
        try {
            File apiaLocalFolder = new File(System.getProperty("user.home") + File.separator + "Apia");
            if(!apiaLocalFolder.exists()) {
                apiaLocalFolder.mkdir();
            }

            // The log file is opened in append mode, so every run adds to the same file.
            FileHandler fh = new FileHandler(System.getProperty("user.home") + File.separator + "Apia" + File.separator + "apiaAppletLogFile.log", true);
            Sign.logger.addHandler(fh);
            Sign.logger.setLevel(Level.ALL);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);
            Sign.logger.log(Level.INFO, "Logger Started");
            Sign.logger.log(Level.INFO, "Build version : " + "2019-04-23");

            try {
                byte[] buffer = new byte[4];
                // A single read may return fewer than 4 bytes even when more input follows; any
                // count other than 4 gets the length error reply.
                int bytesRead = System.in.read(buffer);
                if (bytesRead == 4) {
                    int msg_length = getInt(buffer);
                    buffer = new byte[msg_length];
                    // Reads exactly msg_length bytes; if the input ends sooner, commons-io throws
                    // EOFException, which is an IOException and gets the read error reply.
                    IOUtils.readFully(System.in, buffer);
                    String jsonText = new String(buffer, "UTF-8");
                    JSONObject json = new JSONObject(jsonText);

                    // signatureVersion is required: getString throws JSONException when it is
                    // missing, and that gets the parse error reply.
                    String serverVersion = json.getString("signatureVersion");
                    // optString gives "" rather than null when browser is missing;
                    // getExtensionClientVersion then fails on charAt(0) and returns -1, so
                    // APPLET_VERSION is used as the client version.
                    Sign.browser = json.optString("browser");

                    DesktopSign signer = new DesktopSign();
                    int serverVersionInt = versionNumber(serverVersion);
                    int clientVersionInt = getExtensionClientVersion(Sign.browser);
                    //If can't read client signature version, that is is an old native client
                    if (clientVersionInt < 0) {
                        clientVersionInt = versionNumber(signer.conf.getParam("APPLET_VERSION"));
                    }
                    Sign.logger.log(Level.INFO, "serverVersionInt: " + serverVersionInt);
                    Sign.logger.log(Level.INFO, "clientVersionInt: " + clientVersionInt);
                    // With server "3.1.0" (3001000) and client "3.0.12" (3000012) the client is
                    // older, so the reply is lblSignWrongVersion and nothing is signed.
                    if (clientVersionInt < serverVersionInt) {
                        sendMessage(json.getString("lblSignWrongVersion"));
                    } else {
                        // A missing key throws JSONException here; the defaults below apply only
                        // when the value is present but empty.
                        Sign.ALGORITMO = json.getString("algoritmo");
                        Sign.KEY_FACTOR = json.getString("key_factor");
                        Sign.DIGEST = json.getString("digest");

                        if (Sign.ALGORITMO == null || Sign.ALGORITMO.length() == 0)
                            Sign.ALGORITMO = "SHA1withRSA";
                        if (Sign.DIGEST == null || Sign.DIGEST.length() == 0)
                            Sign.DIGEST = "SHA1";
                        if (Sign.KEY_FACTOR == null || Sign.KEY_FACTOR.length() == 0)
                            Sign.KEY_FACTOR = "RSA";
                        Sign.logger.log(Level.INFO, "Algorithm : " + Sign.ALGORITMO);
                        Sign.logger.log(Level.INFO, "Key Factor : " + Sign.KEY_FACTOR);
                        Sign.logger.log(Level.INFO, "Digest : " + Sign.DIGEST);

                        // Keys read without a has check are required, and any of them missing ends
                        // the run with the parse error reply; the keys guarded by has are optional
                        // and leave Sign's value as it was.
                        Sign.routeCookie = json.getString("routeCookie");
                        Sign.routeCookieValue = json.getString("routeCookieValue");
                        Sign.CAMPO_CLAVE = json.getString("campoClave");
                        Sign.ROOT_CAs = json.getString("rootCAs");
                        if (json.has("NSSeToken")) {
                            Sign.NSS_ETOKEN = "true".equals(json.getString("NSSeToken"));
                        }
                        Sign.useHTMLInterface = "true".equals(json.getString("useHTMLInterface"));
                        if (json.has("validateWithCAinServer")) {
                            Sign.validateWithCAinServer = "true".equals(json.getString("validateWithCAinServer"));
                        }                        
                        if (json.has("sessionIdName")) {
                            Sign.sessionIdName = json.getString("sessionIdName");
                        }
                        if (json.has("sessionId")) {
                            // sessionIdName has to be read before this line: name "jsessionid" and
                            // id "A" give ";jsessionid=A", the form the cookie and URL code
                            // expect.
                            Sign.sessionId = ";" + Sign.sessionIdName + "=" + json.getString("sessionId");
                        }
                        Sign.appletToken = "true".equals(json.getString("appletToken"));
                        Sign.checkCertDate = json.getString("checkCertDate");
                        Sign.certificateId = json.getString("certificateId");
                        Sign.apiaServer = json.getString("apiaServer");
                        Sign.dataReceptor = json.getString("dataReceptor");
                        Sign.timeURL = json.getString("timeURL");
                        if (json.has("getServerTimeForPKCS7")) {
                            Sign.getServerTimeForPKCS7 = json.getString("getServerTimeForPKCS7");
                        }
                        Sign.LBL_APPLET_SIGN_OK = json.getString("lblAppletSignOK");                    
                        Sign.generalSignErrorMessage = json.getString("lblAppletSignErr");
                        Sign.couldNotSignMessage = json.getString("lblAppletCantSign");                        
                        if (json.has("customTokenDriver")) {
                            Sign.customTokenDriver = json.getString("customTokenDriver");
                        }
                        if (json.has("checkTime")) {
                            Sign.checkTime = json.getString("checkTime");
                        }
                        if (json.has("checkTimeMSG")) {
                            Sign.checkTimeMSG = json.getString("checkTimeMSG");
                        }
                        if (json.has("revListURL")) {
                            Sign.revListURL = json.getString("revListURL");
                        }                        

                        Sign.LBL_COMP_TASK = json.getString("lblCompTask");
                        Sign.LBL_EXIT = json.getString("lblExit");
                        Sign.LBL_PREPARING_SIGN = json.getString("lblAppletPrepareSign");
                        Sign.LBL_CONTINUE = json.getString("lblContinue");
                        Sign.LBL_PWD = json.getString("lblCertPwd");
                        Sign.LBL_TITLE = json.getString("lblTitle");
                        Sign.LBL_SELECT_CERTS = json.getString("lblSelectCerts");
                        Sign.LBL_NO_CERTS = json.getString("lblNoCerts");
                        Sign.LBL_NO_TOKEN = json.getString("lblNoToken");
                        Sign.LBL_WRONG_PASS = json.getString("lblWrongPass");
                        Sign.LBL_TOKEN_REMOVED = json.getString("lblTokenRemoved");

                        signer.helper.setMSG_CRL_EXPIRED(json.getString("lblAppletCRLExpired"));
                        signer.helper.setMSG_CERT_REVOKED(json.getString("lblAppletCertRevoked"));
                        signer.helper.setMSG_CERT_NOT_CA(json.getString("lblAppletCertNotCA"));
                        signer.helper.setMSG_CERT_NOT_FOUND(json.getString("lblAppletCertNotFound"));
                        signer.helper.setMSG_CERT_EXPIRED(json.getString("lblAppletCertExpired"));
                        signer.helper.setMSG_CERT_NOT_YET_VALID(json.getString("lblAppletCertNotYetValid"));
                        signer.helper.setMSG_CERT_INVALID_PASSWORD(json.getString("lblAppletCertInvPwd"));

                        // Windows is detected by probing the key store, not by reading the
                        // operating system name.
                        Sign.isWindows = signer.checkWindowsMY();
                        Sign.usePicker = "true".equals(json.getString("filePicker"));

                        Sign.logger.log(Level.INFO, "JAVA Version: " + System.getProperty("java.version"));
                        Sign.logger.log(Level.INFO, "APPLET Version: " + signer.conf.getParam("APPLET_VERSION"));

                        // apiaVersion 2 marks dataToSign as a string with escaped quotes; without
                        // it the value is read directly as an array.
                        boolean unescape_data = false;
                        if (json.has("apiaVersion")) {
                            int apiaVersion = json.getInt("apiaVersion");
                            if (apiaVersion == 2) {
                                unescape_data = true;
                            }
                        }

                        JSONArray dataToSign = null;
                        if (unescape_data) {
                            try {
                                String dataToSignStr = json.getString("dataToSign");
                                // Turns \" back into ": the text [{\"a\":1}] becomes [{"a":1}]. If
                                // that still does not parse, the value is read as an array
                                // instead.
                                dataToSignStr = dataToSignStr.replace("\\\"", "\"");
                                dataToSign = new JSONArray(dataToSignStr);
                            } catch (JSONException e) {
                                dataToSign = json.getJSONArray("dataToSign");
                            }
                        } else {
                            dataToSign = json.getJSONArray("dataToSign");
                        }

                        // certificate and pwd are optional and stay null when absent; sign passes
                        // them on unchanged.
                        String certificate = null;
                        if (json.has("certificate")) {
                            certificate = json.getString("certificate");
                        }

                        String pwd = null;
                        if (json.has("pwd")) {
                            pwd = json.getString("pwd");
                        }

                        // result is textMessage1, so the reply carries either the success label or
                        // the first error message, with statusSign alongside.
                        String result = signer.sign(certificate, pwd, dataToSign);
                        sendMessageAndId(result, signer.appletTokenId);
                        if (statusSign)
                            Sign.logger.log(Level.INFO, "Se firmó correctamente");
                        else
                            Sign.logger.log(Level.INFO, "No se firmó correctamente");
                    }
                }else{
                    sendMessage("Error al leer largo de parámetors de entrada. Se leyó menos de 4 bytes");
                }
            } catch (IOException e) {
                // Three replies follow: read failures, JSON failures such as a missing required
                // key, and any other exception, which points the user to the log file.
                Sign.logger.log(Level.INFO, e.getMessage(), e);
                sendMessage("Hubo un error al leer de la entrada estandar");
            } catch (JSONException e) {
                Sign.logger.log(Level.INFO, e.getMessage(), e);
                sendMessage("Hubo un error al parsear el JSON");
            } catch (Exception e) {
                Sign.logger.log(Level.INFO, e.getMessage(), e);
                String logPath = System.getProperty("user.home") + File.separator + "Apia" + File.separator
                        + "apiaAppletLogFile.log";
                sendMessage("Ocurrió un error al firmar. Por más información ver el archivo de log: " + logPath + ".");
            }

            // Once the reply is written the process never exits on its own; it sleeps until it is
            // ended from outside.
            Sign.logger = null;
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            // Only log setup reaches these catches, since the inner catches handle everything that
            // follows it.
            sendMessage("SecurityException al crear archivo de log en " + System.getProperty("user.home") + File.separator + "Apia" + File.separator + "apiaAppletLogFile.log");
        } catch (IOException e) {
            e.printStackTrace();
            sendMessage("IOException al crear archivo de log en " + System.getProperty("user.home") + File.separator + "Apia" + File.separator + "apiaAppletLogFile.log");
        }
    }

    /**
     * A version a.b.c as one number, three digits a part, so that 3.0.10 comes after 3.0.9.
     */
    static int versionNumber(String version) {
        // Missing parts count as 0, so "3.1" gives 3001000, and parts after the third are ignored.
        // A part must stay below 1000 to keep the order; a non-numeric part or a null version
        // throws.
        String[] parts = version.split("\\.");
        int number = 0;
        for (int i = 0; i < 3; i++) {
            number = number * 1000 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        }
        return number;
    }

    /**
     * Reads the "<Browser>-Extension-Version" attribute of this jar's manifest, upper-casing the
     * first letter of the name: browser "abc" looks up "Abc-Extension-Version".
     */
    private static int getExtensionClientVersion(String browser) {
        if (browser == null) {
            return -1;
        }
        try {
            // A class loader that is not a URLClassLoader throws ClassCastException here, which is
            // caught below and gives -1.
            URLClassLoader cl = (URLClassLoader) DesktopSign.class.getClassLoader();
            URL url = cl.findResource("META-INF/MANIFEST.MF");        
            Manifest manifest = new Manifest(url.openStream());
            Attributes attributes = manifest.getMainAttributes();
            String version = attributes.getValue(Character.toUpperCase(browser.charAt(0)) + browser.substring(1) + "-Extension-Version");
            return versionNumber(version);
        } catch (Exception e) {
            // Any failure, such as an empty browser name, a missing manifest or a missing
            // attribute (null reaches versionNumber), gives -1, which main treats as an old
            // client.
            return -1;
        }
    }
}
