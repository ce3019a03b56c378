/*
 * Formats a phone number for display as a country code followed by digit groups that end in two
 * pairs. formatPhoneNumberSmart keeps only '+' and digits, parses the result with libphonenumber
 * using the region from getUserRegion, and passes a valid number's country code and national
 * number to formatWithTwoPairsAtEnd. When parsing fails or the number is invalid, it splits the
 * digits itself into a guessed code and national part and sends them to the same formatter.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneFormatter2 {

    // Определяем регион по SIM, если недоступно — через локаль
    public static String getUserRegion(Context context) {
        // Any exception from the telephony service is swallowed so the locale fallback below still
        // runs. The SIM value is used only when it has exactly two characters, and both results
        // are upper-cased with Locale.US so locale-specific case rules cannot apply.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String simCountry = tm.getSimCountryIso();
                if (simCountry != null && simCountry.length() == 2) {
                    return simCountry.toUpperCase(Locale.US);
                }
            }
        } catch (Exception ignored) {
        }
        // Если SIM нет — используем страну из локали устройства
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    public static String formatPhoneNumberSmart(Context context, String phone) {
        // Null or empty input returns "". A NumberParseException never escapes, because it falls
        // through to the digit-split fallback.
        if (phone == null || phone.isEmpty()) return "";

        // Убираем всё кроме + и цифр
        phone = phone.replaceAll("[^+0-9]", "");

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            String region = getUserRegion(context);
            Phonenumber.PhoneNumber number = phoneUtil.parse(phone, region);

            if (phoneUtil.isValidNumber(number)) {
                int countryCode = number.getCountryCode();
                String nationalNumber = String.valueOf(number.getNationalNumber());
                return formatWithTwoPairsAtEnd(String.valueOf(countryCode), nationalNumber, true);
            }
        } catch (NumberParseException ignored) {
            // Ошибка парсинга — вернём приблизительно
        }

        // Если номер не в международном — считаем, что код страны 1–3 цифры, остальное национальный
        boolean hasPlus = phone.startsWith("+");
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return phone;

        // Example: digits "1234567" give min(3, 3) = 3, so the code is "123" and the national part
        // is "4567", giving "123 4567". With "12" the min is -2, which is raised to 1 below,
        // giving "1 2".
        int codeLength = Math.min(3, digits.length() - 4); // оставляем минимум 4 в национальном
        if (codeLength < 1) codeLength = 1;

        String countryCode = digits.substring(0, codeLength);
        String nationalPart = digits.substring(codeLength);

        return formatWithTwoPairsAtEnd(countryCode, nationalPart, hasPlus);
    }

    private static String formatWithTwoPairsAtEnd(String countryCode, String national, boolean hasPlus) {
        // National parts of up to four digits stay one block. Longer ones get leading threes, then
        // one block of the 1–3 leftover digits, then the last four as two pairs. Example: "380"
        // with "501234567" gives fourStart = 5; the loop emits "501", the leftover is "23", and
        // the pairs are "45" and "67", so the result is "+380 501 23 45 67".
        if (national.length() <= 4) {
            return (hasPlus ? "+" : "") + countryCode + " " + national;
        }

        StringBuilder sb = new StringBuilder();
        if (hasPlus) sb.append("+");
        sb.append(countryCode).append(" ");

        int i = 0;
        int fourStart = national.length() - 4;

        // В начале — тройки
        while (fourStart - i > 3) {
            sb.append(national, i, i + 3).append(" ");
            i += 3;
        }

        // Если осталось 1–3 цифры — выводим как один блок
        if (fourStart - i > 0) {
            sb.append(national, i, fourStart).append(" ");
        }

        // Две пары по две цифры
        sb.append(national, fourStart, fourStart + 2).append(" ");
        sb.append(national, fourStart + 2, national.length());

        return sb.toString().trim();
    }
}
