package com.dalromex.iconnect.sip;

public class PhoneNumberVippie {

	/**
	 * The number in international form, digits only, e.g. "0 123-456" with country code "48"
	 * gives "48123456". Separators are dropped; a "+" or "00" prefix means the number is
	 * international already; a single leading "0" is replaced by the country code; any other
	 * number gets the country code in front.
	 */
	public static String vippieParseStandard(String number, String countryCode) {
		String digits = number.replaceAll("[^0-9+]", "");
		String code = countryCode == null ? "" : countryCode.replaceAll("[^0-9]", "");
		if (digits.startsWith("+")) {
			return digits.substring(1);
		}
		if (digits.startsWith("00")) {
			return digits.substring(2);
		}
		if (digits.startsWith("0")) {
			return code + digits.substring(1);
		}
		return code + digits;
	}
}
