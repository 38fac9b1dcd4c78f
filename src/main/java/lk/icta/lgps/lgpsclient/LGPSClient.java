/*
 * Builds encrypted payment requests and opens signed payment responses for a client of a payment
 * service. On the way out, getPaymentRequest checks the four request fields and has
 * ClientXMLParser render them as XML. It then signs the XML with SHA1withRSA, appends the
 * signature, encrypts both under a 3DES key, wraps that key with RSA under the LGPS public key,
 * and writes the bytes out as decimal text. setPaymentResponse runs the reverse path through
 * decrypt and copies the response fields only when the signature verifies. Key stores, keys, the
 * 3DES key and the verification flag are instance fields shared by both paths, so the key store
 * and alias setters must run first, and each encrypt or decrypt call overwrites the key fields.
 */
package lk.icta.lgps.lgpsclient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lk.icta.lgps.keymanager.KeyHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LGPSClient {

	private final Log log = LogFactory.getLog(LGPSClient.class);

	/**
	 * Loaded by setClientKeyStore and read for the client key pair under clientKeyAlias; it stays
	 * null when no password was given or loading failed.
	 */
	private KeyStore clientKeyStore;

	private String keyStorePath;

	/**
	 * Kept after loading because getClientPrivateKey reuses it as the key-entry password, so the
	 * key store password and the private key password must be the same.
	 */
	private String keyStorePasswd;

	/**
	 * Loaded by setClientTrustStore; getLGPSPublicKey reads the LGPS public key from it under
	 * lgpsPubKeyAlias.
	 */
	private KeyStore clientTrustStore;

	private String trustStorePath;

	private String trustStorePasswd;

	private String clientKeyAlias;

	private String lgpsPubKeyAlias;

	/**
	 * Set by encrypt before getSignature, which reads this field rather than taking the key as an
	 * argument.
	 */
	private PublicKey clientPublicKey;

	/**
	 * Set by encrypt for signing and by decrypt just before getTripleDESKey, which reads this
	 * field to unwrap the envelope.
	 */
	private PrivateKey clientPrivateKey;

	/**
	 * Set by getEnvelop when wrapping and by decrypt before checkSignature, which reads this field
	 * to verify responses.
	 */
	private PublicKey lgpsPublicKey;

	/**
	 * 3DES key of the current call: encrypt takes it from keyHandler, and decrypt unwraps it from
	 * the envelope. getTripleDESEncrptedMessage and getDecryptedMessageWithSignature both read
	 * this field.
	 */
	private SecretKey tripleDESSecretKey;

	/**
	 * Outcome of the last decrypt; setPaymentResponse resets it and then reads it to decide
	 * whether to accept the response.
	 */
	private boolean isSignatureVerified = false;

	private String serviceCode;

	private String transactionRefNo;

	private String transactionAmount;

	private String returnURL;

	/**
	 * The response fields keep the values of the last verified response, because a failed response
	 * throws before they are written.
	 */
	private String responseTransactionRefNo;

	private boolean responseTransactionStatus;

	private String responsePgName;

	private String convenienceFee;

	/**
	 * Every key store read and the 3DES key come through this helper.
	 */
	private KeyHandler keyHandler = new KeyHandler();

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public void setTransactionRefNo(String transactionRefNo) {
		this.transactionRefNo = transactionRefNo;
	}

	public void setTransactionAmount(String transactionAmount) {
		this.transactionAmount = transactionAmount;
	}

	public void setReturnURL(String returnURL) {
		this.returnURL = returnURL;
	}

	public String getResponseTransactionRefNo() {
		return this.responseTransactionRefNo;
	}

	public boolean getResponseTransactionStatus() {
		return this.responseTransactionStatus;
	}

	public String getResponsePgName() {
		return this.responsePgName;
	}

	public String getConvenienceFee() {
		return this.convenienceFee;
	}

	public void setClientKeyAlias(String clientKeyAlias) {
		this.clientKeyAlias = clientKeyAlias;
	}

	public void setLgpsPubKeyAlias(String lgpsPubKeyAlias) {
		this.lgpsPubKeyAlias = lgpsPubKeyAlias;
	}

	/**
	 * Loads the client key store only when a password is given; with a null password nothing
	 * changes. Path and password are stored before loading, so after a failed load they are
	 * updated while clientKeyStore keeps its previous value. Failures are only logged, so callers
	 * notice them when the key getters later return null.
	 */
	public void setClientKeyStore(String keyStorePath, String keyStorePasswd) {
		if (keyStorePasswd != null) {
			try {
				this.keyStorePath = keyStorePath;
				if (log.isDebugEnabled()) {
					log.debug("==============keyStorePath===============");
					log.debug(keyStorePath);
					log.debug("==============keyStorePath===============");
				}
				this.keyStorePasswd = keyStorePasswd;
				clientKeyStore = keyHandler.getKeyStore(keyStorePath, keyStorePasswd.toCharArray());

				if (log.isInfoEnabled()) {
					log.info("Client KeyStore Loaded Successfully....");
				}
			} catch (NullPointerException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: NullPointerException " + e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (FileNotFoundException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: FileNotFoundException "
							+ e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (KeyStoreException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: KeyStoreException " + e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (NoSuchAlgorithmException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: NoSuchAlgorithmException "
							+ e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (CertificateException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: CertificateException "
							+ e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (IOException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: IOException " + e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (Exception e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: Exception " + e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			}

		}
	}

	/**
	 * Same rule as setClientKeyStore: skipped on a null password, and any failure only logged. The
	 * stored trust store password is not read again after loading.
	 */
	public void setClientTrustStore(String trustStorePath,
			String trustStorePasswd) {
		if (trustStorePasswd != null) {
			try {
				this.trustStorePath = trustStorePath;
				this.trustStorePasswd = trustStorePasswd;
				if (log.isDebugEnabled()) {
					log.debug("==============trustStorePath===============");
					log.debug(trustStorePath);
					log.debug("==============trustStorePath===============");
				}
				clientTrustStore = keyHandler.getKeyStore(trustStorePath,
						trustStorePasswd.toCharArray());

				if (log.isInfoEnabled()) {
					log.info("Client TrustStore Loaded Successfully....");
				}
			} catch (NullPointerException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: NullPointerException " + e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (FileNotFoundException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: FileNotFoundException "
							+ e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (KeyStoreException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: KeyStoreException " + e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (NoSuchAlgorithmException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: NoSuchAlgorithmException "
							+ e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (CertificateException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: CertificateException "
							+ e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (IOException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: IOException " + e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (Exception e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: Exception " + e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			}
		}
	}

	/**
	 * Looks the key up again on every call instead of caching it; any exception from the lookup is
	 * logged and turns into a null result.
	 */
	public PublicKey getClientPublicKey() {

		PublicKey publicKey = null;
		try {
			publicKey = keyHandler.getPublicKey(clientKeyStore, clientKeyAlias);

			if (log.isInfoEnabled()) {
				log.info("Client Public Key Loaded Successfully....");
			}
		} catch (NullPointerException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: NullPointerException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (KeyStoreException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: KeyStoreException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (Exception e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: Exception " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		}
		return publicKey;
	}

	/**
	 * Returns null without trying when no key store password was set, because that same password
	 * unlocks the key entry. A lookup failure, such as UnrecoverableKeyException from a wrong key
	 * password, is logged and also yields null.
	 */
	public PrivateKey getClientPrivateKey() {

		PrivateKey privateKey = null;

		if (keyStorePasswd != null) {
			try {
				privateKey = keyHandler.getPrivateKey(clientKeyStore,
						clientKeyAlias, keyStorePasswd.toCharArray());
				if (log.isInfoEnabled()) {
					log.info("Client Private Key Loaded Successfully....");
				}
			} catch (UnrecoverableKeyException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: UnrecoverableKeyException "
							+ e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (NullPointerException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: NullPointerException " + e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (NoSuchAlgorithmException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: NoSuchAlgorithmException "
							+ e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (KeyStoreException e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: KeyStoreException " + e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			} catch (Exception e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: Exception " + e.getMessage());
				}
				if (log.isTraceEnabled()) {
					log.trace(e);
				}
				if (log.isErrorEnabled()) {
					log.error(e);
				}
			}
		}

		return privateKey;
	}

	/**
	 * Same pattern as getClientPublicKey but against the trust store and lgpsPubKeyAlias. The
	 * result is the key that envelopes are wrapped with and that response signatures are checked
	 * against.
	 */
	public PublicKey getLGPSPublicKey() {

		PublicKey publicKey = null;
		try {
			publicKey = keyHandler.getPublicKey(clientTrustStore,
					lgpsPubKeyAlias);
			if (log.isInfoEnabled()) {
				log.info("LGPS Public Key Loaded Successfully....");
			}
		} catch (NullPointerException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: NullPointerException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (KeyStoreException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: KeyStoreException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (Exception e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: Exception " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		}
		return publicKey;
	}

	/**
	 * Produces the packet 3DES(plaintext + signature) followed by the RSA envelope holding the
	 * 3DES key. The order matters: clientPublicKey must be set before getSignature, and
	 * tripleDESSecretKey before getTripleDESEncrptedMessage, since both read those fields.
	 * Example: a 300-byte plaintext gives a 556-byte merged buffer, which pads to 560 bytes of
	 * ciphertext; with a 2048-bit LGPS key the 256-byte envelope makes the packet 816 bytes.
	 */
	public byte[] encrypt(byte[] plainText) {

		clientPrivateKey = getClientPrivateKey();
		clientPublicKey = getClientPublicKey();
		byte[] signature = getSignature(plainText, clientPrivateKey);
		tripleDESSecretKey = getTripleDESSecretKey();
		byte[] tripleDESEncrptedMessage = getTripleDESEncrptedMessage(
				plainText, signature);
		byte[] envelop = getEnvelop(tripleDESSecretKey);
		byte[] ciperTextMessage = getEncryptedPaymentRequest(envelop,
				tripleDESEncrptedMessage);

		return ciperTextMessage;
	}

	/**
	 * encrypt stores this result in tripleDESSecretKey and uses it both to encrypt the message and
	 * as the envelope content.
	 */
	public SecretKey getTripleDESSecretKey() {
		return keyHandler.getTripleDESSecretKey();
	}

	/**
	 * Signs with SHA1withRSA and returns the raw signature, which is as long as the RSA modulus in
	 * bytes. Any exception is logged and gives null.
	 */
	public byte[] getSignature(byte[] plainText, PrivateKey privateKey) {

		byte[] theSignature = null;
		Signature sha1WithRSA = null;
		try {
			sha1WithRSA = Signature.getInstance("SHA1withRSA");
			sha1WithRSA.initSign(privateKey);
			sha1WithRSA.update(plainText);

			byte[] sha1WithRSA_Signature = sha1WithRSA.sign();
			// This verify setup does not affect the returned bytes, but it runs before
			// theSignature is assigned. If it throws, for instance with a null clientPublicKey,
			// the signature just produced is discarded and null is returned.
			sha1WithRSA.initVerify(clientPublicKey);
			sha1WithRSA.update(plainText);
			theSignature = sha1WithRSA_Signature;
		} catch (NoSuchAlgorithmException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: NoSuchAlgorithmException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		}

		catch (InvalidKeyException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: InvalidKeyException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (SignatureException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: SignatureException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (Exception e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: Exception " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		}

		return theSignature;
	}

	/**
	 * Validates, builds, encrypts and encodes the request. Validation counts problems instead of
	 * stopping at the first, so every missing or bad field is logged in one pass. Any problem
	 * leaves the result as the empty string rather than throwing.
	 */
	public String getPaymentRequest() {
		String paymentRequest = "";

		if (log.isInfoEnabled()) {
			log.info("-------------------Encryption packet details:---------------------- ");
			log.info("Service Code : " + serviceCode); 
			log.info("Transaction Ref No : " + transactionRefNo); 
			log.info("Transaction Amount : " + transactionAmount); 
			log.info("Return URL : " + returnURL); 
			log.info("------------------------------------------------------------------- "); 
		}

		if (log.isInfoEnabled()) {
			log.info("INFO: Started to validate data before encryption ... ");
		}
		int error = 0;
		if (serviceCode == null || serviceCode.isEmpty()) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: Service code hasn't set correctly ... ");
			}
			error++;
		}

		if (transactionAmount == null || transactionAmount.isEmpty()) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: TransactionAmount hasn't set correctly ... ");
			}
			error++;
		}

		// Only checked when present, so an empty amount is counted once, not twice.
		// Double.parseDouble accepts forms such as "100", "12.50" or "1e3", while "12,50" or
		// "Rs100" count as errors.
		if (transactionAmount != null && !transactionAmount.isEmpty()) {
			try {
				Double.parseDouble(transactionAmount);
			} catch (Exception e) {
				if (log.isInfoEnabled()) {
					log.info("ERROR: TransactionAmount is invalid ... ");
				}
				error++;
			}
		}

		if (transactionRefNo == null || transactionRefNo.isEmpty()) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: TransactionRefNo hasn't set correctly ... ");
			}
			error++;
		}

		if (returnURL == null || returnURL.isEmpty()) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: Return URL hasn't set correctly ... ");
			}
			error++;
		}

		if (error == 0) {

			ClientXMLParser clientXMLParser = new ClientXMLParser();
			clientXMLParser.setServiceCode(serviceCode);
			clientXMLParser.setTransactionAmount(transactionAmount);
			clientXMLParser.setTransactionRefNo(transactionRefNo);
			clientXMLParser.setReturnURL(returnURL);
			// The four validated fields become the XML bytes that are signed and encrypted.
			byte[] payReqXML = clientXMLParser.getXmlRequest();
			byte[] encyptedPaymentRequest = encrypt(payReqXML);
			// BigInteger reads the packet as a big-endian two's-complement number, so leading zero
			// bytes are lost from the decimal text. setPaymentResponse restores such dropped bytes
			// when it decodes a response in this format.
			BigInteger bigIntInvoice = new BigInteger(encyptedPaymentRequest);
			// "0" prefix increases the length by 1
			paymentRequest = "0" + bigIntInvoice.toString();

			if (paymentRequest != null) {
				if (log.isInfoEnabled()) {
					log.info("INFO: Payment Request encrypted successfully ... ");
					log.info("INFO: Payment Request : " + paymentRequest);
				}
			}
		} else {
			if (log.isInfoEnabled()) {
				log.info("ERROR: Data encryption aborted due to the data error ... ");
			}
		}

		return paymentRequest;
	}

	/**
	 * Appends 256 signature bytes to the message and encrypts the whole buffer with DESede. With
	 * the standard JDK provider that means ECB with PKCS5 padding, so the output is the next
	 * multiple of 8 above the merged length. The key comes from the tripleDESSecretKey field,
	 * which encrypt must set first. A null signature throws NullPointerException, and one shorter
	 * than 256 bytes throws ArrayIndexOutOfBoundsException; both are raised in the copy loop
	 * outside the try.
	 */
	public byte[] getTripleDESEncrptedMessage(byte[] plainText,
			byte[] signature) {

		/*
		 * get the message length and append the signature at the tail of the
		 * message
		 */
		int iMessageLength = plainText.length;
		// Fixed at 256 because the receiving side splits the last 256 bytes off as the signature;
		// SHA1withRSA gives exactly that length with a 2048-bit key.
		int iSignatureLength = 256;
		byte[] abyteMergedMessage = new byte[iMessageLength + iSignatureLength];
		/* copy message to the buffer */
		for (int i = 0; i < iMessageLength; i++) {
			abyteMergedMessage[i] = plainText[i];
		}
		/* copy the signature to the buffer */
		for (int i = iMessageLength; i < iMessageLength + iSignatureLength; i++) {
			abyteMergedMessage[i] = signature[i - iMessageLength];
		}
		byte[] ciphertext = null;
		Cipher cipher = null;
		try {
			/* encrypt the merged message */
			cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.ENCRYPT_MODE, tripleDESSecretKey);
			ciphertext = cipher.doFinal(abyteMergedMessage);
		} catch (InvalidKeyException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: InvalidKeyException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (BadPaddingException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: BadPaddingException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (NoSuchAlgorithmException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: NoSuchAlgorithmException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (IllegalBlockSizeException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: IllegalBlockSizeException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (NoSuchPaddingException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: NoSuchPaddingException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (Exception e) {

			if (log.isInfoEnabled()) {
				log.info("ERROR: Exception " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		}

		return ciphertext;
	}

	/**
	 * Wraps the encoded 3DES key, 24 bytes for a DESede key, with RSA PKCS#1 v1.5 under the LGPS
	 * public key, which is fetched here and stored in lgpsPublicKey. The envelope is as long as
	 * the LGPS modulus, 256 bytes for 2048 bits, the length getEnvelopeExtracted assumes when
	 * reading responses. A null secretDESKey throws NullPointerException before the try.
	 */
	public byte[] getEnvelop(SecretKey secretDESKey) {
		byte[] ciphertext = null;
		Cipher cipher = null;

		byte[] eTripleDESKey = secretDESKey.getEncoded();
		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			lgpsPublicKey = getLGPSPublicKey();
			cipher.init(Cipher.ENCRYPT_MODE, lgpsPublicKey);
			ciphertext = cipher.doFinal(eTripleDESKey);
		} catch (NoSuchAlgorithmException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: NoSuchAlgorithmException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (InvalidKeyException e) {

			if (log.isInfoEnabled()) {
				log.info("ERROR: InvalidKeyException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (BadPaddingException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: BadPaddingException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (IllegalBlockSizeException e) {

			if (log.isInfoEnabled()) {
				log.info("ERROR: IllegalBlockSizeException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (Exception e) {

			if (log.isInfoEnabled()) {
				log.info("ERROR: Exception " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		}
		return ciphertext;

	}

	/**
	 * Places the ciphertext first and the envelope last, the layout decrypt takes apart by cutting
	 * at the final 256 bytes. A null argument, left by an earlier failure that was logged and
	 * swallowed, throws NullPointerException here.
	 */
	public byte[] getEncryptedPaymentRequest(byte[] envelop,
			byte[] tripleDESEncryptedMessage) {
		byte[] encryptedPaymentRequest = null;

		int iEncryptedMessageLength = tripleDESEncryptedMessage.length;
		encryptedPaymentRequest = new byte[tripleDESEncryptedMessage.length
				+ envelop.length];
		for (int i = 0; i < iEncryptedMessageLength; i++) {
			encryptedPaymentRequest[i] = tripleDESEncryptedMessage[i];
		}

		for (int i = iEncryptedMessageLength; i < iEncryptedMessageLength + envelop.length; i++) {
			encryptedPaymentRequest[i] = envelop[i - iEncryptedMessageLength];
		}

		return encryptedPaymentRequest;

	}

	/**
	 * Reverses encrypt: the last 256 bytes are the envelope, which the client private key unwraps
	 * into the 3DES key. The rest is decrypted, its last 256 bytes are split off as the signature,
	 * and they are checked with the LGPS public key. clientPrivateKey and lgpsPublicKey must be
	 * fetched before getTripleDESKey and checkSignature, which read those fields. The plaintext is
	 * returned whether or not the signature verifies; the outcome is kept only in
	 * isSignatureVerified.
	 */
	public byte[] decrypt(byte[] abyteCipherText) {
		byte[] abyteEnvelope = null;
		byte[] abyteEncryptedMessage = null;
		byte[] abyteDecryptedMessageWithSignature = null;
		byte[] abytePlainTextMessageExtracted = null;
		byte[] abyteSignatureExtracted = null;

		abyteEnvelope = getEnvelopeExtracted(abyteCipherText);
		abyteEncryptedMessage = getEncryptedMessageExtracted(abyteCipherText);
		clientPrivateKey = getClientPrivateKey();
		lgpsPublicKey = getLGPSPublicKey();
		tripleDESSecretKey = getTripleDESKey(abyteEnvelope);
		abyteDecryptedMessageWithSignature = getDecryptedMessageWithSignature(
				abyteEncryptedMessage, tripleDESSecretKey);
		abytePlainTextMessageExtracted = getPlainTextMessageExtracted(abyteDecryptedMessageWithSignature);
		abyteSignatureExtracted = getSignatureExtracted(abyteDecryptedMessageWithSignature);
		isSignatureVerified = checkSignature(abytePlainTextMessageExtracted,
				abyteSignatureExtracted);

		return abytePlainTextMessageExtracted;
	}

	private byte[] getEnvelopeExtracted(byte[] sReceivedMessage) {
		/*
		 * The envelope is the last 256 bytes of the received message.
		 */
		if (log.isInfoEnabled()) {
			log.info("Extracting digital envelop from received message...");
		}
		byte[] returnThis = new byte[256];
		int iReceivedMessageLength = sReceivedMessage.length;
		// For an 816-byte packet startPoint is 560, so bytes 560 to 815 become the envelope. A
		// packet shorter than 256 bytes gives a negative start and an index exception.
		int startPoint = iReceivedMessageLength - 256;
		for (int i = startPoint; i < iReceivedMessageLength; i++) {
			returnThis[i - startPoint] = sReceivedMessage[i];
		}

		return returnThis;
	}

	private byte[] getEncryptedMessageExtracted(byte[] sReceivedMessage) {
		if (log.isInfoEnabled()) {
			log.info("Extracting encrypted message from received message...");
		}
		int iReceivedMessageLength = sReceivedMessage.length;
		// Everything before the envelope. For 816 bytes that is the first 560; a packet shorter
		// than 256 bytes makes the size negative and throws NegativeArraySizeException.
		int endPoint = iReceivedMessageLength - 256;
		byte[] returnThis = new byte[endPoint];
		for (int i = 0; i < endPoint; i++) {
			returnThis[i] = sReceivedMessage[i];
		}
		return returnThis;
	}

	/**
	 * Unwraps the envelope with the clientPrivateKey field that decrypt sets just before. Only a
	 * 24-byte result, the size of a three-key DESede key, is accepted. Any other length or any
	 * exception, such as BadPaddingException for an envelope wrapped for another key, returns
	 * null.
	 */
	private SecretKey getTripleDESKey(byte[] abyteEnvelope) {

		if (log.isInfoEnabled()) {
			log.info("Extracting 3DES Key...");
		}
		Cipher cipher = null;
		byte[] sTripleDESKey = new byte[1024];

		try {
			/* get cipher instance */
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			/* Set mode to Decrypt */

			cipher.init(Cipher.DECRYPT_MODE, clientPrivateKey);
			/* decrypt the raw data */
			sTripleDESKey = cipher.doFinal(abyteEnvelope);

			if (sTripleDESKey.length != 24) {
				if (log.isInfoEnabled()) {
					log.info("ERROR:  Error in decrypting envelope");
				}
				return null;
			}
			return new SecretKeySpec(sTripleDESKey, "DESede");
		} catch (NoSuchAlgorithmException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: NoSuchAlgorithmException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
			return null;
		} catch (InvalidKeyException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: InvalidKeyException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
			return null;
		} catch (BadPaddingException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: BadPaddingException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
			return null;
		} catch (IllegalBlockSizeException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: IllegalBlockSizeException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
			return null;
		} catch (Exception e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: Exception " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
			return null;
		}

	}

	/**
	 * Decrypts with the tripleDESSecretKey field, which decrypt fills from getTripleDESKey just
	 * before this call. A null key or bad ciphertext is logged and gives null.
	 */
	private byte[] getDecryptedMessageWithSignature(
			byte[] sEncryptedMessageExtracted, SecretKey theSecretDESkey) {
		if (log.isInfoEnabled()) {
			log.info("Extracting Decrypted message with Signature...");
		}
		byte[] plainText = null;
		Cipher cipher = null;
		try {
			/* decrypt payment response */
			cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.DECRYPT_MODE, tripleDESSecretKey);
			plainText = cipher.doFinal(sEncryptedMessageExtracted);
		} catch (InvalidKeyException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: InvalidKeyException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (BadPaddingException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: BadPaddingException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (IllegalBlockSizeException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: IllegalBlockSizeException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (Exception e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: Exception " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		}
		return plainText;
	}

	/**
	 * Drops the trailing 256 signature bytes, so a 556-byte buffer yields its first 300 bytes. A
	 * null buffer from a failed decryption throws NullPointerException here, and decrypt does not
	 * catch it.
	 */
	private byte[] getPlainTextMessageExtracted(
			byte[] decryptedMessageWithSignature) {
		if (log.isInfoEnabled()) {
			log.info("Extracting Plain text message ...");
		}
		int decryptedMessageWithSignatureLength = decryptedMessageWithSignature.length;
		byte[] returnThis = new byte[decryptedMessageWithSignatureLength - 256];
		for (int i = 0; i < (decryptedMessageWithSignatureLength - 256); i++) {
			returnThis[i] = decryptedMessageWithSignature[i];
		}
		return returnThis;
	}

	/**
	 * Takes the last 256 bytes, matching where getTripleDESEncrptedMessage appended the signature;
	 * for 556 bytes that is indices 300 to 555.
	 */
	private byte[] getSignatureExtracted(byte[] decryptedMessageWithSignature) {
		if (log.isInfoEnabled()) {
			log.info("Extracting Digital Signature ...");
		}
		byte[] returnThis = new byte[256];
		int decryptedMessageWithSignatureLength = decryptedMessageWithSignature.length;
		int startPoint = decryptedMessageWithSignatureLength - 256;
		for (int i = startPoint; i < decryptedMessageWithSignatureLength; i++) {
			returnThis[i - startPoint] = decryptedMessageWithSignature[i];
		}

		return returnThis;
	}

	/**
	 * Checks the SHA1withRSA signature over the extracted plaintext, using the lgpsPublicKey field
	 * set by decrypt. Returns true only on a successful verify; a failed verify and every
	 * exception both give false.
	 */
	private boolean checkSignature(byte[] sPlainTextMessageExtracted,
			byte[] sSignatureExtracted) {

		if (log.isInfoEnabled()) {
			log.info("Verifying Digital Signature ...");
		}
		boolean returnThis = false;
		Signature SHA1withRSA = null;
		try {
			SHA1withRSA = Signature.getInstance("SHA1withRSA");
			SHA1withRSA.initVerify(lgpsPublicKey);
			SHA1withRSA.update(sPlainTextMessageExtracted);
			if (SHA1withRSA.verify(sSignatureExtracted)) {
				if (log.isInfoEnabled()) {
					log.info("Signature verified successfully...");
				}
				returnThis = true;
			} else {
				if (log.isInfoEnabled()) {
					log.info("Signature verification failed...");
				}
			}
		} catch (NoSuchAlgorithmException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: NoSuchAlgorithmException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (InvalidKeyException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: InvalidKeyException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (SignatureException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: SignatureException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		} catch (Exception e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: Exception " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		}

		return returnThis;
	}

	/**
	 * Turns the decimal response back into bytes, decrypts it, and copies the response fields from
	 * the parsed XML only when the signature verified. A non-numeric string or a failed verify
	 * ends in SignatureException. Other exceptions thrown from decrypt, such as one from a packet
	 * shorter than 256 bytes, propagate unchanged because only NumberFormatException is caught.
	 */
	public void setPaymentResponse(String paymentResponse) throws SignatureException {
		byte[] thePlainReceipt = null;
		// Reset first because the flag outlives each call; without this, an unparsable response
		// after a good one would still be accepted.
		isSignatureVerified = false;

		try {
			// A leading 0 digit, like the one getPaymentRequest adds, does not change the parsed
			// value.
			BigInteger bigIntReceipt = new BigInteger(paymentResponse);
			byte[] theReceipt = bigIntReceipt.toByteArray();
			/* put back the leading sign bytes that toByteArray() drops: the receipt is whole 8-byte blocks */
			byte[] theWholeReceipt = new byte[(theReceipt.length + 7) / 8 * 8];
			// Rounding up to a multiple of 8 works because both the 3DES ciphertext and the
			// 256-byte envelope are multiples of 8. Example: an 816-byte packet with two leading
			// zero bytes comes back as 814 bytes, which rounds up to 816, so iSignBytes is 2. The
			// restored bytes repeat the sign bit of the first byte: 0x00 for a positive value,
			// 0xFF for a negative one.
			int iSignBytes = theWholeReceipt.length - theReceipt.length;
			for (int i = 0; i < theWholeReceipt.length; i++) {
				theWholeReceipt[i] = i < iSignBytes ? (byte) (theReceipt[0] >> 7) : theReceipt[i - iSignBytes];
			}
			thePlainReceipt = decrypt(theWholeReceipt);
		} catch (NumberFormatException e) {
			if (log.isInfoEnabled()) {
				log.info("ERROR: NumberFormatException " + e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace(e);
			}
			if (log.isErrorEnabled()) {
				log.error(e);
			}
		}

		// The fields are written only on this branch, so after a rejected response the getters
		// still report the previous verified one.
		if (isSignatureVerified) {
			ClientXMLParser clientXMLParser = new ClientXMLParser();
			clientXMLParser.setXMLResponse(thePlainReceipt);
			responseTransactionRefNo = clientXMLParser
					.getResponseTransactionRefNo();
			responseTransactionStatus = clientXMLParser
					.getResponseTransactionStatus();
			responsePgName = clientXMLParser.getResponsePgName();
			convenienceFee = clientXMLParser.getConvenienceFee();
			if (log.isInfoEnabled()) {
				log.info("-------------------Decrypted packet details:---------------------- "); 
				log.info("Response Transaction Ref No : " + responseTransactionRefNo); 
				log.info("Response Transaction Status : " + responseTransactionStatus); 
				log.info("Response Payment Gateway Name : " + responsePgName); 
				log.info("Response Payment Gateway convenienceFee : " + convenienceFee); 
				log.info("------------------------------------------------------------------- ");
			}
		} else {
			if (log.isInfoEnabled()) {
				log.info("Signature Verification failed.. Tampered data...");
			}
			throw new SignatureException("Signature verification failed.");
		}

	}

}
