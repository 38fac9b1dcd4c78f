/*
 * Builds a signed payment request from four command-line arguments and has a local PaymentGateway
 * read it back. It then feeds the gateway's answer into the same client and prints the parsed
 * fields. The client's stores and aliases must be set before getPaymentRequest or
 * setPaymentResponse.
 */
package lk.icta.lgps.example;

import lk.icta.lgps.gateway.PaymentGateway;
import lk.icta.lgps.lgpsclient.LGPSClient;

/*
 * A merchant's application paying through the gateway stand-in in stubs/.
 * Arguments: service code, transaction reference, amount, return URL.
 */
public class PaymentExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.out.println("Arguments: serviceCode transactionRefNo amount returnURL");
			return;
		}
		LGPSClient client = new LGPSClient();
		client.setClientKeyStore("stubs/keys/merchant.p12", "password");
		client.setClientTrustStore("stubs/keys/merchant-trust.p12", "password");
		client.setClientKeyAlias("merchant");
		client.setLgpsPubKeyAlias("gateway");
		client.setServiceCode(args[0]);
		client.setTransactionRefNo(args[1]);
		client.setTransactionAmount(args[2]);
		client.setReturnURL(args[3]);

		String paymentRequest = client.getPaymentRequest();
		// getPaymentRequest returns an empty string, not an exception, when a field is missing or
		// the amount is not a number.
		if (paymentRequest.isEmpty()) {
			System.out.println("No payment request was made: check the fields.");
			return;
		}
		System.out.println("Payment request: " + paymentRequest);

		PaymentGateway gateway = new PaymentGateway("stubs/keys/gateway.p12",
				"password", "gateway", "merchant");
		System.out.println("Gateway read: "
				+ gateway.readPaymentRequest(paymentRequest));

		// setPaid is never called, so the answer carries false and the Paid line prints false.
		// Passing args[1] makes the answer's reference match the request.
		client.setPaymentResponse(gateway.answerPayment(args[1],
				"Stand-in gateway", "25.00"));
		System.out.println("Reference: " + client.getResponseTransactionRefNo());
		System.out.println("Paid: " + client.getResponseTransactionStatus());
		System.out.println("Gateway: " + client.getResponsePgName());
		System.out.println("Convenience fee: " + client.getConvenienceFee());
	}
}
