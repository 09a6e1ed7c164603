/*
 * Signs a PDF with a key from a PKCS#12 file and saves the signed copy as a new file. It loads the
 * document, counts existing signature fields and fills a signature dictionary. It then loads the
 * key store, takes a key and a certificate from it and hands them to a signer object. Finally it
 * writes the document incrementally, which is when signing happens.
 */
package unnamed;

import com.tortezo.sign.pdf.PDFSignatureBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Enumeration;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

public class C {
	public static void main(String[] args) throws Exception {
		PDDocument document = PDDocument.load(new File(
				"c:/tmp/CAM_13568.pdf"));

		// counts the signature fields already in the document
		int signatureCount = 1;
		// The count starts at 1 and grows by one for each field whose FT is Sig, so two existing
		// signature fields give 3.
		COSDictionary catalogDict = (COSDictionary) document.getDocument()
				.getTrailer().getDictionaryObject(COSName.ROOT);
		COSDictionary acroFormDict = (COSDictionary) catalogDict
				.getDictionaryObject(COSName.ACRO_FORM);
		// A document without an AcroForm skips counting and leaves the count at 1.
		if (acroFormDict != null) {
			COSArray fields = (COSArray) acroFormDict
					.getDictionaryObject(COSName.FIELDS);
			for (int i = 0; i < fields.size(); i++) {
				COSDictionary afield = (COSDictionary) fields.getObject(i);
				COSName clave = afield.getCOSName(COSName.FT);
				if (COSName.SIG.equals(clave)) {
					signatureCount++;
				}
			}
		}
		PDSignature signature = new PDSignature();
		// Adobe.PPKLite with adbe.pkcs7.detached means the stored signature is a CMS object over
		// the document's byte ranges and does not embed the content.
		signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
		signature.setSignDate(Calendar.getInstance());
		signature.setLocation("Montevideo !!");

		String certName = "C:/tmp/file.p12";
		String password = "<password>";

		InputStream istream = null;
		KeyStore ks = KeyStore.getInstance("pkcs12");

		File file = new File(certName);
		// If the file is missing, istream stays null and the PKCS12 store loads empty, so no alias
		// is found and main stops.
		if (file.exists()) {
			istream = new FileInputStream(file);
		}

		try {
			ks.load(istream, password.toCharArray());
		} finally {
			if (istream != null) {
				istream.close();
			}
		}
		
		PrivateKey privKey = null;
		String alias = null;

		Enumeration<String> aliases = ks.aliases();
		// Each pass overwrites alias and privKey, so the last alias in the store wins. The key
		// password is taken to equal the store password, or null when that is empty.
		while (aliases.hasMoreElements()) {
			alias = aliases.nextElement();

			char[] passwordArray = null;
			if (password != null && password.length() > 0) {
				passwordArray = password.toCharArray();
			}
			// getKey returns null for an entry that holds only a certificate.
			privKey = (PrivateKey) ks.getKey(alias, passwordArray);

			System.out.println("");
		}


		// alias is still null only when the store had no entries at all.
		if (alias == null) {
			throw new Exception("No key in " + certName);
		}
		PDFSignatureBuilder pdfSigner = new PDFSignatureBuilder();
		pdfSigner.setPrivateKey(privKey);
		
		Certificate[] certificateChain = ks.getCertificateChain(alias);
		// Index 0 of the chain is the signer's own certificate.
		pdfSigner.setCertificate(certificateChain[0]);

		// The builder is registered as the signing interface, and PDFBox calls it while saving,
		// not here.
		document.addSignature(signature, pdfSigner);

		String tmpPath = "c:/tmp/firmado.pdf";
		File outputPdf = new File(tmpPath);
		FileOutputStream streamPdf = new FileOutputStream(outputPdf);
		// saveIncremental appends a new revision after the original bytes, so earlier signatures
		// stay intact, and the signature bytes are computed during this write.
		document.saveIncremental(streamPdf);
		document.close();

	}

}
