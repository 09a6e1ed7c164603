package com.tortezo.sign;

import static com.tortezo.sign.Fixtures.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import server.DocumentServer;
import sun.security.pkcs.PKCS7;

/**
 * The native messaging host, started as the browser starts it: java -jar target/sign.jar with a
 * framed message, against the document-server stand-in.
 */
public class NativeHostIT {

	/**
	 * Scratch folder of this class; srv under it is what both servers serve, and where they write
	 * received forms and uploads.
	 */
	static File dir = new File(TARGET, "it-native");
	static File srv = new File(dir, "srv");
	static HttpServer server;
	/**
	 * Serves the same folder, but its clock runs ten minutes ahead, for the clock-check refusal.
	 */
	static HttpServer skewedServer;
	/**
	 * Base URL of the in-sync server, which p12Message puts into every message it builds.
	 */
	static String apiaServer;
	static KeyPair userKeys;
	static X509Certificate userCert;
	static byte[] userP12;
	/**
	 * Each key is the exact reply text the host must give for that store; insertion order keeps
	 * the cases, and so any failures, in a stable order.
	 */
	static Map<String, byte[]> refusedP12 = new LinkedHashMap<String, byte[]>();

	@BeforeAll
	static void setUp() throws Exception {
		srv.mkdirs();
		KeyPair caKeys = keys();
		X509Certificate ca = cert("CN=Test Root CA", caKeys, null, null, -10, 3650);
		// Served as /ca.pem, the value assertSigned expects in the rootCA field.
		Files.write(new File(srv, "ca.pem").toPath(), ca.getEncoded());
		userKeys = keys();
		String subject = "CN=Juan Perez, SERIALNUMBER=12345678";
		userCert = cert(subject, userKeys, ca, caKeys.getPrivate(), -1, 365);
		userP12 = p12(userKeys.getPrivate(), userCert, "secret");
		// A second certificate for the same subject and key pair. Only its serial number goes into
		// ca.crl, so userCert stays unrevoked while this one gives the revoked case.
		X509Certificate revoked = cert(subject, userKeys, ca, caKeys.getPrivate(), -1, 365);
		Files.write(new File(srv, "ca.crl").toPath(), crl(ca, caKeys.getPrivate(), 30, revoked.getSerialNumber()));
		// old.crl is the list that the out-of-date revocation case points at through revListURL.
		Files.write(new File(srv, "old.crl").toPath(), crl(ca, caKeys.getPrivate(), -1));
		KeyPair otherCa = keys();
		X509Certificate other = cert("CN=Other CA", otherCa, null, null, -10, 3650);
		refusedP12.put("Certificate expired", p12(userKeys.getPrivate(), cert(subject, userKeys, ca, caKeys.getPrivate(), -10, -1), "secret"));
		refusedP12.put("Certificate not yet valid", p12(userKeys.getPrivate(), cert(subject, userKeys, ca, caKeys.getPrivate(), 1, 10), "secret"));
		// Issued by a CA whose certificate is never written to srv.
		refusedP12.put("Certificate not issued by a trusted CA", p12(userKeys.getPrivate(), cert(subject, userKeys, other, otherCa.getPrivate(), -1, 365), "secret"));
		refusedP12.put("Certificate revoked", p12(userKeys.getPrivate(), revoked, "secret"));
		// A store with only a trusted-certificate entry and no private key, for the
		// no-certificates case.
		KeyStore certOnly = KeyStore.getInstance("PKCS12");
		certOnly.load(null, null);
		certOnly.setCertificateEntry("ca", ca);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		certOnly.store(out, "secret".toCharArray());
		refusedP12.put("No certificates", out.toByteArray());
		Files.write(new File(srv, "doc.pdf").toPath(), pdf());
		// Named .pdf but holding plain text, so a PDF item pointing at it has to fail.
		Files.writeString(new File(srv, "notpdf.pdf").toPath(), "plain text");
		// Port 0 lets the system pick a free port; apiaServer is then built from the port actually
		// bound.
		server = DocumentServer.start(0, srv, 0);
		skewedServer = DocumentServer.start(0, srv, 10 * 60 * 1000);
		apiaServer = "http://127.0.0.1:" + server.getAddress().getPort();
		// /refused is the path that reportsASignatureThatTheServerDidNotStore posts to, expecting
		// a Signing error.
		refuseUnder(server, "/refused");
	}

	@AfterAll
	static void tearDown() {
		server.stop(0);
		skewedServer.stop(0);
	}

	/**
	 * Embeds the store in the certificate field as a base64 data URL of type application/x-pkcs12.
	 */
	static JSONObject p12Message(JSONArray items, byte[] p12) throws Exception {
		return message(apiaServer, items).put("certificate", "data:application/x-pkcs12;base64," + base64(p12));
	}

	/**
	 * Every send uses dir/home as the host's home folder; the Firefox-profile test calls
	 * nativeHost directly to give it another one.
	 */
	static JSONObject send(JSONObject message, Map<String, String> env) throws Exception {
		File home = new File(dir, "home");
		home.mkdirs();
		return nativeHost(frame(message.toString()), home, env);
	}

