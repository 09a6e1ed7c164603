/*
 * Carries out one signature per sign call. It opens a key store, which is a PKCS#12 blob, the
 * Windows user store, a PKCS#11 token, or the Firefox NSS store through SunPKCS11. It picks an
 * alias and checks the certificate's dates, the server-hosted roots and the revocation list. It
 * then signs the data with Sign.ALGORITMO and also builds either a detached PKCS#7 or an
 * incrementally signed PDF. A registered PKCS#11 provider and eTokenLoaded persist across calls
 * until removeProvider clears them, so later signatures reuse the same provider. Rejections
 * surface as exceptions whose message is one of the configured MSG_ texts or a Sign label.
 */
package com.tortezo.sign;

import com.tortezo.sign.pdf.PDFSignatureBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Nucleo de la firma: abre el almacen de certificados, elige el certificado, lo valida y firma
 * cada dato (texto o PDF).
 */
public class Helper {

	/** Certificados raiz descargados del servidor y sus nombres, en el mismo orden. */
	public static File[] tmpRootCAs = new File[0];
	/**
	 * Written only by downloadRootCAs; X509Authentication reads both arrays with a single shared
	 * index.
	 */
	public static String[] tmpRootCAsNames = new String[0];

	/**
	 * Extra keyword map for getName, so these subject attributes come out as SERIALNUMBER and
	 * EMAILADDRESS instead of dotted OIDs, which lets findAlias match Sign.CAMPO_CLAVE against
	 * those names.
	 */
	private static final Map<String, String> SUBJECT_KEYWORDS = Map.of("2.5.4.5", "SERIALNUMBER",
			"1.2.840.113549.1.9.1", "EMAILADDRESS");

	private Logger logger = Logger.getLogger("MyLog");
	/**
	 * User-facing rejection texts; each stays null until its setter runs, and a null one yields an
	 * exception with a null message.
	 */
	private String MSG_CRL_EXPIRED;
	private String MSG_CERT_REVOKED;
	private String MSG_CERT_NOT_CA;
	private String MSG_CERT_NOT_FOUND;
	private String MSG_CERT_EXPIRED;
	private String MSG_CERT_NOT_YET_VALID;
	private String MSG_CERT_INVALID_PASSWORD;
	/**
	 * When false, findAlias compares the subject value with certificateId ignoring case; the
	 * attribute type is always compared ignoring case.
	 */
	private boolean caseSensitiveSearch = true;
	// PKCS#11 provider (token or Firefox store) registered until removeProvider
	private Provider provider;
	/**
	 * Set only after openKeyStore registers a token provider; sign uses it to turn token-removal
	 * errors into Sign.LBL_TOKEN_REMOVED.
	 */
	private boolean eTokenLoaded = false;
	private Parser parser = new Parser();

	public static InputStream getUrlInputStream(String url) throws IOException {
		return getUrlConnection(url).getInputStream();
	}

	public static URLConnection getUrlConnection(String url) throws IOException {
		return new URL(url).openConnection();
	}

	public void setLogger(Logger log) {
		logger = log;
		// The X509Authentication logger field is static, so setting it on a throwaway instance
		// reaches the instances that checkCertificate creates later.
		new X509Authentication().setLogger(log);
	}

	public void setMSG_CRL_EXPIRED(String msg) {
		MSG_CRL_EXPIRED = msg;
	}

	public void setMSG_CERT_REVOKED(String msg) {
		MSG_CERT_REVOKED = msg;
	}

	public void setMSG_CERT_NOT_CA(String msg) {
		MSG_CERT_NOT_CA = msg;
	}

	public void setMSG_CERT_NOT_FOUND(String msg) {
		MSG_CERT_NOT_FOUND = msg;
	}

	public void setMSG_CERT_EXPIRED(String msg) {
		MSG_CERT_EXPIRED = msg;
	}

	public void setMSG_CERT_NOT_YET_VALID(String msg) {
		MSG_CERT_NOT_YET_VALID = msg;
	}

