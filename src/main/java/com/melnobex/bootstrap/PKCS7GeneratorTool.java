package com.melnobex.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Command-line tool that writes a detached CMS (PKCS#7) signature over a file and checks it
 * straight away with PKCS7Verifier.
 */
public class PKCS7GeneratorTool {
	static {
		// Registers BouncyCastle under the name "BC", which every setProvider("BC") call below
		// depends on.
		Security.addProvider(new BouncyCastleProvider());
	}
	/**
	 * Loads an X.509 certificate from a file
	 *
	 * @param certFile Path to the certificate file.
	 * @return Loaded X509Certificate object.
	 * @throws Exception If an error occurs during certificate loading.
	 */
	public static X509Certificate loadCertificateFromFs(String certFile) throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");

		try (InputStream inputStream = new FileInputStream(certFile)) {
			return (X509Certificate) factory.generateCertificate(inputStream);
		}
	}

	/**
	 * Generates a detached signature for a file using a private key and certificate.
	 *
	 * @param dataFile       Path to the data file to be signed.
	 * @param outputFile     Path to the output file where the signature will be saved.
	 * @param privateKey     Private key used for signing.
	 * @param cert           Certificate corresponding to the private key.
	 * @throws Exception If an error occurs during signature generation.
	 */
	public static void generateDetachedSignature(String dataFile, String outputFile, PrivateKey privateKey, X509Certificate cert) throws Exception {
		// The whole file is held in memory, so the input size is limited by the heap.
		byte[] dataBytes = Files.readAllBytes(new File(dataFile).toPath());

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		ContentSigner sha256Signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(privateKey);
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(sha256Signer, cert));

		CMSProcessableByteArray processableData = new CMSProcessableByteArray(dataBytes);
		// false means detached: the output holds only signer data, so verifying needs the original
		// input file as well.
		CMSSignedData signedData = generator.generate(processableData, false);

		// Any existing output file is overwritten.
		Files.write(new File(outputFile).toPath(), signedData.getEncoded());
		System.out.println("Signature successfully saved to: " + new File(outputFile).getAbsolutePath());
	}

	/**
	 * Loads a private key from an encrypted or unencrypted PEM file.
	 *
	 * @param keyFile    Path to the private key file.
	 * @param password   Password for the encrypted private key (if applicable).
	 * @return A PrivateKey object.
	 * @throws Exception If an error occurs during key loading.
	 */
	public static PrivateKey loadPrivateKey(String keyFile, String password) throws Exception {
		try (FileReader keyReader = new FileReader(keyFile); PEMParser pemParser = new PEMParser(keyReader)) {
			// Only the first PEM object in the file is read, and anything after it is ignored.
			Object parsedObject = pemParser.readObject();
			if (parsedObject == null) {
				throw new IllegalArgumentException("File does not contain a valid PEM object.");
			}

			// Only this branch uses the password, so an encrypted key needs a non-null one, while
			// an unencrypted key works with null.
			if (parsedObject instanceof PKCS8EncryptedPrivateKeyInfo encryptedInfo) {
				// Encrypted private key
				InputDecryptorProvider decryptorProvider = new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password.toCharArray());
				PrivateKeyInfo privateKeyInfo = encryptedInfo.decryptPrivateKeyInfo(decryptorProvider);
				return new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(privateKeyInfo);
			} else if (parsedObject instanceof PrivateKeyInfo) {
				// Unencrypted private key
				return new JcaPEMKeyConverter().setProvider("BC").getPrivateKey((PrivateKeyInfo) parsedObject);
			} else {
				// Other PEM objects, such as a traditional OpenSSL key pair, are refused rather
				// than converted.
				throw new IllegalArgumentException("Unknown key format or unsupported PEM object: " + parsedObject.getClass().getSimpleName());
			}
		}
	}

	public static void main(String... args) throws Exception {
		if (args.length != 5) {
			System.err.println("syntax PKCS7Generator priv_key priv_pass pub_cert input  output");
			System.err.println("priv_key: the private key file, in text PEM (format)");
			System.err.println("priv_pass: the private key password, use 'null' if it is not encrypted");
			System.err.println("pub_cert: the public certificate file i.e. melnobex.crt - note that it is a file, not a resource unlike when verifying the signature");
			System.err.println("input: input file");
			System.err.println("output:output file");
			System.exit(1);
		}
		System.err.println("loading private key from " + args[0]);
		// The literal "null" stands for no password, so a key whose real password is "null" cannot
		// be loaded.
		PrivateKey privateKey = loadPrivateKey(args[0], "null".equals(args[1]) ? null : args[1]);

		System.err.println("loading certificate from " + args[2]);
		X509Certificate certificate = loadCertificateFromFs(args[2]);

		System.err.println("loading input file from " + args[3]);
		generateDetachedSignature(args[3], args[4], privateKey, certificate);
		// Round-trip check with the same certificate. It throws before exit(0) is reached if the
		// written signature does not verify.
		PKCS7Verifier.verifyDetachedSignature(args[3], args[4], certificate);
		System.err.println("signature verified " + args[4]);
		System.exit(0);
	}

}
