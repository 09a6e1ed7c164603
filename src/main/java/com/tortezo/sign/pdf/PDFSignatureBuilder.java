package com.tortezo.sign.pdf;

import com.tortezo.sign.Sign;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Firma que PDFBox incrusta en el documento: CMS separado (adbe.pkcs7.detached) del contenido
 * que PDFBox entrega, con el certificado del firmante.
 */
public class PDFSignatureBuilder implements SignatureInterface {

	private PrivateKey privateKey;
	private Certificate certificate;

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void setCertificate(Certificate certificate) {
		this.certificate = certificate;
	}

	@Override
	public byte[] sign(InputStream content) throws IOException {
		String algorithm = (Sign.ALGORITMO == null || Sign.ALGORITMO.length() == 0) ? "SHA1withRSA" : Sign.ALGORITMO;
		try {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder(algorithm).build(privateKey), (X509Certificate) certificate));
			gen.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
			return gen.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false).getEncoded();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
