/*
 * Turns the device's Android ID from secure settings into an uppercase hexadecimal MD5 digest,
 * which serves as the device identifier for test ads.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AdUtils {

    /**
     * Получает хэш ID текущего устройства для тестовых объявлений
     */
    public static String getTestDeviceId(Context context) {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        // Преобразуем в MD5 хэш
        return md5(androidId).toUpperCase(Locale.ROOT);
    }

    /**
     * MD5 хэширование
     */
    private static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF maps a signed byte to 0–255, so byte -1 prints as ff and not
                // ffffffff; the loop below pads 10 to 0a, giving two characters per byte.
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) hex = "0" + hex;
                sb.append(hex);
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e("AdUtils", "MD5 algorithm not found", e);
            // On this path callers get an empty string instead of an exception.
            return "";
        }
    }

}
