/*
 * Static helpers for the vCard text format: a check that a string holds exactly one BEGIN/END
 * block, a line parser that fills a Contact from FN, TEL and EMAIL lines, and two writers that
 * turn a Contact back into vCard text or plain text.
 */
package ua.com.zalrinor;

import java.util.ArrayList;
import java.util.List;

public class VCardUtils {

    public static boolean isValidVCard(String vcard) {
        if (vcard == null) return false;
        // Trimming lets leading or trailing blank lines pass the start and end checks below.
        vcard = vcard.trim();

        // Проверка начала и конца
        if (!vcard.startsWith("BEGIN:VCARD") || !vcard.endsWith("END:VCARD")) {
            return false;
        }

        int beginCount = countOccurrences(vcard, "BEGIN:VCARD");
        int endCount = countOccurrences(vcard, "END:VCARD");

        // Должен быть только один блок
        return beginCount == 1 && endCount == 1;
    }

    private static int countOccurrences(String text, String sub) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts:
        // "BEGIN:VCARD\nEND:VCARD" split on "END:VCARD" gives two pieces, a count of 1.
        return text.split(sub, -1).length - 1;
    }

    // vCard объект
    public static class VCardContact {
        public String name;
        public List<String> phones = new ArrayList<>();
        public List<String> emails = new ArrayList<>();
    }

    // Парсинг vCard
    public static Contact parseVCard(String vcard) {

        Contact vc = new Contact();

        // Splitting only on "\n" still handles "\r\n" input, because each line is trimmed before
        // it is matched.
        String[] lines = vcard.split("\n");

        for (String line : lines) {
            line = line.trim();

            if (line.startsWith("FN:")) {
                vc.setName(line.substring(3).trim());
            } else if (line.startsWith("TEL")) {
                // Splitting at the first colon only keeps colons inside the value, and drops
                // parameters: "TEL;TYPE=CELL:+123" yields "+123".
                String[] parts = line.split(":", 2);
                if (parts.length == 2) vc.addPhone(parts[1].trim());
            } else if (line.startsWith("EMAIL")) {
                String[] parts = line.split(":", 2);
                if (parts.length == 2) vc.addEmail(parts[1].trim());
            }
        }
        vc.doUniqeData();   // удаляет повторы
        vc.updateData();
        return vc;
    }

    public static StringBuilder contactToVCard(Contact contact) {
        StringBuilder out = new StringBuilder();
        out.append(StringHelper.BeginVcard).append(StringHelper.LineSeparator)
                .append(StringHelper.VcardVersion).append(StringHelper.LineSeparator);

        out.append(StringHelper.VcardName.concat(contact.getName())).append(StringHelper.LineSeparator);

        // Phones and emails are written only when getData() is non-empty, and they are read after
        // updateData() runs.
        if (contact.getData().size() > 0) {
            contact.updateData();

            for (int i = 0, length = contact.getPhones().size(); i < length; i++) {
                out.append(StringHelper.VcardPhone.concat(contact.getPhones().get(i)))
                        .append(StringHelper.LineSeparator);
            }

            for (int i = 0, length = contact.getEmails().size(); i < length; i++) {
                out.append(StringHelper.VcardEmail.concat(contact.getEmails().get(i)))
                        .append(StringHelper.LineSeparator);
            }
        }
        out.append(StringHelper.EndVcard);
        return out;
    }

    public static StringBuilder contactToText(Contact contact) {
        StringBuilder out = new StringBuilder();
        out.append(contact.getName());

        int length = contact.getData().size();
        if (length > 0) {
            out.append(StringHelper.LineSeparator);
            for (int i = 0; i < length; i++) {
                // Every data entry, including the last, is followed by PhoneSeparator and a line
                // break.
                out.append(contact.getData().get(i)).append(StringHelper.PhoneSeparator)
                        .append(StringHelper.LineSeparator);
            }
        }
        return out;
    }
}
