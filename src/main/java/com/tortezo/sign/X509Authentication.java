package com.tortezo.sign;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Clase para validar los certificados de los firmantes. Carga los certificados
 * raiz desde los archivos temporales de Helper. Seguidamente se comparan
 * los datos del certificado del firmante. Si se pudo verificar el certificado
 * del firmante con alguno de los certificados raiz, significa que el certificado 
 * proviene de una fuente confiable.
 */
public class X509Authentication {	
	private PublicKey caPublicKey = null;
	private static Logger logger;	
	
	/**
	 * Asigna el Logger que se definió para la clase Sign
	 * para usarlo para imprimir log's en esta clase.
	 * @param log El Logger definido en la clase Sign.
	 */
	public void setLogger(Logger log){
		logger = log;
	}
    /**
     * Verifica el certificado con los certificados de algún CA conocido.
     * @param cert El certificado a verificar.
     * @return true si el certificado fue comprobado con alguna raiz.
     */
    public boolean isValidFromURL(Certificate cert, String apiaServer) {

        // j walks tmpRootCAsNames in step with tmpRootCAs, so both must keep the same order and
        // length.
        int j = 0;   	
        for (File file : Helper.tmpRootCAs) {            
            InputStream in = null;
            try {
                // The name index advances before the file is opened, so a file that cannot be
                // opened or parsed still keeps the names aligned.
                String caName = Helper.tmpRootCAsNames[j++];
                in = new FileInputStream(file);
                
                X509Certificate certCA = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                if (certCA == null) {
                    continue;
                }
                // The field is set before the validity check, so it may hold the key of an expired
                // root.
                caPublicKey = certCA.getPublicKey();

                try {
                	certCA.checkValidity();
                } catch (CertificateException e) {
                	logger.log(Level.SEVERE, e.getMessage());
                    e.printStackTrace();
                    continue;
                }

                if (caPublicKey == null) {
                    continue;
                }

                try {                    
                    // Only a direct signature by the root key passes. No intermediate chain is
                    // built.
                    cert.verify(caPublicKey);
                    logger.log(Level.INFO, "The certificate is valid for :" + caName);
                    
                    // Records which root matched for later use by Sign.
                    Sign.validatedWithRootCA = caName;
                    return true;                   
                } catch (GeneralSecurityException e) {
                	logger.log(Level.SEVERE, e.getMessage());
                    e.printStackTrace();
                }
            } catch (Exception e) {
            	logger.log(Level.SEVERE, e.getMessage(), e);
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            }
        }

        
        // Reached when no root verifies the certificate or the root list is empty.
        return false;
    }
}
