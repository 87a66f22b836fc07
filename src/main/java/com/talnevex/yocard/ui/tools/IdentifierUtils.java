package com.talnevex.yocard.ui.tools;

/**
 * Phone identifiers are stored as international digits without '+', e.g. 380931234567.
 */
public class IdentifierUtils {

    /**
     * Joins the country's phone code and a typed number. Non-digits are dropped, and so are the
     * number's leading zeros (the trunk prefix): "380" with "093 123-45-67" gives 380931234567.
     * A number that already starts with the code is kept as it is.
     */
    public static String normalizePhone(String countryPhoneCode, String localNumber) {
        String code = countryPhoneCode == null ? "" : countryPhoneCode.replaceAll("\\D", "");
        String number = localNumber.replaceAll("\\D", "").replaceFirst("^0+", "");
        if (number.startsWith(code)) {
            return number;
        }
        return code + number;
    }
}
