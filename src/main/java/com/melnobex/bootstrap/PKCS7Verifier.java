package com.melnobex.bootstrap;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Checks detached CMS signatures against a certificate chosen by the caller, not one carried
 * inside the signature.
 */
public class PKCS7Verifier {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Loads an X.509 certificate from a classpath resource
	 *
	 * @param certResource Resource path of the certificate.
	 * @return Loaded X509Certificate object.
	 * @throws Exception If an error occurs during certificate loading.
	 */
	public static X509Certificate loadCertificateFromResource(String certResource) throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");

		// The path is resolved on the classpath, and a leading slash means the root.
		try (InputStream inputStream = PKCS7Verifier.class.getResourceAsStream(certResource)) {
			return (X509Certificate) factory.generateCertificate(inputStream);
		}
	}

	/**
	 * Verifies a detached signature for a given file using a certificate.
	 *
	 * @param dataFile      Path to the data file to be verified.
	 * @param signatureFile Path to the signature file.
     * @param expectedCert A X509Certificate containing the public key for the verification.
	 * @throws Exception If an error occurs during signature verification.
	 */
	public static void verifyDetachedSignature(String dataFile, String signatureFile, X509Certificate expectedCert) throws Exception {
		byte[] dataBytes = Files.readAllBytes(new File(dataFile).toPath());
		byte[] signatureBytes = Files.readAllBytes(new File(signatureFile).toPath());

		CMSProcessableByteArray processableData = new CMSProcessableByteArray(dataBytes);

		// Reattaches the detached content so that the digest is computed over dataBytes.
		CMSSignedData signedData = new CMSSignedData(processableData, signatureBytes);

		SignerInformationStore signers = signedData.getSignerInfos();
		Collection<SignerInformation> signerCollection = signers.getSigners();

		if (signerCollection.isEmpty()) {
			throw new IllegalArgumentException("No signers found in the signature file!");
		}

		SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(expectedCert);
		// Succeeds as soon as any one signer verifies against expectedCert. Signers that fail or
		// throw are skipped, and the method throws only when none pass.
		for (SignerInformation signer : signerCollection) {
			try {
				if (signer.verify(verifier)) {
					return;
				}
			} catch (Exception ignored) {
			}
		}
		throw new IllegalStateException("Signature error!");
	}

}
