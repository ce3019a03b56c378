/*
 * Static helpers that work on the shared MainActivity.FLocalBackups list. They check and uncheck
 * items, find an item by id or name, sort newest first and collect the checked items.
 * readFromBackupList turns the files of chosen backups into Contact objects. It first merges every
 * file into one line list, with a single separator between text blocks. It then cuts that list
 * into one contact per block and sorts the result by name. The instance members keep a context and
 * a list reference that the static methods do not use.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class BackupHelper {

    private Context FContext;
    /**
     * Captures the list object FLocalBackups refers to at construction time. If the static field
     * is later reassigned, this field keeps the old list.
     */
    private List<Backup> BackupList = MainActivity.FLocalBackups;

    public BackupHelper(Context context) {
        FContext = context;
    }

    public List<Backup> getBackupList() {
        return BackupList;
    }

    public void setBackupList(List<Backup> backupList) {
        BackupList = backupList;
    }

    // Генерация списка резервных копий
    public static List<Backup> generateBackups(int qty) {

        List<Backup> list = new ArrayList<>();

        for (int i = 0; i < qty; i++) {
            list.add(new Backup(i, "Копия контактов " + (i + 1), "Это " + (i + 1) + "-й бекап", "/test/path/" + i + "1"));
        }
        return list;
    }

    // проверяет, что все бекапы чекнуты
    public static boolean isAllLocalBackupsChecked() {
        boolean allChecked = true;

        int size = MainActivity.FLocalBackups.size();

        // An empty list counts as all checked and returns true.
        if (size <= 0) return allChecked;

        for (int i = 0; i < size; i++) {
            boolean checked = MainActivity.FLocalBackups.get(i).isChecked();

            if (!checked) {
                allChecked = false;
                break;
            }
        }

        return allChecked;
    }

    // проверяет, что чекнут хотя бы один из бекапов
    public static boolean someBackupIsChecked() {
        boolean atLeastOneIsChecked = false;

        int size = MainActivity.FLocalBackups.size();

        // An empty list has nothing checked and returns false.
        if (size <= 0) return atLeastOneIsChecked;

        for (int i = 0; i < size; i++) {
            boolean checked = MainActivity.FLocalBackups.get(i).isChecked();
            if (checked) {
                atLeastOneIsChecked = true;
                break;
            }
        }

        return atLeastOneIsChecked;
    }

    // устанавливает isChecked всех бекапов в одно и то же значение
    public static void setCheckAllLocalBackups(boolean check) {
        int size = MainActivity.FLocalBackups.size();

        for (int i = 0; i < size; i++) {
            MainActivity.FLocalBackups.get(i).setChecked(check);
        }
    }

    /**
     * Every item except the one at notIndex gets the value. An index of -1 or one past the end
     * changes all items.
     */
    public static void setCheckAllLocalBackupsNotOne(boolean check, int notIndex) {
        int size = MainActivity.FLocalBackups.size();

        for (int i = 0; i < size; i++) {
            if (i != notIndex) {
                MainActivity.FLocalBackups.get(i).setChecked(check);
            }
        }
    }

    /**
     * Checks only the first backup with a matching id and never unchecks others. Returns false
     * when no id matches.
     */
    public static boolean setCheckedById(int chbID) {

        int size = MainActivity.FLocalBackups.size();

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (MainActivity.FLocalBackups.get(i).getId() == chbID) {
                    MainActivity.FLocalBackups.get(i).setChecked(true);
                    // если нашли бекап и установили чекбокс
                    return true;
                }
            }
        }

        return false;
    }

    // функция устанавливает значение чекбокса по имени бекапа
    public static boolean setCheckedByFileName(String fileName) {
        int size = MainActivity.FLocalBackups.size();

        if (size>0) {
            for(int i = 0; i < size; i++) {
                // Objects.equals also matches a null name against a null fileName. Only the first
                // match is checked.
                if (Objects.equals(MainActivity.FLocalBackups.get(i).getName(), fileName)) {
                    MainActivity.FLocalBackups.get(i).setChecked(true);
                    Log.d("MY_LOGS", "NAME=" + MainActivity.FLocalBackups.get(i).getName() + " i=" + i);
                    // если нашли бекап и установили чекбокс
                    return true;
                }
            }
        }

        return false;
    }

    // Сортировка резервных копий по дате изменения файла
    public static void sortBackupsByLastModified() {
        Collections.sort(MainActivity.FLocalBackups, new Comparator<Backup>() {
            @Override
            public int compare(Backup backup1, Backup backup2) {
                // Arguments are reversed, so the order is newest first: times 200 and 100 sort as
                // 200, 100. Long.compare avoids the overflow that subtracting two longs could
                // cause.
                return Long.compare(backup2.getLastModified(), backup1.getLastModified());
            }
        });
    }

    // Возвращается список отмеченных бекапов
    public static List<Backup> getCheckedBackups() {
        // The result holds the same Backup objects as the shared list, so changing them changes
        // the shared list's items.
        List<Backup> list = new ArrayList<>();

        int size = MainActivity.FLocalBackups.size();

        if (size<=0) return list;

        for (int i=0; i<size; i++) {
            if (MainActivity.FLocalBackups.get(i).isChecked()) {
                list.add(MainActivity.FLocalBackups.get(i));
            }
        }

        return list;
    }

    // список бэкапов разчекивает
    public static void uncheckBackups(List<Backup> backupList) {

        // Changes the items of whatever list is passed, not only the shared one.
        int size = backupList.size();

        for (int i=0; i < size; i++) {
            backupList.get(i).setChecked(false);
        }
    }

    // функция читает все бэкапы из списка и добавляет данные в список контактов
    public static List<Contact> readFromBackupList(List<Backup> backupList) {

        // Lines of all files are collected here, in list order, before any contact is built.
        List<String> stringList = new ArrayList<>();

        int bsize = backupList.size();

        for (int bi = 0; bi < bsize; bi++) { // проходимся по списку бэкапов

            File inputFile = new File(backupList.get(bi).getPath());

            // Reset for each file, so the first text line of the next file gets a separator. Files
            // A ("Ann", "123") and B ("Bob") give [Ann, 123, EMPTY, Bob].
            boolean previousLineHadText = false;
            try {
                BufferedReader reader = new BufferedReader(new FileReader(inputFile));
                String currentLine;

                while ((currentLine = reader.readLine()) != null) {
                    // A run of blank lines becomes one separator, and blank lines before the first
                    // text line are dropped because the list is still empty.
                    if (!StringHelper.isEmptyLine(currentLine)) {
                        if (!(stringList.size() == 0) && !previousLineHadText) {
                            stringList.add(StringHelper.EMPTY);
                        }

                        stringList.add(currentLine);
                        previousLineHadText = true;
                    } else {
                        previousLineHadText = false;
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        List<Contact> contactList = new ArrayList<>(); // тут хранятся контакты
        int ltLength = stringList.size();

        if (ltLength != 0) {
            int i = 0;
            // Each block is a name line followed by data lines up to a separator. For [Ann, 123,
            // EMPTY, Bob], Ann takes phone data from 123 and the loop stops at EMPTY. Bob's inner
            // loop ends at the list end, which gives two contacts.
            while (i < ltLength) {
                Contact cont = new Contact();
                String line = stringList.get(i);

                if (!StringHelper.isEmptyLine(line)) {
                    cont.setName(line);
                    i++;
                }

                // строки после имени до пустой строки — данные контакта
                while ((i < ltLength) && !StringHelper.isEmptyLine(stringList.get(i))) {
                    // Each data line may yield phones, emails or both, and all of them are added
                    // to the current contact.
                    Contact.DataHolder dh = StringHelper.getContactData(stringList.get(i));

                    cont.addPhones(dh.getPhones());
                    cont.addEmails(dh.getEmails());
                    i++;
                }

                // Every contact read here is tagged FROM_BACKUP and starts checked.
                cont.setFrom(Contact.FROM_BACKUP);
                cont.setChecked(true);
                cont.updateData();
                contactList.add(cont);
                // Steps over the separator that ended the inner loop.
                i++;
            }
        }
        // Sorted by name after all files are merged, so the file order is not kept.
        ContactHelper.sortContactsByName(contactList);
        return contactList;
    }

}
