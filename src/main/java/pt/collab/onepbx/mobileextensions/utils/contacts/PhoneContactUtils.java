/*
 * Decides whether two phone numbers match by trying three comparisons in turn: the raw strings,
 * the strings reduced to digits and '+', and the strings with any "00" or "+" prefix and a leading
 * country code from the given list removed.
 */
package pt.collab.onepbx.mobileextensions.utils.contacts;

public class PhoneContactUtils {

    /**
     * Returns false when ecNumber is null; currentNumber must be non-null.
     */
    public static boolean comparePhoneNumbers(String currentNumber, String ecNumber, String[] phoneCodes) {
        if (ecNumber != null) {
            if (currentNumber.equals(ecNumber)) {
                return true;
            }

            // Keeps only digits and '+', so "+351 912-345" becomes "+351912345".
            String regex = "[^0-9\\+]+";

            currentNumber = currentNumber.replaceAll(regex, "");
            ecNumber = ecNumber.replaceAll(regex, "");

            if (currentNumber.equals(ecNumber)) //after removing everything except digits and +
                return true;
            else {
                // A number starting with "00" or "+" loses that prefix before the country code
                // strip, so with code "351" both "00351912" and "+351912" reduce to "912".
                if (currentNumber.length() > 1 && (currentNumber.subSequence(0, 2).equals("00")))
                    currentNumber = PhoneContactUtils.removeCountryCodeFromString(currentNumber.substring(2, currentNumber.length()), phoneCodes);
                else if (currentNumber.length() > 0 && (currentNumber.subSequence(0, 1).equals("+")))
                    currentNumber = PhoneContactUtils.removeCountryCodeFromString(currentNumber.substring(1, currentNumber.length()), phoneCodes);

                if (ecNumber.length() > 1 && (ecNumber.subSequence(0, 2).equals("00")))
                    ecNumber = PhoneContactUtils.removeCountryCodeFromString(ecNumber.substring(2, ecNumber.length()), phoneCodes);
                else if (ecNumber.length() > 0 && (ecNumber.subSequence(0, 1).equals("+")))
                    ecNumber = PhoneContactUtils.removeCountryCodeFromString(ecNumber.substring(1, ecNumber.length()), phoneCodes);

                if (currentNumber.equals(ecNumber)) //after removing the international prefix and country code
                    return true;
            }
        }

        return false;
    }

    /**
     * Walks the codes in array order and strips each code that prefixes the original test string.
     * A code is stripped only while cleanString still starts with it, so the result depends on
     * order: with codes {"3","35"} and "35191", "3" gives "5191" and "35" is then skipped. An
     * empty code list returns test unchanged.
     */
    public static String removeCountryCodeFromString(String test, String[] phoneCodes) {
        String cleanString = test;
        for (int i = 0; i < phoneCodes.length; i++) {
            // Skips codes longer than the number, which would make substring fail.
            if (test.length() >= phoneCodes[i].length()) {
                String begining = test.substring(0, phoneCodes[i].length());
                if (begining.equals(phoneCodes[i])) {
                    // strip the code only from the start of the number
                    if (cleanString.startsWith(phoneCodes[i])) {
                        cleanString = cleanString.substring(phoneCodes[i].length());
                    }
                }
            }
        }
        return cleanString;
    }
}
