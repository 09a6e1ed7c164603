package com.tortezo.sign;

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
 * Clase utilizada para validar el certificado del usuario
 */
public class X509Authentication {
	private PublicKey caPublicKey = null;
	/**
	 * The logger is static, so setLogger on any instance replaces it for all instances. It must be
	 * set before isValidFromURL runs, because every path through that method logs.
	 */
	private static Logger logger;

	public X509Authentication() {
	}

	/**
	 * setea el logger del applet
	 * 
	 * @param log
	 */
	public void setLogger(Logger log) {
		logger = log;
	}

	/**
	 * Main que valida el certificado utilizando el CA
	 * 
	 * @param cert
	 * @return
	 */
	public boolean isValidFromURL(Certificate cert, String APIA_SERVIDOR) {

		// ROOT_CAs is a semicolon-separated list. Each trimmed entry is appended to APIA_SERVIDOR
		// to form a download address. The first CA that is currently valid and verifies the
		// certificate wins: its entry is stored in Sign.validatedWithRootCA and true is returned.
		// A download failure, a parse error, an expired CA or a failed signature check moves on to
		// the next entry. The method returns false if none succeeds.
		String cas = Sign.ROOT_CAs;

		String[] arrCas = cas.split(";");
		for (String url : arrCas) {

			url = url.trim();

			logger.log(Level.INFO, "validating certificate with ROOT :"
					+ APIA_SERVIDOR + url);

			InputStream is;

			try {
				is = Helper.getUrlInputStream(APIA_SERVIDOR + url);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "exception =  " + e.getMessage());
				continue;
			}

			try {
				logger.log(Level.INFO, "Get root certificate form server");
				X509Certificate certCA = (X509Certificate) CertificateFactory
						.getInstance("X.509").generateCertificate(is);
				logger.log(Level.INFO, "Certificate downloaded");
				if (certCA == null)
					continue;

				this.caPublicKey = certCA.getPublicKey();
				try {
					certCA.checkValidity();
				} catch (CertificateException e2) {
					e2.printStackTrace();
					continue;
				}

				if (this.caPublicKey == null)
					continue;

				try {
					if (cert instanceof X509Certificate) {
						((X509Certificate) cert).checkValidity();
					}
					cert.verify(this.caPublicKey);
					logger.log(Level.INFO,
							"The certificate is valid for :" + url);
					Sign.validatedWithRootCA = url;
					return true;
				} catch (GeneralSecurityException e1) {
					e1.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

}