	static Properties received(String id) throws Exception {
		Properties fields = new Properties();
		try (InputStream in = new FileInputStream(new File(srv, "received/" + id + ".properties"))) {
			fields.load(in);
		}
		return fields;
	}

	/**
	 * The reply fields are compared as the strings "Signed" and "true", not as booleans. texts[i]
	 * must be the text of item i, because each stored form is looked up as "h" + i.
	 */
	static void assertSigned(JSONObject reply, String... texts) throws Exception {
		assertEquals("Signed", reply.getString("text"));
		assertEquals("true", reply.getString("status"));
		for (int i = 0; i < texts.length; i++) {
			Properties fields = received("h" + i);
			PKCS7 pkcs7 = new PKCS7(new Parser().decode(fields.getProperty("pkcs7")));
			// A non-null result means a signer info verified over the UTF-8 bytes of the text.
			assertNotNull(pkcs7.verify(texts[i].getBytes("UTF-8")), "PKCS#7 of item " + i);
			// The form must also carry userCert's serial in decimal, /ca.pem as rootCA, and the
			// same token the reply gives as appletTokenId.
			assertEquals(userCert.getSerialNumber().toString(), fields.getProperty("serialNumber"));
			assertEquals("/ca.pem", fields.getProperty("rootCA"));
			assertEquals(reply.getString("appletTokenId"), fields.getProperty("appletToken"));
		}
	}

	@Test
	void signsHashItemsWithPkcs12() throws Exception {
		// nanoTime makes the texts unique, so a received/h0.properties left by an earlier test
		// cannot verify against them.
		String first = "first text " + System.nanoTime();
		String second = "second text " + System.nanoTime();
		assertSigned(send(p12Message(hashItems(first, second), userP12), Map.of()), first, second);
	}

	@Test
	void readsALongMessageThatArrivesInPieces() throws Exception {
		// 200,000 extra characters make the frame far larger than the first 100 bytes the shell
		// passes on.
		String first = "long text " + System.nanoTime() + "x".repeat(200_000);
		String second = "second text " + System.nanoTime();
		File home = new File(dir, "home");
		// The shell starts the jar itself here, with the same home that send uses.
		String host = "java -Duser.home=" + home + " -jar " + new File(TARGET, "sign.jar");
		// cat first stores the whole frame from talk in pieces.bin. tail -c +101 starts at the
		// 101st byte, so across the two pieces the host gets every byte exactly once.
		File framed = new File(dir, "pieces.bin");
		// the first 100 bytes, a pause, then the rest
		assertSigned(talk(frame(p12Message(hashItems(first, second), userP12).toString()), home, Map.of(), "sh", "-c",
				"cat > " + framed + "; (head -c 100 " + framed + "; sleep 1; tail -c +101 " + framed + ") | " + host), first, second);
	}

	@Test
	void postsTheFieldsWhenNoRootCaWasChecked() throws Exception {
		String text = "unchecked text " + System.nanoTime();
		// With validateWithCAinServer false the host must still sign and post, but with an empty
		// rootCA field.
		JSONObject reply = send(p12Message(hashItems(text), userP12).put("validateWithCAinServer", "false"), Map.of());
		assertEquals("true", reply.getString("status"));
		Properties fields = received("h0");
		assertNotNull(new PKCS7(new Parser().decode(fields.getProperty("pkcs7"))).verify(text.getBytes("UTF-8")));
		assertEquals("", fields.getProperty("rootCA"));
	}