	public void setMSG_CERT_INVALID_PASSWORD(String msg) {
		MSG_CERT_INVALID_PASSWORD = msg;
	}

	public void setCaseSensitiveSearch(boolean caseSensitive) {
		caseSensitiveSearch = caseSensitive;
	}

	public boolean isETokenLoaded() {
		return eTokenLoaded;
	}

	/**
	 * Clearing the field makes the next openKeyStore register a fresh PKCS#11 provider, for
	 * example after the token was unplugged.
	 */
	public void removeProvider() {
		if (provider != null) {
			Security.removeProvider(provider.getName());
			logger.log(Level.INFO, "Provider removed: " + provider.getName());
		}
		provider = null;
		eTokenLoaded = false;
	}

	/**
	 * Firma un dato. certificate es el contenido de un PKCS#12 (byte[]) o el alias a usar (String).
	 * Los rechazos terminan con una Exception cuyo mensaje es el texto para el usuario.
	 */
	public Hashtable<String, String> sign(SignableData sData, String signField, String publicKeyField,
			String certificateId, String apiaServer, Object certificate, String pwd, String revListURL,
			String checkCertDate, String timeURL, boolean isWindows, boolean usePicker) throws Exception {

		KeyStore ks = openKeyStore(certificate, pwd, isWindows, usePicker);
		// A non-empty String certificate is used directly as the alias; a byte[] or an empty
		// string falls back to a search by certificateId.
		String alias = (certificate instanceof String && ((String) certificate).length() > 0) ? (String) certificate
				: findAlias(ks, certificateId);
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		if (cert == null) {
			throw new Exception(MSG_CERT_NOT_FOUND);
		}
		logger.log(Level.INFO, "Certificate: " + cert.getSubjectX500Principal());
		// Validation runs before the private key is fetched, so an expired, untrusted or revoked
		// certificate is rejected without touching the key.
		checkCertificate(cert, apiaServer, revListURL, checkCertDate, timeURL);
		// A null pwd is passed here as a null key password, whereas openKeyStore turns a null pwd
		// into an empty char array for the store.
		PrivateKey key = (PrivateKey) ks.getKey(alias, pwd == null ? null : pwd.toCharArray());

		byte[] data = sData.getIsPdf() ? Files.readAllBytes(Paths.get(sData.getFileTmpPath()))
				: sData.getData().getBytes("UTF-8");
		Hashtable<String, String> result = new Hashtable<String, String>();
		try {
			// The raw signature over the whole data goes under signField, and the PKCS#7 text or
			// the signed PDF path goes under the fixed key PKCS7; both use the same key.
			Signature signature = Signature.getInstance(Sign.ALGORITMO);
			signature.initSign(key);
			signature.update(data);
			result.put(signField, parser.encode(signature.sign()));
			result.put("PKCS7", sData.getIsPdf() ? signPdf(sData, key, cert) : pkcs7(data, key, cert, apiaServer));
		} catch (Exception e) {
			// causes flattens the whole cause chain, so a PKCS#11 error code wrapped several
			// levels deep still matches; (?s) lets .* span the newlines between causes.
			if (eTokenLoaded && causes(e).matches("(?s).*(CKR_DEVICE_REMOVED|CKR_TOKEN_NOT_PRESENT|CKR_SESSION_HANDLE_INVALID).*")) {
				throw new Exception(Sign.LBL_TOKEN_REMOVED, e);
			}
			throw e;
		}
		result.put(publicKeyField, parser.encode(cert.getPublicKey().getEncoded()));
		result.put("serialNumber", cert.getSerialNumber().toString());
		// Expiry date in day/month/year form with a four-digit year, formatted in the default time
		// zone.
		result.put("certEndDate", new SimpleDateFormat("dd/MM/yyyy").format(cert.getNotAfter()));
		result.put("RESULT", "OK");
		return result;
	}

