/*
 * Runs LGPSClient against PaymentGateway in both directions. The gateway must recover the exact
 * PAY_REQUEST XML from the client's signed request, and a signed answer must fill the client's
 * response getters. merchantClient sets only keys and aliases, so each test adds its own fields.
 * Bad input yields an empty request, and a forged or non-numeric answer throws SignatureException.
 */
package lk.icta.lgps.lgpsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.SignatureException;

import lk.icta.lgps.gateway.PaymentGateway;

import org.junit.jupiter.api.Test;

class LGPSClientTest {

	private static LGPSClient merchantClient() {
		LGPSClient client = new LGPSClient();
		client.setClientKeyStore("stubs/keys/merchant.p12", "password");
		client.setClientTrustStore("stubs/keys/merchant-trust.p12", "password");
		client.setClientKeyAlias("merchant");
		client.setLgpsPubKeyAlias("gateway");
		return client;
	}

	private static PaymentGateway gateway() throws Exception {
		return new PaymentGateway("stubs/keys/gateway.p12", "password",
				"gateway", "merchant");
	}

	@Test
	void gatewayReadsEachFieldOfTheSignedRequest() throws Exception {
		LGPSClient client = merchantClient();
		client.setServiceCode("SC01");
		client.setTransactionRefNo("REF-1001");
		client.setTransactionAmount("1500.50");
		client.setReturnURL("https://shop.test/return?a=1&b=2");

		String xml = gateway().readPaymentRequest(client.getPaymentRequest());

		// The fields come out in the order S_CODE, TX_AMOUNT, TX_REF_NO, RTN_URL, whatever the
		// setter order, and & comes back as &amp;.
		assertEquals("<PAY_REQUEST><S_CODE>SC01</S_CODE>"
				+ "<TX_AMOUNT>1500.50</TX_AMOUNT><TX_REF_NO>REF-1001</TX_REF_NO>"
				+ "<RTN_URL>https://shop.test/return?a=1&amp;b=2</RTN_URL>"
				+ "</PAY_REQUEST>", xml);
	}

	@Test
	void requestIsEmptyWhenAFieldIsMissingOrTheAmountIsNotANumber() {
		LGPSClient client = merchantClient();
		client.setServiceCode("SC01");
		client.setTransactionAmount("100");
		client.setReturnURL("https://shop.test/return");
		// Here the reference was never set; the next checks use an empty reference and a
		// non-numeric amount.
		assertEquals("", client.getPaymentRequest());

		client.setTransactionRefNo("");
		assertEquals("", client.getPaymentRequest());

		client.setTransactionRefNo("REF-1");
		client.setTransactionAmount("ten");
		assertEquals("", client.getPaymentRequest());
	}

	@Test
	void paidAnswerFillsReferenceStatusGatewayAndFee() throws Exception {
		PaymentGateway gateway = gateway();
		gateway.setPaid(true);
		LGPSClient client = merchantClient();

		client.setPaymentResponse(gateway.answerPayment("REF-1001",
				"Test Gateway", "12.50"));

		assertEquals("REF-1001", client.getResponseTransactionRefNo());
		assertTrue(client.getResponseTransactionStatus());
		assertEquals("Test Gateway", client.getResponsePgName());
		assertEquals("12.50", client.getConvenienceFee());

		// an answer whose digits drop its leading sign byte
		String answer;
		// The wire is DES blocks plus a 256-byte envelope, so its length is a multiple of 8. A
		// result such as 511 from 512 means toByteArray dropped a leading sign byte, which the
		// client must restore.
		do {
			answer = gateway.answerPayment("REF-1002", "Test Gateway", "12.50");
		} while (new BigInteger(answer).toByteArray().length % 8 == 0);
		client.setPaymentResponse(answer);
		assertEquals("REF-1002", client.getResponseTransactionRefNo());
	}

	@Test
	void answerNotFromTheGatewayThrowsSignatureException() throws Exception {
		// Signs with the merchant's key yet still encrypts to the merchant, so only the check
		// against the gateway alias fails.
		PaymentGateway impostor = new PaymentGateway(
				"stubs/keys/merchant.p12", "password", "merchant", "merchant");
		String forged = impostor.answerPayment("REF-1001", "Test Gateway",
				"12.50");
		assertThrows(SignatureException.class,
				() -> merchantClient().setPaymentResponse(forged));
		assertThrows(SignatureException.class,
				() -> merchantClient().setPaymentResponse("not a number"));
	}
}
