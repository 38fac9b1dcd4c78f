/*
 * Loads a key store from a file and takes public keys, private keys and fresh Triple DES keys from
 * it for callers. Apart from its logger it keeps no state, so calls can come in any order.
 */
package lk.icta.lgps.keymanager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeyHandler {

	private final Log log = LogFactory.getLog(KeyHandler.class);

	public KeyStore getKeyStore(String keyStorePath, char[] keyStorePasswd)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException {
		// Uses the JVM's default key store type, so the file must be in that format. The try block
		// closes the stream even when load fails.
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(keyStorePath)) {
			keyStore.load(in, keyStorePasswd);
		}
		return keyStore;
	}

	public PublicKey getPublicKey(KeyStore keyStore, String alias)
			throws KeyStoreException {
		// getCertificate gives null for an unknown alias, so that case ends in a
		// NullPointerException here.
		return keyStore.getCertificate(alias).getPublicKey();
	}

	public PrivateKey getPrivateKey(KeyStore keyStore, String alias,
			char[] keyPasswd) throws UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException {
		// Null for an unknown alias; a key that is not private fails the cast.
		return (PrivateKey) keyStore.getKey(alias, keyPasswd);
	}

	public SecretKey getTripleDESSecretKey() {
		SecretKey secretKey = null;
		try {
			secretKey = KeyGenerator.getInstance("DESede").generateKey();
		} catch (NoSuchAlgorithmException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: NoSuchAlgorithmException " + e.getMessage());
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		}
		return secretKey;
	}
}