	@Test
	void signsPdfItemsAndUploadsThem() throws Exception {
		JSONArray items = new JSONArray();
		for (int i = 0; i < 2; i++) {
			// hashData is the server path of the PDF to fetch, and outURL is where the signed copy
			// is uploaded; both items use the same source PDF.
			items.put(new JSONObject().put("objId", "p" + i).put("hashData", "/doc.pdf").put("isPDF", true).put("outURL", "/upload"));
		}
		JSONObject reply = send(p12Message(items, userP12), Map.of());
		assertEquals("true", reply.getString("status"));
		for (int i = 0; i < 2; i++) {
			// pathOut is the path the upload answered with, such as /uploads/signed-1.pdf. File
			// with a parent resolves that leading slash under srv.
			File signed = new File(srv, received("p" + i).getProperty("pathOut"));
			byte[] bytes = Files.readAllBytes(signed.toPath());
			try (PDDocument document = PDDocument.load(bytes)) {
				List<PDSignature> signatures = document.getSignatureDictionaries();
				assertEquals(1, signatures.size());
				// The check covers exactly the bytes in the signature's byte range, against the
				// detached CMS kept in its contents.
				CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signatures.get(0).getSignedContent(bytes)),
						signatures.get(0).getContents(bytes));
				SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
				assertEquals(true, signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(userCert)));
			}
		}
		items = new JSONArray().put(new JSONObject().put("objId", "x").put("hashData", "/notpdf.pdf").put("isPDF", true).put("outURL", "/upload"));
		// The plain-text .pdf must end in status false rather than a signed upload.
		assertEquals("false", send(p12Message(items, userP12), Map.of()).getString("status"));
	}

	@Test
	void reportsASignatureThatTheServerDidNotStore() throws Exception {
		// dataReceptor, and outURL below, point the form post and the PDF upload at /refused; each
		// must end in Signing error instead of Signed.
		JSONObject reply = send(p12Message(hashItems("text"), userP12).put("dataReceptor", "refused"), Map.of());
		assertEquals("Signing error", reply.getString("text"));
		assertEquals("false", reply.getString("status"));
		JSONArray items = new JSONArray().put(new JSONObject().put("objId", "r").put("hashData", "/doc.pdf").put("isPDF", true).put("outURL", "/refused"));
		reply = send(p12Message(items, userP12), Map.of());
		assertEquals("Signing error", reply.getString("text"));
		assertEquals("false", reply.getString("status"));
	}

	@Test
	void refusesEachCaseWithItsOwnText() throws Exception {
		// Each case changes one field of an otherwise valid message, so its key, the expected
		// text, names the one check that must fail.
		Map<String, JSONObject> cases = new LinkedHashMap<String, JSONObject>();
		for (Map.Entry<String, byte[]> p12 : refusedP12.entrySet()) {
			cases.put(p12.getKey(), p12Message(hashItems("text"), p12.getValue()));
		}
		cases.put("Wrong certificate password", p12Message(hashItems("text"), userP12).put("pwd", "wrong"));
		cases.put("Certificate not found", p12Message(hashItems("text"), userP12).put("certificateId", "99999999"));
		cases.put("Revocation list out of date", p12Message(hashItems("text"), userP12).put("revListURL", "old.crl"));
		cases.put("Please update the signing client", p12Message(hashItems("text"), userP12).put("signatureVersion", "9.9.9"));
		// skewedServer's clock is 600000 ms ahead, twice the 300000 ms tolerance.
		cases.put("The clock of this computer is wrong", p12Message(hashItems("text"), userP12)
				.put("apiaServer", "http://127.0.0.1:" + skewedServer.getAddress().getPort()));
		for (Map.Entry<String, JSONObject> c : cases.entrySet()) {
			JSONObject reply = send(c.getValue(), Map.of());
			assertEquals(c.getKey(), reply.getString("text"));
			assertEquals("false", reply.getString("status"), c.getKey());
		}
		File home = new File(dir, "home");
		// Malformed input goes to nativeHost as raw bytes rather than through send. The expected
		// texts are the host's own messages, word for word.
		JSONObject badJson = nativeHost(frame("{not json"), home, Map.of());
		assertEquals("Hubo un error al parsear el JSON", badJson.getString("text"));
		assertEquals("false", badJson.getString("status"));
		// Two bytes, fewer than the four the host reads first, with no frame around them.
		JSONObject shortMessage = nativeHost(new byte[] { 1, 0 }, home, Map.of());
		assertEquals("Error al leer largo de parámetors de entrada. Se leyó menos de 4 bytes", shortMessage.getString("text"));
	}

	@Test
	void signsWithTheFirefoxProfileStore() throws Exception {
		// Skipped, not failed, where certutil is missing.
		assumeTrue(new File("/usr/bin/certutil").exists(), "certutil (libnss3-tools) needed");
		File home = new File(dir, "firefox-home");
		File p12 = new File(dir, "user.p12");
		Files.write(p12.toPath(), userP12);
		firefoxProfile(home, p12, "secret");
		JSONObject message = message(apiaServer, hashItems("nss text")).put("filePicker", "false").put("pwd", "");
		// With certificate removed, filePicker false and an empty pwd, the host must find the key
		// in the Firefox profile under firefox-home.
		message.remove("certificate");
		// nativeHost is called directly to give the host firefox-home instead of the shared home.
		assertSigned(nativeHost(frame(message.toString()), home, Map.of()), "nss text");
	}

	@Test
	void signsWithAPkcs11TokenAndRefusesItsErrors() throws Exception {
		assumeTrue(new File("/usr/bin/softhsm2-util").exists(), "softhsm2 needed");
		// The environment returned here is what points each send in this test at the softhsm
		// token.
		Map<String, String> env = softhsmToken(new File(dir, "softhsm"), userKeys.getPrivate(), userCert);
		JSONObject message = message(apiaServer, hashItems("token text")).put("filePicker", "false").put("NSSeToken", "true")
				.put("customTokenDriver", "/usr/lib/softhsm/libsofthsm2.so").put("pwd", "1234");
		message.remove("certificate");
		assertSigned(send(message, env), "token text");
		// put changes message itself, so the PIN has to be set back to 1234 before the no-token
		// send.
		assertEquals("Wrong PIN", send(message.put("pwd", "9999"), env).getString("text"));
		// A token folder made with no key or certificate.
		Map<String, String> noToken = softhsmToken(new File(dir, "softhsm-empty"), null, null);
		JSONObject reply = send(message.put("pwd", "1234"), noToken);
		assertEquals("No token present", reply.getString("text"));
		assertEquals("false", reply.getString("status"));
	}
}
