/*
 * Builds a payment request as XML bytes from four values set through setters, and reads a payment
 * response back by plain string search for tag names rather than an XML parser. Callers set the
 * service code, amount, reference number and return URL before calling getXmlRequest.
 * setXMLResponse fills the response fields that the getters then return.
 */
package lk.icta.lgps.lgpsclient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientXMLParser {
	private final Log log = LogFactory.getLog(ClientXMLParser.class);

	public ClientXMLParser() {
		if (this.log.isInfoEnabled()) {
			this.log.info("Initializing client xml processing factory...");
		}
	}

	public byte[] getXmlRequest() {
		// Each value is escaped; a null field goes through String.valueOf and is written as the
		// text "null".
		String s_code = "<S_CODE>" + escapeXml(this.serviceCode) + "</S_CODE>";
		String tx_amount = "<TX_AMOUNT>" + escapeXml(this.transactionAmount)
				+ "</TX_AMOUNT>";
		String tx_refno = "<TX_REF_NO>" + escapeXml(this.transactionRefNo)
				+ "</TX_REF_NO>";
		String rtn_url = "<RTN_URL>" + escapeXml(this.returnURL) + "</RTN_URL>";
		// Children keep this fixed order inside PAY_REQUEST: service code, amount, reference
		// number, return URL.
		String payRequest = s_code + tx_amount + tx_refno + rtn_url;
		payRequest = "<PAY_REQUEST>" + payRequest + "</PAY_REQUEST>";
		// Encoded with the platform default charset, as setXMLResponse decodes with it too.
		return payRequest.getBytes();
	}

	private static String escapeXml(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void setXMLResponse(byte[] payResponse) {
		// Each response field comes from its own search of the whole string, so tag order in the
		// response does not matter.
		String xml = new String(payResponse);

		this.responseTransactionRefNo = getTagValue(xml, "RECEIVED_TX_ID");
		this.responseTransactionStatus = getBooleanTagValue(xml,
				"RECEIVED_TX_STATUS");
		this.responsePgName = getTagValue(xml, "RECEIVED_PG_NAME");
		this.convenienceFee = getTagValue(xml, "PG_C_FEE");
	}

	// Text between "<tag>" and "</tag>": skips the '>' after the opening
	// name and stops before the "</" preceding the closing name.
	private String getTagValue(String xml, String tag) {
		// Trace for "<A>x</A>" and tag "A": openTag is 1 and closeTag is 6, so the substring runs
		// from index 3 to 4, giving "x".
		int openTag = xml.indexOf(tag);
		int closeTag = xml.indexOf(tag, openTag + 1);
		String tagValue = xml.substring(openTag + tag.length() + 1,
				closeTag - 2);
		return tagValue;
	}

	private boolean getBooleanTagValue(String xml, String tag) {
		int openTag = xml.indexOf(tag);
		int closeTag = xml.indexOf(tag, openTag + 1);
		String tagValue = xml.substring(openTag + tag.length() + 1,
				closeTag - 2);
		// Only "true", in any letter case, gives true; any other text gives false.
		return Boolean.parseBoolean(tagValue);
	}

	private String serviceCode = null;

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	private String transactionRefNo = null;

	public void setTransactionRefNo(String transactionRefNo) {
		this.transactionRefNo = transactionRefNo;
	}

	private String transactionAmount = null;

	public void setTransactionAmount(String transactionAmount) {
		this.transactionAmount = transactionAmount;
	}

	private String returnURL = null;

	public void setReturnURL(String returnURL) {
		this.returnURL = returnURL;
	}

	private String responseTransactionRefNo = null;
	/**
	 * Stays false until setXMLResponse parses a response.
	 */
	private boolean responseTransactionStatus;

	public String getResponseTransactionRefNo() {
		return this.responseTransactionRefNo;
	}

	public boolean getResponseTransactionStatus() {
		return this.responseTransactionStatus;
	}

	private String responsePgName = null;

	public String getResponsePgName() {
		return this.responsePgName;
	}

	private String convenienceFee = null;

	public String getConvenienceFee() {
		return this.convenienceFee;
	}
}
