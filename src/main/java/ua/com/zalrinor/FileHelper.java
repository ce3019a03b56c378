/*
 * Writes the contact map built by ContactHelper to timestamped text files and keeps the shared
 * static list MainActivity.FLocalBackups in step with those files. The save methods write to a
 * given folder, to the app cache or through the content resolver, and append a Backup entry. They
 * then ask the media scanner for a content Uri, which arrives later in a callback and is stored on
 * that entry; deletion uses that Uri. Listing and counting accept a file only by one of three
 * localized name prefixes plus an extension, so generateFileName and the search methods must agree
 * on them. The listing, saving and deleting code reads MainActivity.FContext, so it must be set
 * first. A vCard file can also be written to private storage and offered through a share chooser
 * via FileProvider.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.core.os.ConfigurationCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FileHelper {
    /**
     * Localized file-name prefixes: generateFileName uses one of them, and the search and count
     * methods accept a file whose name starts with any of the three, whatever the current locale.
     */
    static final String START_NAME_EN = "Contacts_";
    static final String START_NAME_RU = "Контакты_";
    static final String START_NAME_UA = "Контакти_";
    final static int _EXTERNAL = 1;
    final static int _LOCAL = 0;


    /**
     * The result is prefix + timestamp + "." + ext. The prefix follows the device's first system
     * locale, not the app's own configuration. The timestamp has a one-second resolution, so two
     * calls within the same second give the same name.
     */
    public static String generateFileName(String ext) {
        String namePrefix;

        // Locale.toString gives language_COUNTRY, such as "uk_UA". A locale with a script or
        // variant yields a longer string, matches neither test below and so gets the English
        // prefix.
        String locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).toString();
        Log.d("MY_LOGS", "Locale=" + locale);

        if (locale.equals("ru_RU")) {
            namePrefix = START_NAME_RU;
        } else if (locale.equals("uk_UA")) {
            namePrefix = START_NAME_UA;
        } else {
            namePrefix = START_NAME_EN;
        }

        // With no Locale argument the pattern uses the default locale, so the "MMM" month
        // abbreviation may be non-Latin. The day has no leading zero, and the time uses dots
        // rather than colons so the name stays file-system friendly.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dMMMyyyy_HH.mm.ss");
        Calendar calendar = Calendar.getInstance();

        String fileName = namePrefix.concat(dateFormat.format(calendar.getTime())).concat(".").concat(ext);
        Log.d("MY_LOGS", "New file name: " + fileName + "\n");
        return fileName;
    }


    // returns true if the file, or some ancestor of the file (i.e. a parent
    // directory), is a symlink
    public static boolean containsSymlink(File file) throws IOException {
        // getCanonicalFile resolves links and also removes "." and ".." segments, while
        // getAbsoluteFile keeps them. A path holding such segments therefore also returns true
        // even when no link exists.
        return !file.getCanonicalFile().equals(file.getAbsoluteFile());
    }

    // returns true if the file itself is a symlink
    public static boolean isSymlink(File file) throws IOException {
        File canon;

        // A bare name with no parent is compared as is. Otherwise the parent is canonicalized
        // first, so links in ancestor directories are already resolved and only the last name
        // component can make the two forms differ.
        if (file.getParent() == null) {
            canon = file;
        } else {
            File parent = file.getParentFile().getCanonicalFile();
            canon = new File(parent, file.getName());
        }

        return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
    }

    /**
     * Builds one entry per path in list order, with ids 0..n-1. No existence check is made: a
     * missing file still gets an entry, and File.lastModified gives it 0. The Uri is left unset.
     */
    static List<Backup> doReadBackupsFromFileNames(ArrayList<String> files) {
        File file;

        List<Backup> backups = new ArrayList<>();

        for (int i = 0, c = files.size(); i < c; i++) {
            file = new File(files.get(i));

            Backup backup = new Backup();
            backup.setId(backups.size());
            backup.setName(file.getName());
            backup.setPath(file.getAbsolutePath());
            backup.setLastModified(file.lastModified());

            backups.add(backup);
        }
        return backups;
    }

    /**
     * Matching files are appended to MainActivity.FLocalBackups, and that shared list is sorted
     * once after the scan. Callers such as readLocalBackupsOnDevice read that list rather than the
     * return value.
     */
    static List<Backup> searchBackupsOnDirectory(File directoryForSearch, String fileExtension) throws IOException, InterruptedException {
        DBHelper dbh;
        dbh = new DBHelper(MainActivity.FContext);

        File[] files;

        ArrayList<Backup> localBackups = new ArrayList<>();

        files = directoryForSearch.listFiles();
        String fileName;

        // listFiles returns null when the path is not a directory or cannot be read. Then nothing
        // is added, but the sort below still runs.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    continue;
                }

                fileName = files[i].getName();

                // Both tests must pass. For example, "Contacts_3Mar_10.00.00.txt" with ".txt" is
                // taken, while "notes.txt" or a prefixed ".vcf" file is skipped.
                if (fileName.endsWith(fileExtension)) {
                    if (
                            fileName.startsWith(FileHelper.START_NAME_EN) ||
                                    fileName.startsWith(FileHelper.START_NAME_RU) ||
                                    fileName.startsWith(FileHelper.START_NAME_UA)
                    ) {
                        Backup backup = new Backup();

                        // The id is the list size before this add, so ids follow discovery order.
                        // After the later sort they need not match list positions.
                        backup.setId(MainActivity.FLocalBackups.size());
                        backup.setName(fileName);
                        backup.setPath(files[i].getAbsolutePath());
                        backup.setLastModified(files[i].lastModified());

                        // The scan runs asynchronously. The entry is added right away with a null
                        // Uri, and the Uri is filled in only when onScanCompleted fires.
                        // deleteCheckedLocalBackups tolerates an entry whose Uri is still null.
                        MediaScannerConnection.scanFile(MainActivity.FContext, new String[]{files[i].toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        backup.setUri(uri);
                                    }
                                });

                        MainActivity.FLocalBackups.add(backup);
                    }
                }
            }
        }

        BackupHelper.sortBackupsByLastModified();
        dbh.close();

        return localBackups;
    }

    /**
     * Applies the same filter as searchBackupsOnDirectory but only counts. It returns 0 when the
     * folder cannot be listed, and it leaves the shared list untouched.
     */
    public static int getBackupsCountOnDirectory(File directoryForSearch, String fileExtension) throws IOException, InterruptedException {
        DBHelper dbh;
        dbh = new DBHelper(MainActivity.FContext);

        File[] files;

        files = directoryForSearch.listFiles();
        int localBackupsCount = 0;

        String fileName;

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    continue;
                }

                fileName = files[i].getName();

                if (fileName.endsWith(fileExtension)) {
                    if (
                            fileName.startsWith(FileHelper.START_NAME_EN) ||
                                    fileName.startsWith(FileHelper.START_NAME_RU) ||
                                    fileName.startsWith(FileHelper.START_NAME_UA)
                    ) {
                        localBackupsCount++;
                    }
                }
            }
        }

        Log.d("MY_LOGS", "Backup Count = " + localBackupsCount);
        return localBackupsCount;
    }

    /**
     * Null and directory arguments are ignored. The resulting Uri is only logged.
     */
    static void ScanFile(File file) {
        if (file != null && !file.isDirectory()) {
            MediaScannerConnection.scanFile(MainActivity.FContext, new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.d("MY_LOGS", "-> Scanned uri=" + uri);
                        }
                    });
        }
    }

    /**
     * Scans only the direct, non-directory children of dir; subfolders are not descended into.
     */
    static void ScanFilesFromFolder(File dir) {
        File[] files;
        files = dir.listFiles();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    continue;
                }

                MediaScannerConnection.scanFile(MainActivity.FContext, new String[]{files[i].toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.d("MY_LOGS", "-> Scanned uri=" + uri);
                            }
                        });
            }
        }
    }


    static void readLocalBackupsOnDevice() throws IOException, InterruptedException {
        // Clearing first makes a rescan replace the list instead of appending duplicates of
        // entries already shown.
        MainActivity.FLocalBackups.clear();

        searchBackupsOnDirectory(MainActivity.currentFolder, ".txt");
    }

    /**
     * Lists every file in the app's private files directory, whatever its name, walking the array
     * from last to first. Each id keeps the file's original array index. Entries are appended
     * without clearing, and no path or Uri is set.
     */
    static void readLocalBackups_back_sort() {
        String[] fileList;
        fileList = MainActivity.FContext.fileList();
        int count = fileList.length;
        String filePath;

        Backup backup;

        if (count > 0) {
            for (int i = count - 1; i >= 0; i--) {
                backup = new Backup();
                backup.setId(i);
                backup.setName(fileList[i]);

                filePath = MainActivity.FContext.getFileStreamPath(fileList[i]).toString();
                File f = new File(filePath); //file path
                long lastModified = f.lastModified();
                backup.setLastModified(lastModified);

                MainActivity.FLocalBackups.add(backup);
            }
        }

    }

    /**
     * Same as readLocalBackups_back_sort, but entries are appended in array order, so each id
     * equals the file's index in fileList.
     */
    static void readLocalBackups() {
        String[] fileList;
        fileList = MainActivity.FContext.fileList();
        int count = fileList.length;
        String filePath;

        Backup backup;

        if (count > 0) {
            for (int i = 0; i < count; i++) {
                backup = new Backup();
                backup.setId(i);
                backup.setName(fileList[i]);

                filePath = MainActivity.FContext.getFileStreamPath(fileList[i]).toString();
                File f = new File(filePath); //file path
                long lastModified = f.lastModified();
                backup.setLastModified(lastModified);

                MainActivity.FLocalBackups.add(backup);
            }
        }

    }

    /**
     * Returns true if at least one checked file was deleted. Removal runs in a second pass over
     * collected paths, because removing inside the first index loop would shift later entries and
     * skip one.
     */
    static boolean deleteCheckedLocalBackups() {
        boolean result = false;
        boolean fileDeleted;
        List<String> fileNames = new ArrayList();

        for (int i = 0, c = MainActivity.FLocalBackups.size(); i < c; i++) {

            Backup backup = MainActivity.FLocalBackups.get(i);
            if (backup.isChecked()) {
                // File.delete returns false when the file is missing or cannot be removed. Such an
                // entry is flagged false and stays in the list.
                fileDeleted = new File(backup.getPath()).delete();
                if (fileDeleted) {
                    result = true;
                }
                MainActivity.FLocalBackups.get(i).setFileDeleted(fileDeleted);

                try {
                    // The catch covers entries whose media-store Uri was never filled in, for
                    // example when the scan had not yet completed.
                    MainActivity.FContext.getContentResolver().delete(backup.getUri(), null, null);
                } catch (NullPointerException e) {
                    Log.d("MY_LOGS", "Возникло исключение: " + e.getMessage());
                }
                fileNames.add(backup.getPath());
            }
        }

        int count = fileNames.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {

                // The list size is read again for each path, since an earlier path may have
                // removed an entry. The break stops at the first entry with that path, so only one
                // duplicate is removed per deleted file.
                for (int j = 0, c = MainActivity.FLocalBackups.size(); j < c; j++) {

                    if (fileNames.get(i).equals(MainActivity.FLocalBackups.get(j).getPath())) {

                        Log.d("MY_LOGS", "Удаляем объект: " + MainActivity.FLocalBackups.get(j).getPath());

                        if (MainActivity.FLocalBackups.get(j).isFileDeleted()) {
                            MainActivity.FLocalBackups.remove(j);
                        }

                        break;
                    }

                }
            }
        }

        TabBackup.backupListAdapter.notifyDataSetChanged();

        return result;
    }

    /**
     * Writes into app-private storage with openFileOutput mode 0 (private). The entry it adds has
     * a name and time but no path.
     */
    private static boolean doSaveToDevice_old(String suggestFileName) {
        ContactHelper.buildContactMap();
        try {
            String lastName;
            FileOutputStream fileout;

            lastName = FileHelper.generateFileName("txt");

            fileout = MainActivity.FContext.openFileOutput(lastName, 0);
            OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);
            outputWriter.write(MainActivity.FContactMap.toString());
            outputWriter.close();

            String filePath;
            filePath = MainActivity.FContext.getFileStreamPath(lastName).toString();

            File f = new File(filePath); //file path

            Backup backup;

            long lastModified = f.lastModified();
            backup = new Backup();
            backup.setId(MainActivity.FLocalBackups.size());
            backup.setName(lastName);

            backup.setLastModified(lastModified);

            MainActivity.FLocalBackups.add(backup);

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        return false;
    }

    public static Backup SaveToLocalCache() {
        // The name is fixed as the resource text + "_" + device model + ".txt", so every call
        // overwrites the same cache file. Unlike the other saves, the entry is not added to
        // FLocalBackups.
        String lastName = MainActivity.FContext.getResources().getText(R.string.key_tab_contacts).toString().concat("_").concat(Build.MODEL).concat(".txt");

        File fullFileName = new File(MainActivity.FContext.getCacheDir(), lastName);
        Log.d("MY_LOGS", "Full cache file path=" + fullFileName.getAbsolutePath());

        if (fullFileName.exists()) {
            fullFileName.delete();
        }

        FileOutputStream fileout;
        ContactHelper.buildContactMap();

        OutputStreamWriter outputWriter;

        Backup backup;
        Uri docUri;

        try {
            fileout = new FileOutputStream(fullFileName);
            outputWriter = new OutputStreamWriter(fileout);
            try {
                outputWriter.write(MainActivity.FContactMap.toString());
            } finally {
                outputWriter.close();
            }

            backup = new Backup();
            backup.setName(lastName);
            backup.setPath(fullFileName.getAbsolutePath());
            backup.setLastModified(fullFileName.lastModified());

            // DocumentFile.fromFile yields a file-scheme Uri, not a content Uri. The entry
            // returned here has no id set, and null is returned when the write fails.
            docUri = DocumentFile.fromFile(fullFileName).getUri();
            backup.setUri(docUri);

            Log.d("MY_LOGS", "WRITE OK");

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return backup;
    }

    static String ShareFileToMediaScanner(File fullFileName) {
        // A one-element final array lets the anonymous listener assign a value. It stays "" when
        // the scan reports a null Uri.
        final String[] result = {""};

        MediaScannerConnection.scanFile(MainActivity.FContext, new String[]{fullFileName.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d("MY_LOGS", "-> uri=" + uri);
                        if (uri != null) result[0] = uri.toString();
                    }
                });

        return result[0];
    }


    /**
     * Returns the new file's name, or null if writing failed. The method builds the map, writes
     * the file, appends a Backup whose Uri is set later by the scan callback, and then sorts the
     * shared list. Through startTaskSaveToDevice it runs on a background thread.
     */
    public static String SaveToDevice(String fullDirectory) {
        String backupName = null;

        ContactHelper.buildContactMap();
        String fileName = FileHelper.generateFileName("txt");
        // A trailing slash on fullDirectory gives a double slash, which java.io.File collapses.
        String fullFileName = fullDirectory.concat("/").concat(fileName);
        Log.d("MY_LOGS", "fullFileName=" + fullFileName);

        File myFile = new File(fullFileName);
        // An existing file of the same name, which can occur within the same second, is replaced.
        if (myFile.exists()) {
            myFile.delete();
        }

        FileOutputStream fileout;
        OutputStreamWriter outputWriter;

        try {
            fileout = new FileOutputStream(myFile);
            outputWriter = new OutputStreamWriter(fileout);
            try {
                outputWriter.write(MainActivity.FContactMap.toString());
            } finally {
                // Closing the writer flushes it and closes the underlying FileOutputStream, so
                // lastModified below sees the final write.
                outputWriter.close();
            }

            long lastModified = myFile.lastModified();

            final Backup backup;
            backup = new Backup();

            // The id is taken from the list size before the add, matching the scheme in
            // searchBackupsOnDirectory.
            backup.setId(MainActivity.FLocalBackups.size());
            backup.setName(fileName);
            backup.setPath(myFile.getAbsolutePath());

            backup.setLastModified(lastModified);


            MediaScannerConnection.scanFile(MainActivity.FContext, new String[]{myFile.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.d("MY_LOGS", "-> uri=" + uri);
                            backup.setUri(uri);
                        }
                    });


            // Added before the scan callback has delivered its Uri.
            MainActivity.FLocalBackups.add(backup);

            backupName = backup.getName();

            BackupHelper.sortBackupsByLastModified();

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return backupName;
    }


    /**
     * Runs SaveToDevice on an AsyncTask worker thread; its returned name is discarded.
     */
    static void startTaskSaveToDevice(String fullDirectory) {
        SaveToDeviceTask stdTask = new SaveToDeviceTask();
        stdTask.execute(fullDirectory);
    }

    /**
     * Runs SaveToSDCard on an AsyncTask worker thread; its boolean result is discarded.
     */
    static void startTaskSaveToSDCard(String fullDirectory) {


        SaveToSDCardTask stdTask = new SaveToSDCardTask();
        stdTask.execute(fullDirectory);
    }

    /**
     * Like SaveToDevice, but writes through ContentResolver.openOutputStream and returns true only
     * once the write and entry creation succeed. I/O failures are printed and give false.
     */
    public static boolean SaveToSDCard(String fullDirectory) {
        boolean result = false;

        ContactHelper.buildContactMap();

        try {
            Log.d("MY_LOGS", "Сохраняем на СД-карту");

            String fileName = FileHelper.generateFileName("txt");
            String fullFileName = fullDirectory.concat("/").concat(fileName);
            Log.d("MY_LOGS", "fullFileName1=" + fullFileName);

            File file = new File(fullFileName);

            // Builds a file-scheme Uri for the target path, which is then opened through the
            // content resolver.
            Uri uri = DocumentFile.fromFile(file).getUri();
            Log.d("MY_LOGS", "uri=" + uri.toString());

            try {
                final Backup backup;
                OutputStreamWriter outputWriter;

                OutputStream fileout;

                fileout = MainActivity.FContext.getContentResolver().openOutputStream(uri);
                outputWriter = new OutputStreamWriter(fileout);
                try {
                    outputWriter.write(MainActivity.FContactMap.toString());
                } finally {
                    outputWriter.close();
                    fileout.close();
                }

                // Read after both streams are closed, so it reflects the written data.
                long lastModified = file.lastModified();

                backup = new Backup();

                backup.setId(MainActivity.FLocalBackups.size());
                backup.setName(fileName);
                backup.setPath(file.getAbsolutePath());

                backup.setLastModified(lastModified);


                MediaScannerConnection.scanFile(MainActivity.FContext, new String[]{file.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.d("MY_LOGS", "-> uri=" + uri);
                                backup.setUri(uri);
                            }
                        });


                MainActivity.FLocalBackups.add(backup);

                Log.d("MY_LOGS", "File was CREATED");
                result = true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();

            }
        } finally {
            // Logs the result on every exit path, including unchecked exceptions that leave the
            // method.
            Log.d("MY_LOGS", "SD SAVE RESULT=" + result);
        }

        return result;
    }


    static void loadLocalBackupsPrivate() {
    }

    static void saveLocalBackupsPrivate() {
    }


    static class SaveToDeviceTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            Log.d("MY_LOGS", "Сохраняем в " + strings[0]);
            SaveToDevice(strings[0]);
            return null;
        }
    }

    static class SaveToSDCardTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            Log.d("MY_LOGS", "Сохраняем на SD-карте в " + strings[0]);
            SaveToSDCard(strings[0]);
            return null;
        }
    }

    public void FileHelper(Context context) {
    }


    /**
     * Always writes to files/contacts.vcf, overwriting any earlier one. Returns null on any
     * exception.
     */
    public static File generateVcfFile(Context context, StringBuilder vcfContent) {
        File vcfFile = null;
        try {
            // Создаём файл contacts.vcf во внутреннем хранилище приложения
            vcfFile = new File(context.getFilesDir(), "contacts.vcf");
            FileOutputStream fos = new FileOutputStream(vcfFile);
            try {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                fos.write(vcfContent.toString().getBytes());
            } finally {
                fos.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return vcfFile;
    }

    public static void sendVcfFile(Context context, File vcfFile) {
        // A null or missing file makes this a silent no-op.
        if (vcfFile == null || !vcfFile.exists()) {
            return;
        }

        // Создаём URI через FileProvider
        Uri vcfUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".provider",
                vcfFile);

        // Создаём Intent для отправки
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/x-vcard");
        sendIntent.putExtra(Intent.EXTRA_STREAM, vcfUri);
        // Lets the receiving app read the content Uri without holding storage permission of its
        // own.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser title comes from a string resource.
        context.startActivity(Intent.createChooser(sendIntent,
                context.getResources().getText(R.string.send_as_vcard)));
    }


}
