package ua.com.zalrinor;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact extends BaseListItem implements Serializable {
    private transient Bitmap photo;
    private Integer Color = R.color.Lime50800;
    private boolean Flicked = false;
    private List<String> Phones = new ArrayList<>();
    private List<String> EMails = new ArrayList<>();
    private List<String> Data = new ArrayList<>();

    /**
     * Where this contact was read from: FROM_CONTACTS, FROM_BACKUP or FROM_NOTHING.
     */
    public int From = -1;
    public final static int FROM_CONTACTS = 10,
                            FROM_BACKUP = 11,
                            FROM_NOTHING = -1;

    public Contact(){
        // Needs MainActivity.FColorHelper to exist before a Contact is built this way; the other
        // constructor keeps the default color.
        Color = MainActivity.FColorHelper.getNextColor();
    }

    public Contact(int id, String name, String description, boolean checked) {
        super(id, name, description, checked);
    }

    public static class DataHolder {
        private List<String> mPhones; // телефоны
        private List<String> mEmails; // электронные майлы

        public DataHolder(List<String> phones, List<String> emails) {
            mPhones = phones;
            mEmails = emails;
        }

        public List<String> getPhones() {
            return mPhones;
        }

        public List<String> getEmails() {
            return mEmails;
        }
    }

    /**
    * Возвращает загруженное изображение
    */
    public Bitmap getPhoto() {
        return photo;
    }

    /**
     * Устанавливает переданное изображение в контакт
     */
    public void setPhoto(Bitmap photo) { this.photo = photo; }

    /**
     * Проверяет загружено ли изображение
     */
    public boolean withPhoto() { return photo != null; }

    /**
     * Добавляет телефон в контакт
     */
    public void addPhone(String phone) { if (phone != null) { phone = phone.replace(Character.toString(StringHelper.BOM), StringHelper.EMPTY); Phones.add(phone); } }

    /**
     * Удаляет телефон из контакта
     */
    public boolean removePhone(String phone) {
        return (phone != null)? Phones.remove(phone) : false;
    }

    /**
     * Возвращает список телефонов контакта
     * @return List String
     */
    public List<String> getPhones() {
        return Phones;
    }

    /**
     * Устанавливает список телефонов в контакт
     */
    public void setPhones(List<String> list_of_phones) {
        int limit;
        // Appends rather than replaces, and a null list or null entry throws here, unlike
        // addPhones.
        limit = list_of_phones.size();

        for (int i = 0; i < limit; i++) {
            String phone = list_of_phones.get(i).replace(Character.toString(StringHelper.BOM), StringHelper.EMPTY);
            Phones.add(phone);
        }
    }

    /**
     * Добавляет к телефонам контакта список телефонов
     */
    public void addPhones(List<String> list_of_phones) {
        if (list_of_phones == null) return;
        int limit = list_of_phones.size();
        for (int i = 0; i < limit; i++) {
            String phone = list_of_phones.get(i);
            // Blank entries are skipped, and a null list is ignored.
            if (!StringHelper.isEmptyLine(phone)) {
                phone = phone.replace(Character.toString(StringHelper.BOM), StringHelper.EMPTY);
                Phones.add(phone);
            }
        }
    }

    /**
     * Добавляет к телефонам контакта список телефонов, если это телефона еще нет в списке
     */
    public void addPhonesIfUnique(List<String> list_of_phones) {
        boolean isUnique; // результат проверки уникальности сравниваемого телефона

        if (list_of_phones == null) return;
        int limit = list_of_phones.size();

        for (int i = 0; i < limit; i++) {
            String phone_check = list_of_phones.get(i);
            if (!StringHelper.isEmptyLine(phone_check)) {
                isUnique = true;
                int limit2 = this.Phones.size();
                // цикл проверки уникальности очередного телефона
                for (int j = 0; j < limit2; j++) { // для каждого телефона нашего контакта
                    // сравниваем номера без "+","-","." "()" пробелов и т.д.
                    String phoneForCompare = StringHelper.cleanPhoneForCompare(phone_check);
                    String contactPhoneForCompare = StringHelper.cleanPhoneForCompare(this.Phones.get(j));
                    if (phoneForCompare.equals(contactPhoneForCompare)) {
                        isUnique = false;
                        break;
                    }
                }
                // тут проверка на уникальность для списка телефонов очередного контакта прошла успешно и телефон добавится к списку телефонов контакта
                if (isUnique) { phone_check = phone_check.replace(Character.toString(StringHelper.BOM), StringHelper.EMPTY); this.Phones.add(phone_check); }
            }
        }
    }

    /**
     * Добавляет к контакту email
     */
    public void addEmail(String email) {
        if (email != null) { email = email.replace(Character.toString(StringHelper.BOM), StringHelper.EMPTY); EMails.add(email); }
    }

    /**
     * Удаляет email из контакта
     */
    public boolean removeEmail(String email) {
        return (email != null)? EMails.remove(email) : false;
    }

    /**
     * Возвращает список email контакта
     * @return List String
     */
    public List<String> getEmails() {
        return EMails;
    }

    /**
     * Устанавливает список emails в контакт
     */
    public void setEmails(List<String> list_of_emails) {
        int limit;
        limit = list_of_emails.size();

        for (int i = 0; i < limit; i++) {
            String email = list_of_emails.get(i).replace(Character.toString(StringHelper.BOM), StringHelper.EMPTY);
            EMails.add(email);
        }
    }

    /**
     * Добавляет к емайлам контакта список емайлов
     */
    public void addEmails(List<String> list_of_emails) {
        if (list_of_emails == null) return;
        int limit = list_of_emails.size();
        for (int i = 0; i < limit; i++) {
            String email = list_of_emails.get(i);
            if (!StringHelper.isEmptyLine(email)) {
                email = email.replace(Character.toString(StringHelper.BOM), StringHelper.EMPTY);
                EMails.add(email);
            }
        }
    }

    /**
     * Добавляет к емайлам контакта список емайлов, если его еще не существует
     */
    public void addEmailsIfUnique(List<String> list_of_emails) {
        boolean isUnique; // результат проверки уникальности сравниваемого емайла

        if (list_of_emails == null) return;
        int limit = list_of_emails.size();

        for (int i = 0; i < limit; i++) {
            String email_check = list_of_emails.get(i);
            if (!StringHelper.isEmptyLine(email_check)) {
                isUnique = true;
                int limit2 = this.EMails.size();
                // цикл проверки уникальности очередного емайла
                for (int j = 0; j < limit2; j++) { // для каждого емайла нашего контакта
                    // Emails are compared with the phone cleaning routine as well.
                    String emailForCompare = StringHelper.cleanPhoneForCompare(email_check);
                    String contactEmailForCompare = StringHelper.cleanPhoneForCompare(this.EMails.get(j));
                    if (emailForCompare.equals(contactEmailForCompare)) {
                        isUnique = false;
                        break;
                    }
                }
                // проверка на уникальность прошла успешно и емайл добавится к списку емайлов контакта
                if (isUnique) { email_check = email_check.replace(Character.toString(StringHelper.BOM), StringHelper.EMPTY); this.EMails.add(email_check); }
            }
        }
    }

    public void setFrom(int from) { From = from; }
    public int getFrom() { return From; }
    public Integer getColor() { return Color; }

    /**
     * Устанавливает цвет элемента списка
     */
    public void setColor(Integer color) {
        Color = color;
    }

    public boolean isFlicked() { return Flicked; }
    public void setFlicked(boolean flicked) {  Flicked = flicked; }

    public List<String> getData() { return Data; }

    public void setData(List<String> data) { Data = data; }

    /**
     * Обновляет наполнение Data телефонами и емайлами
     */
    public List<String> updateData() {
        // Data is rebuilt in place: phones first, then emails; a list passed to setData is cleared
        // and refilled.
        Data.clear();
        Data.addAll(Phones);
        Data.addAll(EMails);
        return Data;
    }

    /**
     * Rebuilds both lists keeping first occurrences in order and dropping blanks and entries equal
     * after cleaning.
     */
    public void doUniqeData() {
        List<String> phones = new ArrayList<String>();
        phones.addAll(Phones);
        Phones.clear();
        addPhonesIfUnique(phones);

        List<String> emails = new ArrayList<String>();
        emails.addAll(EMails);
        EMails.clear();
        addEmailsIfUnique(emails);
    }
}
