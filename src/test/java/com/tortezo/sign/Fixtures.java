package com.tortezo.sign;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

/**
 * Test material made at test time: certificates, stores, PDFs, the native host's message and
 * its reply.
 */
public final class Fixtures {

	public static final long DAY = 24L * 3600 * 1000;
	public static final File TARGET = new File("target").getAbsoluteFile();
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	private Fixtures() {
	}

	public static KeyPair keys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	/** A certificate for subject, issued by issuer (self-signed when issuer is null). */
	public static X509Certificate cert(String subject, KeyPair subjectKeys, X509Certificate issuer, PrivateKey issuerKey,
			long fromDays, long toDays) throws Exception {
		X500Principal issuerName = issuer == null ? new X500Principal(subject) : issuer.getSubjectX500Principal();
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(SERIAL.incrementAndGet()),
				new Date(now + fromDays * DAY), new Date(now + toDays * DAY), new X500Principal(subject), subjectKeys.getPublic());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(issuer == null));
		return new JcaX509CertificateConverter().getCertificate(builder.build(
				new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey == null ? subjectKeys.getPrivate() : issuerKey)));
	}

	public static byte[] p12(PrivateKey key, X509Certificate cert, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("user", key, password.toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, password.toCharArray());
		return out.toByteArray();
	}

	/** A DER CRL of ca, next update in nextDays, listing the revoked serial numbers. */
	public static byte[] crl(X509Certificate ca, PrivateKey caKey, long nextDays, BigInteger... revoked) throws Exception {
		long now = System.currentTimeMillis();
		X509v2CRLBuilder builder = new X509v2CRLBuilder(
				org.bouncycastle.asn1.x500.X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), new Date(now - 2 * DAY));
		builder.setNextUpdate(new Date(now + nextDays * DAY));
		for (BigInteger serial : revoked) {
			builder.addCRLEntry(serial, new Date(now - DAY), 0);
		}
		return new JcaX509CRLConverter().getCRL(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)))
				.getEncoded();
	}

	public static byte[] pdf() throws IOException {
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	/** The README's sample message pointed at the server, signing the given items. */
	public static JSONObject message(String apiaServer, JSONArray items) throws IOException {
		JSONObject message = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/sample/message.json")), StandardCharsets.UTF_8));
		message.put("apiaServer", apiaServer);
		message.put("dataToSign", items);
		return message;
	}

	public static JSONArray hashItems(String... texts) {
		JSONArray items = new JSONArray();
		for (int i = 0; i < texts.length; i++) {
			items.put(new JSONObject().put("objId", "h" + i).put("hashData", texts[i]));
		}
		return items;
	}

	public static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Runs java -jar target/sign.jar, sends the framed message and returns the framed reply. */
	public static JSONObject nativeHost(byte[] framed, File home, Map<String, String> env) throws Exception {
		return talk(framed, home, env, "java", "-Duser.home=" + home, "-jar", new File(TARGET, "sign.jar").getPath());
	}

	/** Starts a native messaging host command, sends the framed message and returns the framed reply. */
	public static JSONObject talk(byte[] framed, File home, Map<String, String> env, String... command) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.environment().putAll(env);
		pb.redirectError(new File(home, "host.err"));
		Process process = pb.start();
		try {
			try (OutputStream in = process.getOutputStream()) {
				in.write(framed);
			}
			DataInputStream out = new DataInputStream(process.getInputStream());
			byte[] length = new byte[4];
			out.readFully(length);
			byte[] reply = new byte[DesktopSign.getInt(length)];
			out.readFully(reply);
			return new JSONObject(new String(reply, StandardCharsets.UTF_8));
		} finally {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	public static byte[] frame(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(DesktopSign.getBytes(bytes.length));
		out.writeBytes(bytes);
		return out.toByteArray();
	}

	/** Has the server answer 500 to every request under path, as a document server that cannot store. */
	public static void refuseUnder(HttpServer server, String path) {
		server.createContext(path, exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
	}

	/** Deletes a file or a folder with all it holds, so that a test starts from nothing. */
	public static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	/** Runs a command, failing on a non-zero exit. */
	public static String run(Map<String, String> env, String... command) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		pb.environment().putAll(env);
		Process process = pb.start();
		String output;
		try (InputStream in = process.getInputStream()) {
			output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		if (process.waitFor() != 0) {
			throw new IOException(String.join(" ", command) + ": " + output);
		}
		return output;
	}

	/** A Firefox profile (home/.mozilla/firefox/test.default) holding the .p12's key and certificate. */
	public static File firefoxProfile(File home, File p12, String password) throws Exception {
		File profile = new File(home, ".mozilla/firefox/test.default");
		delete(profile);
		profile.mkdirs();
		run(Map.of(), "certutil", "-N", "-d", "sql:" + profile, "--empty-password");
		run(Map.of(), "pk12util", "-i", p12.getPath(), "-d", "sql:" + profile, "-W", password);
		return profile;
	}

	/** A softhsm2 token labelled "test", PIN 1234, holding the key and certificate; returns SOFTHSM2_CONF. */
	public static Map<String, String> softhsmToken(File dir, PrivateKey key, X509Certificate cert) throws Exception {
		File tokens = new File(dir, "tokens");
		delete(tokens);
		tokens.mkdirs();
		File conf = new File(dir, "softhsm2.conf");
		Files.writeString(conf.toPath(), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
		Map<String, String> env = Map.of("SOFTHSM2_CONF", conf.getPath());
		if (key == null) {
			return env;
		}
		File pk8 = new File(dir, "key.pk8");
		Files.write(pk8.toPath(), ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getEncoded())
				+ "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));
		File der = new File(dir, "cert.der");
		Files.write(der.toPath(), cert.getEncoded());
		run(env, "softhsm2-util", "--init-token", "--free", "--label", "test", "--pin", "1234", "--so-pin", "5678");
		run(env, "softhsm2-util", "--import", pk8.getPath(), "--token", "test", "--label", "user", "--id", "01", "--pin", "1234");
		run(env, "pkcs11-tool", "--module", "/usr/lib/softhsm/libsofthsm2.so", "--token-label", "test", "--login", "--pin", "1234",
				"--write-object", der.getPath(), "--type", "cert", "--id", "01", "--label", "user");
		return env;
	}
}
