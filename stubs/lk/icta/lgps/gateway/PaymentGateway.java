/*
 * Stand-in for the payment gateway, the outside server that can't be had
 * here. It is not part of the library: tests and the example use it to read
 * a payment request as the gateway must and to answer a payment as the
 * gateway would, on plain JCE. It is a billing stand-in: it answers unpaid
 * until a test's own call sets paid.
 */
package lk.icta.lgps.gateway;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class PaymentGateway {

	private static final int RSA_BLOCK = 256;

	private final PrivateKey ownPrivateKey;

	private final PublicKey merchantPublicKey;

	private boolean paid = false;

	/*
	 * keyStorePath holds the gateway's own key pair under ownAlias and the
	 * merchant's certificate under merchantAlias.
	 */
	public PaymentGateway(String keyStorePath, String keyStorePasswd,
			String ownAlias, String merchantAlias) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(keyStorePath)) {
			keyStore.load(in, keyStorePasswd.toCharArray());
		}
		ownPrivateKey = (PrivateKey) keyStore.getKey(ownAlias,
				keyStorePasswd.toCharArray());
		merchantPublicKey = keyStore.getCertificate(merchantAlias)
				.getPublicKey();
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/* The PAY_REQUEST XML of a payment request; refused when not signed by the merchant. */
	public String readPaymentRequest(String paymentRequest)
			throws GeneralSecurityException {
		byte[] digits = new BigInteger(paymentRequest.substring(1))
				.toByteArray();
		// put back the sign bytes that BigInteger drops
		int length = digits.length;
		while ((length - RSA_BLOCK) % 8 != 0) {
			length++;
		}
		byte[] wire = new byte[length];
		Arrays.fill(wire, 0, length - digits.length,
				(byte) (digits[0] < 0 ? 0xFF : 0x00));
		System.arraycopy(digits, 0, wire, length - digits.length,
				digits.length);

		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, ownPrivateKey);
		byte[] desKey = rsa.doFinal(wire, length - RSA_BLOCK, RSA_BLOCK);
		Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(desKey, "DESede"));
		byte[] signed = des.doFinal(wire, 0, length - RSA_BLOCK);

		int xmlLength = signed.length - RSA_BLOCK;
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(merchantPublicKey);
		verifier.update(signed, 0, xmlLength);
		if (!verifier.verify(signed, xmlLength, RSA_BLOCK)) {
			throw new SignatureException("Not signed by the merchant.");
		}
		return new String(signed, 0, xmlLength);
	}

	/* The gateway's answer for a transaction, as BigInteger digits. */
	public String answerPayment(String transactionRefNo, String pgName,
			String convenienceFee) throws GeneralSecurityException {
		String xml = "<PAY_RESPONSE><RECEIVED_TX_ID>" + transactionRefNo
				+ "</RECEIVED_TX_ID><RECEIVED_TX_STATUS>" + paid
				+ "</RECEIVED_TX_STATUS><RECEIVED_PG_NAME>" + pgName
				+ "</RECEIVED_PG_NAME><PG_C_FEE>" + convenienceFee
				+ "</PG_C_FEE></PAY_RESPONSE>";
		byte[] plain = xml.getBytes();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(ownPrivateKey);
		signer.update(plain);
		byte[] signed = Arrays.copyOf(plain, plain.length + RSA_BLOCK);
		System.arraycopy(signer.sign(), 0, signed, plain.length, RSA_BLOCK);

		SecretKey desKey = KeyGenerator.getInstance("DESede").generateKey();
		Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		des.init(Cipher.ENCRYPT_MODE, desKey);
		byte[] encrypted = des.doFinal(signed);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, merchantPublicKey);
		byte[] envelope = rsa.doFinal(desKey.getEncoded());
		byte[] wire = Arrays.copyOf(encrypted, encrypted.length
				+ envelope.length);
		System.arraycopy(envelope, 0, wire, encrypted.length, envelope.length);
		return new BigInteger(wire).toString();
	}
}