	private KeyStore openKeyStore(Object certificate, String pwd, boolean isWindows, boolean usePicker) throws Exception {
		char[] password = (pwd == null ? "" : pwd).toCharArray();
		// The PKCS#12 path is taken only when the picker is used and the caller passed file bytes;
		// otherwise the platform and Sign.NSS_ETOKEN decide which store opens.
		if (usePicker && certificate instanceof byte[]) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try {
				ks.load(new ByteArrayInputStream((byte[]) certificate), password);
			} catch (IOException e) {
				// A wrong store password arrives as an IOException whose cause is
				// UnrecoverableKeyException; only that case becomes the password message, and
				// other load errors pass through unchanged.
				if (e.getCause() instanceof UnrecoverableKeyException) {
					throw new Exception(MSG_CERT_INVALID_PASSWORD, e);
				}
				throw e;
			}
			return ks;
		}
		if (isWindows) {
			KeyStore ks = KeyStore.getInstance("Windows-MY");
			// The Windows-MY store takes no stream or password and loads the current user's
			// personal certificates.
			ks.load(null, null);
			return ks;
		}
		if (Sign.NSS_ETOKEN) {
			// The provider is registered once and kept; later calls reuse it until removeProvider.
			if (provider == null) {
				try {
					// configure builds a new SunPKCS11 instance from inline configuration text,
					// since the leading -- marks it as text rather than a file path, naming the
					// driver library in Sign.customTokenDriver; a driver that cannot load surfaces
					// as a RuntimeException and is reported as no token.
					register(Security.getProvider("SunPKCS11").configure("--name=ETOKEN\nlibrary=" + Sign.customTokenDriver + "\n"));
				} catch (RuntimeException e) {
					throw new Exception(Sign.LBL_NO_TOKEN, e);
				}
				eTokenLoaded = true;
			}
			KeyStore ks = KeyStore.getInstance("PKCS11", provider);
			try {
				ks.load(null, password);
			} catch (Exception e) {
				// Load errors are split by the text of their causes: anything containing
				// CKR_TOKEN_NOT, such as CKR_TOKEN_NOT_PRESENT, means no token, and everything
				// else is reported as a wrong PIN.
				throw new Exception(causes(e).contains("CKR_TOKEN_NOT") ? Sign.LBL_NO_TOKEN : Sign.LBL_WRONG_PASS, e);
			}
			return ks;
		}
		// Neither Windows nor a token, so the Firefox NSS store is opened, again registering the
		// provider only once.
		if (provider == null) {
			register(Security.getProvider("SunPKCS11").configure(firefoxStoreConfig()));
		}
		KeyStore ks = KeyStore.getInstance("PKCS11", provider);
		ks.load(null, password);
		return ks;
	}

	private void register(Provider p) {
		Security.addProvider(p);
		provider = p;
		logger.log(Level.INFO, "Provider added: " + p.getName());
	}

	private static String causes(Throwable e) {
		StringBuilder text = new StringBuilder();
		// Walks getCause until null and writes one toString per line, so callers can search the
		// whole chain as one string.
		for (Throwable t = e; t != null; t = t.getCause()) {
			text.append(t).append('\n');
		}
		return text.toString();
	}

	/**
	 * Configuracion SunPKCS11 del almacen NSS del perfil por defecto de Firefox (el ultimo
	 * *.default de ~/.mozilla/firefox), en solo lectura.
	 */
	private String firefoxStoreConfig() throws IOException {
		File ffDir = new File(System.getProperty("user.home"), ".mozilla/firefox");
		File profile = ffDir;
		String[] list = ffDir.list();
		if (list != null) {
			for (String name : list) {
				// Every match overwrites profile, so the last *.default name in listing order
				// wins; with no match, the Firefox folder itself is used.
				if (name.toLowerCase().endsWith(".default")) {
					profile = new File(ffDir, name);
				}
			}
		}
		// A cert9.db file marks the newer SQLite NSS database, selected with the sql: prefix;
		// otherwise the legacy format is opened from the bare path.
		String configDir = (new File(profile, "cert9.db").exists() ? "sql:" : "") + profile.getAbsolutePath();
		// flags=readOnly keeps the profile databases unmodified, and the empty prefixes select the
		// default database file names.
		return "--name=NSS\nslot=2\nlibrary=" + findLibrary("libsoftokn3.so") + "\nnssArgs=\"configdir='" + configDir
				+ "' certPrefix='' keyPrefix='' secmod='secmod.db' flags=readOnly\"\n";
	}

	/**
	 * Busca una biblioteca nativa en LD_LIBRARY_PATH y luego en las carpetas de bibliotecas del
	 * sistema.
	 */
	private static String findLibrary(String name) throws IOException {
		// Directories of LD_LIBRARY_PATH come first, then java.library.path; the first one holding
		// a regular file with that name wins.
		String paths = System.getenv("LD_LIBRARY_PATH") + File.pathSeparator + System.getProperty("java.library.path");
		for (String dir : paths.split(File.pathSeparator)) {
			File lib = new File(dir, name);
			// Empty entries, such as those from a doubled separator, are skipped so they do not
			// resolve against the working directory.
			if (dir.length() > 0 && lib.isFile()) {
				return lib.getAbsolutePath();
			}
		}
		throw new IOException(name + " not found");
	}

	private String findAlias(KeyStore ks, String certificateId) throws Exception {
		boolean anyKey = false;
		// Only entries holding a private key count; certificate-only entries are skipped.
		for (String alias : Collections.list(ks.aliases())) {
			if (!ks.isKeyEntry(alias)) {
				continue;
			}
			anyKey = true;
			// With no id or no Sign.CAMPO_CLAVE to match on, the first key entry is taken.
			if (certificateId == null || certificateId.length() == 0 || Sign.CAMPO_CLAVE == null
					|| Sign.CAMPO_CLAVE.length() == 0) {
				return alias;
			}
			X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
			// The RFC 2253 name is parsed back into RDNs so each attribute is compared on its own;
			// for example, SERIALNUMBER=123 matches certificateId 123 when CAMPO_CLAVE is
			// serialnumber.
			String subject = cert.getSubjectX500Principal().getName(X500Principal.RFC2253, SUBJECT_KEYWORDS);
			for (Rdn rdn : new LdapName(subject).getRdns()) {
				String value = rdn.getValue().toString();
				if (rdn.getType().equalsIgnoreCase(Sign.CAMPO_CLAVE)
						&& (caseSensitiveSearch ? value.equals(certificateId) : value.equalsIgnoreCase(certificateId))) {
					return alias;
				}
			}
		}
		// Tells a store with keys but no match apart from a store holding no keys at all.
		throw new Exception(anyKey ? MSG_CERT_NOT_FOUND : Sign.LBL_NO_CERTS);
	}

	/**
	 * Vigencia (a la hora del servidor si checkCertDate es "true"), raices de confianza del
	 * servidor y lista de revocacion.
	 */
	private void checkCertificate(X509Certificate cert, String apiaServer, String revListURL, String checkCertDate,
			String timeURL) throws Exception {
		// With checkCertDate "true" the date comes from the server, so the local clock does not
		// affect the result; the same date is also used for the CRL freshness check below.
		Date date = "true".equals(checkCertDate) ? readServerTime(apiaServer + "/" + timeURL) : new Date();
		try {
			cert.checkValidity(date);
		} catch (CertificateExpiredException e) {
			throw new Exception(MSG_CERT_EXPIRED, e);
		} catch (CertificateNotYetValidException e) {
			throw new Exception(MSG_CERT_NOT_YET_VALID, e);
		}
		// Root checking runs only when it is enabled and Sign.ROOT_CAs lists something; the roots
		// are downloaded again on every call.
		if (Sign.validateWithCAinServer && Sign.ROOT_CAs != null && Sign.ROOT_CAs.trim().length() > 0) {
			downloadRootCAs(apiaServer);
			if (!new X509Authentication().isValidFromURL(cert, apiaServer)) {
				throw new Exception(MSG_CERT_NOT_CA);
			}
		}
		if (revListURL != null && revListURL.length() > 0) {
			X509CRL crl;
			try (InputStream in = getUrlInputStream(apiaServer + "/" + revListURL)) {
				crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
			}
			// A CRL whose nextUpdate falls before the check date is rejected as stale before the
			// revocation lookup; a CRL without nextUpdate is accepted.
			if (crl.getNextUpdate() != null && crl.getNextUpdate().before(date)) {
				throw new Exception(MSG_CRL_EXPIRED);
			}
			if (crl.isRevoked(cert)) {
				throw new Exception(MSG_CERT_REVOKED);
			}
		}
	}

	/**
	 * Descarga cada entrada de Sign.ROOT_CAs (separadas por ';') desde apiaServer + entrada.
	 */
	private void downloadRootCAs(String apiaServer) throws IOException {
		List<File> files = new ArrayList<File>();
		List<String> names = new ArrayList<String>();
		for (String entry : Sign.ROOT_CAs.split(";")) {
			entry = entry.trim();
			// Entries are appended to apiaServer without a slash, unlike the other URLs here, so
			// each entry carries its own leading separator.
			try (InputStream in = getUrlInputStream(apiaServer + entry)) {
				File file = File.createTempFile("rootCA", ".cer");
				file.deleteOnExit();
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				files.add(file);
				names.add(entry);
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Root CA not downloaded: " + apiaServer + entry + " " + e);
			}
		}
		// Both arrays are replaced together after the loop, so they keep the same length for
		// X509Authentication.
		tmpRootCAs = files.toArray(new File[0]);
		tmpRootCAsNames = names.toArray(new String[0]);
	}

	private static Date readServerTime(String url) throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(getUrlInputStream(url)))) {
			// The first line must hold epoch milliseconds, so 1000 means one second after the
			// epoch; a missing line or a non-number throws.
			return new Date(Long.parseLong(in.readLine().trim()));
		}
	}

	/**
	 * PKCS#7 SignedData separado de los datos, con el certificado del firmante.
	 */
	private String pkcs7(byte[] data, PrivateKey key, X509Certificate cert, String apiaServer) throws Exception {
		JcaSignerInfoGeneratorBuilder signerInfo = new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().build());
		// When Sign.getServerTimeForPKCS7 names a path, the signingTime attribute holds the
		// server's clock instead of the generator's default local time.
		if (Sign.getServerTimeForPKCS7 != null) {
			Date time = readServerTime(apiaServer + "/" + Sign.getServerTimeForPKCS7);
			signerInfo.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(
					new AttributeTable(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(time))))));
		}
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(signerInfo.build(new JcaContentSignerBuilder(Sign.ALGORITMO).build(key), cert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		// false makes the SignedData detached: the data itself is left out, so a verifier must
		// supply it.
		return parser.encode(gen.generate(new CMSProcessableByteArray(data), false).getEncoded("DER"));
	}

	/**
	 * Agrega una firma al PDF descargado y lo guarda de forma incremental en un nuevo archivo
	 * temporal, cuya ruta se retorna.
	 */
	private String signPdf(SignableData sData, PrivateKey key, X509Certificate cert) throws IOException {
		// The signed copy goes to a new temp file, so the downloaded original stays untouched.
		File signed = File.createTempFile("signed", ".pdf");
		signed.deleteOnExit();
		try (PDDocument document = PDDocument.load(new File(sData.getFileTmpPath()));
				FileOutputStream out = new FileOutputStream(signed)) {
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signature.setSignDate(Calendar.getInstance());
			PDFSignatureBuilder builder = new PDFSignatureBuilder();
			builder.setPrivateKey(key);
			builder.setCertificate(cert);
			document.addSignature(signature, builder);
			// saveIncremental appends a new revision to the original bytes, which keeps earlier
			// revisions intact; the builder is asked to sign the byte ranges during this save.
			document.saveIncremental(out);
		}
		return signed.getAbsolutePath();
	}
}
