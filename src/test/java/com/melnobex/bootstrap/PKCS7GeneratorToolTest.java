/*
 * Checks PKCS7GeneratorTool and PKCS7Verifier on temporary files. A detached signature must verify
 * and must stop verifying once a data byte changes. A key written as encrypted PKCS#8 must load
 * with its password to the same encoded key, and a key in traditional PEM form must be refused.
 */
package com.melnobex.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PKCS7GeneratorToolTest {
	/**
	 * This key file loads with a null password, so it is not encrypted.
	 */
	static final String KEY = "stubs/update-server/signing-key.pem";
	static final String CERT = "src/main/resources/certificates/melnobex-20260901-20991231.crt";

	@TempDir
	Path dir;

	@Test
	void signedFileVerifiesUntilADataByteChanges() throws Exception {
		Path data = Files.write(dir.resolve("update.zip"), "routing program".getBytes());
		String signature = dir.resolve("update.p7s").toString();
		X509Certificate certificate = PKCS7GeneratorTool.loadCertificateFromFs(CERT);

		PKCS7GeneratorTool.generateDetachedSignature(data.toString(), signature, PKCS7GeneratorTool.loadPrivateKey(KEY, null), certificate);
		PKCS7Verifier.verifyDetachedSignature(data.toString(), signature, certificate);

		// Only "r" becomes "R", so the length stays the same and only one byte differs.
		Files.write(data, "Routing program".getBytes());
		assertThrows(IllegalStateException.class, () -> PKCS7Verifier.verifyDetachedSignature(data.toString(), signature, certificate));
	}

	@Test
	void encryptedKeyLoadsWithItsPassword() throws Exception {
		PrivateKey key = PKCS7GeneratorTool.loadPrivateKey(KEY, null);
		Path encrypted = dir.resolve("encrypted.pem");
		try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(encrypted.toFile()))) {
			// Writes the key as PKCS#8 encrypted with AES-256-CBC under the given password, using
			// the Bouncy Castle provider.
			writer.writeObject(new JcaPKCS8Generator(key, new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setProvider("BC").setPassword("secret".toCharArray()).build()));
		}

		// Equal encodings show the decrypted key is the same key material.
		assertArrayEquals(key.getEncoded(), PKCS7GeneratorTool.loadPrivateKey(encrypted.toString(), "secret").getEncoded());
	}

	@Test
	void traditionalRsaKeyIsRefused() throws Exception {
		Path traditional = dir.resolve("traditional.pem");
		try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(traditional.toFile()))) {
			// Writing the PrivateKey object itself produces the traditional PEM form rather than
			// PKCS#8.
			writer.writeObject(PKCS7GeneratorTool.loadPrivateKey(KEY, null));
		}

		assertThrows(IllegalArgumentException.class, () -> PKCS7GeneratorTool.loadPrivateKey(traditional.toString(), null));
	}
}
