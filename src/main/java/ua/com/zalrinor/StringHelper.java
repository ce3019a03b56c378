/*
 * Holds the character and string constants used to split contact text and write vCard lines.
 * Static helpers test lines for separators or blankness and dump characters for logging. Others
 * strip byte-order marks, tabs and spaces from phone strings and split a ";"-separated line into
 * phones and emails. getContactData sorts each non-blank part by whether it contains "@".
 */
package ua.com.zalrinor;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class StringHelper {

    public static char[] CR = {'\r'};

    public static char[] LF = {'\n'};

    public static char SPACE = ' ';

    public static char HT = '\t';

    public static String EMPTY = "";

    public static char BOM = '\uFEFF';

    public static char DASH = '-';

    public static String LinuxSeparator = "\n";

    public static String WindowsSeparator = "\r\n";

    public static String MacSeparator = "\r";

    /**
     * With the Windows separator, ContactSeparator becomes "\r\n\r\n", a blank line between
     * contacts.
     */
    public static String LineSeparator = WindowsSeparator;

    public static String ContactSeparator = LineSeparator + LineSeparator;

    public static String PhoneSeparator = ";";

    public static String EmailDeterminant = "@";

    public static String DoubleDots = ":";

    public static String BeginVcard = "BEGIN:VCARD";

    public static String VcardVersion = "VERSION:3.0";

    public static String VcardName = "FN:";

    public static String VcardPhone = "TEL:";

    public static String VcardEmail = "EMAIL:";

    public static String EndVcard = "END:VCARD";

    public static boolean lineIsSeparator(String aLine) {
        // Exact match only: "\r\n" is a separator line, while "a\n" is not.
        return aLine.equals(LinuxSeparator) || aLine.equals(WindowsSeparator) || aLine.equals(MacSeparator);
    }

    public static boolean lineHasSeparator(String aLine) {
        return aLine.contains(LinuxSeparator) || aLine.contains(WindowsSeparator) || aLine.contains(MacSeparator);
    }

    public static boolean lineEndsWithSeparator(String aLine) {
        return aLine.endsWith(LinuxSeparator) || aLine.endsWith(WindowsSeparator) || aLine.endsWith(MacSeparator);
    }

    /**
     * True when every character is a space, tab or BOM; the empty string is also true, because the
     * loop never runs.
     */
    public static boolean isEmptyLine(String aLine) {
        char[] chars = aLine.toCharArray();

        for(char c: chars) {
            if ((c != StringHelper.SPACE) & (c != StringHelper.HT) & (c != StringHelper.BOM)) {
                return false;
            }
        }

        return true;
    }

    public static void testLine(String aLine) {
        char[] chars = aLine.toCharArray();
        int len = chars.length;
        String testedLine = "";
        String hex = "";

        // Each special character gets its name written in front of the character itself, and every
        // code is added to hex without padding: "a\t" logs as "aHT\t" with hex "619".
        for(int i = 0; i < len; i++) {
            if (chars[i] == StringHelper.CR[0]) {
                testedLine = testedLine + "CR";
            }
            else if (chars[i] == StringHelper.LF[0]) {
                testedLine = testedLine + "LF";
            }
            else if (chars[i] == StringHelper.SPACE) {
                testedLine = testedLine + "SPACE";
            }
            else if (chars[i] == StringHelper.HT) {
                testedLine = testedLine + "HT";
            }
            else if (chars[i] == StringHelper.BOM) {
                testedLine = testedLine + "BOM";
            }

            testedLine = testedLine + Character.toString(chars[i]);

            hex = hex + Integer.toHexString(chars[i]);
        }

        Log.d("MY_LOGS","testedLine=" + testedLine);
        Log.d("MY_LOGS","Hex=" + hex);
    }

    public static String lineToHex(String aLine) {
        char[] chars = aLine.toCharArray();
        String hex = "";

        for(char ch: chars) {
            if (ch == StringHelper.BOM) {
                hex = hex + "BOM";
            }
            else {
                hex = hex + Integer.toHexString(ch);
            }
        }

        return hex;
    }

    public static String cleanPhoneLight(String aLine) {
        return aLine.replace(Character.toString(BOM), EMPTY).replace(Character.toString(HT), EMPTY);
    }

    public static String cleanPhone(String aLine) {
        // Removes BOMs, collapses runs of two or more whitespace characters to one space, trims,
        // then removes the remaining tabs. For example, " +1  555\t" becomes "+1 555", and
        // "12\t34" becomes "1234".
        return aLine.replace(Character.toString(BOM), EMPTY).replaceAll("\\s{2,}", StringHelper.SPACE+"").trim().replace(Character.toString(HT), EMPTY);
    }

    public static String cleanPhoneForCompare(String aLine) {
        // Drops BOMs, spaces, dashes and tabs so that formatting does not affect comparison: "+1
        // 555-12" becomes "+155512".
        return aLine.replace(Character.toString(BOM), EMPTY).replace(Character.toString(SPACE), EMPTY).replace(Character.toString(DASH), EMPTY).replace(Character.toString(HT), EMPTY);
    }

    public static List<String> getPhones(String aLine) {
        List<String> phones = new ArrayList<String>();

        if (!isEmptyLine(aLine)) {
            // Parts are cleaned with cleanPhone, and parts left blank, such as the gap in "1;;2",
            // are skipped.
            String[] phoneList = aLine.split(PhoneSeparator);

            for (String phone: phoneList) {
                phone = cleanPhone(phone);

                if (!isEmptyLine(phone)) {
                    phones.add(phone);
                }
            }
        }

        return phones;
    }

    public static Contact.DataHolder getContactData(String aLine) {
        List<String> phones = new ArrayList<String>();
        List<String> emails = new ArrayList<String>();

        if (!isEmptyLine(aLine)) {
            String[] phoneList = aLine.split(PhoneSeparator);

            for (String phone : phoneList) {
                String cleanPhone = cleanPhone(phone);

                if (!isEmptyLine(cleanPhone)) {
                    if (phone.contains(EmailDeterminant)) {
                        emails.add(phone);
                    } else {
                        phones.add(phone);
                    }
                }
            }
        }

        return new Contact.DataHolder(phones,emails);
    }

}
