/*
 * Three static phone helpers. getUserRegion() picks a two-letter region from the SIM or the
 * default locale. formatPhoneNumberSmart() uses that region to parse and format a number with
 * libphonenumber, and falls back to dash grouping when parsing fails or the number is invalid.
 * formatPhoneNumber() works separately: it splits off up to three leading digits and groups the
 * rest with spaces.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneFormatter {

    /**
     * Определяет код страны пользователя (ISO 3166-1 alpha-2)
     * по SIM-карте или системной локали.
     */
    public static String getUserRegion(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String countryCode = tm.getSimCountryIso();
                if (countryCode != null && countryCode.length() == 2) {
                    // Locale.US keeps the upper-casing independent of the device language.
                    return countryCode.toUpperCase(Locale.US);
                }
            }
        } catch (Exception ignored) {}

        // Fallback — из системной локали (например, "UA")
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    /**
     * Локальное форматирование номера.
     * Не использует интернет, не модифицирует UI.
     */
    public static String formatPhoneNumberSmart(Context context, String input) {

        if (input == null || input.trim().isEmpty()) return "";

        String region = getUserRegion(context);
        // Everything except '+' and digits is dropped before parsing, so spaces, dashes and
        // brackets never reach the parser.
        String raw = input.replaceAll("[^+0-9]", "").trim();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(raw, region);
            if (phoneUtil.isValidNumber(phoneNumber)) {
                    return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (NumberParseException ignored) {}

        // fallback простое автоформатирование
        String cleaned = raw.replaceAll("^\\++", "+");
        // The line above collapses several leading pluses into one before the sign is split off.
        if (cleaned.startsWith("+")) {
            String body = cleaned.substring(1);
            // A dash goes before each run of three digits counted from the end: +380501234567
            // becomes +380-501-234-567, and 0501234567 becomes 0-501-234-567.
            return "+" + body.replaceAll("(?<=\\d)(?=(\\d{3})+(?!\\d))", "-");
        } else {
            return cleaned.replaceAll("(?<=\\d)(?=(\\d{3})+(?!\\d))", "-");
        }
    }

    // форматирование номера телефона
    public static String formatPhoneNumber(String input) {
        if (input == null || input.isEmpty()) return "";

        String digits = input.replaceAll("[^\\d+]", "");
        boolean hasPlus = digits.startsWith("+");
        if (hasPlus) {
            digits = digits.substring(1);
        }

        // Up to three leading digits are taken as the country code, whatever the real code length;
        // input with no digits yields a single space.
        int countryCodeLength = Math.min(3, digits.length());
        String countryCode = digits.substring(0, countryCodeLength);
        String subscriberNumber = digits.substring(countryCodeLength);

        if (subscriberNumber.length() < 4) {
            return (hasPlus ? "+" : "") + countryCode + " " + subscriberNumber;
        }

        // Разбиваем справа на группы по 3, но с особым правилом — последние 4 делятся на 2+2
        String reversed = new StringBuilder(subscriberNumber).reverse().toString();
        StringBuilder groups = new StringBuilder();

        // Walking the reversed subscriber number fills groups from the right, and reversing the
        // whole buffer restores the order inside each group: +380501234567 gives subscriber
        // 501234567, groups 76, 54, 321 and 05, and the result +380 50 123 45 67.
        int i = 0;
        while (i < reversed.length()) {
            int groupSize = (i < 4) ? 2 : 3; // первые 2 — по 2, дальше по 3
            int end = Math.min(i + groupSize, reversed.length());
            String group = reversed.substring(i, end);
            groups.append(group).append(" ");
            i += groupSize;
        }

        String formattedSub = groups.reverse().toString().trim();
        return (hasPlus ? "+" : "") + countryCode + " " + formattedSub;
    }
}
