/*
 * Drives SignPanel without showing it. Private fields are read and set by reflection, and
 * Signer.doInBackground is called on the test thread, so its result can be checked as soon as it
 * returns. A second test checks which files PDFFilter lets through.
 */
package com.tortezo.sign.standalone;

import static com.tortezo.sign.Fixtures.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPair;

import javax.swing.JLabel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

/**
 * The standalone signer's Sign step: the Signer signs the chosen PDF with the user's store.
 */
public class SignPanelTest {

	static File dir = new File(TARGET, "test-standalone");

	/**
	 * Sets the named private field of SignPanel only when value is non-null, then returns its
	 * value. Passing null reads the field, so this helper cannot set a field to null.
	 */
	static Object field(Object owner, String name, Object value) throws Exception {
		Field field = SignPanel.class.getDeclaredField(name);
		field.setAccessible(true);
		if (value != null) {
			field.set(owner, value);
		}
		return field.get(owner);
	}

	static String label(SignPanel panel) throws Exception {
		return ((JLabel) field(panel, "lblLog", null)).getText();
	}

	@Test
	void signerSignsTheChosenPdfWithTheUsersStore() throws Exception {
		assumeTrue(new File("/usr/bin/certutil").exists(), "certutil (libnss3-tools) needed");
		KeyPair userKeys = keys();
		File p12 = new File(dir, "user.p12");
		dir.mkdirs();
		Files.write(p12.toPath(), p12(userKeys.getPrivate(), cert("CN=Eva Ruiz", userKeys, null, null, -1, 365), "secret"));
		File home = new File(dir, "home");
		firefoxProfile(home, p12, "secret");
		// Points user.home at the profile built above; the property is left set after the test.
		System.setProperty("user.home", home.getPath());
		File source = new File(dir, "contract.pdf");
		Files.write(source.toPath(), pdf());

		SignPanel panel = new SignPanel();
		field(panel, "source", source);
		field(panel, "selectedFilename", source.getName());
		// Run directly rather than through a worker thread, so signedFile and lblLog are already
		// set when it returns.
		panel.new Signer().doInBackground();
		String signed = (String) field(panel, "signedFile", null);
		try (PDDocument document = PDDocument.load(new File(signed))) {
			assertEquals(1, document.getSignatureDictionaries().size());
		}
		assertTrue(label(panel).contains("Documento firmado"), label(panel));

		// A panel with no source chosen must leave signedFile null and log the error.
		SignPanel noFile = new SignPanel();
		noFile.new Signer().doInBackground();
		assertNull(field(noFile, "signedFile", null));
		assertTrue(label(noFile).contains("Error: no se pudo firmar el documento."), label(noFile));
	}

	@Test
	void pdfFilterShowsFoldersAndPdfsOnly() {
		PDFFilter filter = new PDFFilter();
		// A folder is accepted; the .pdf check ignores case but needs .pdf to be the last
		// extension.
		assertTrue(filter.accept(TARGET));
		assertTrue(filter.accept(new File("Contract.PDF")));
		assertFalse(filter.accept(new File("contract.pdf.txt")));
	}
}
