/*
 * Lets the user pick a folder by listing the directories and .txt files of the current folder.
 * Tapping a row moves into that folder or up to its parent, and two buttons jump to the app's
 * private files directory or to external storage. loadFolderContent rebuilds the shared ItemsList
 * and the static currentFolder, after which the caller must notify the adapter and refresh the
 * path label. Choosing OK in the menu returns the current folder path in the launching intent, and
 * Home cancels. A read-only notice is shown when the folder cannot be written.
 */
package ua.com.zalrinor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BrowseFilesActivity extends AppCompatActivity {
    private BrowseFileListAdapter adapter;

    public static final String ROOT_DIR = "/";
    /**
     * Name shown for the go-to-parent row; it is also appended to the folder path to form that
     * row's full path.
     */
    public static final String PARENT_DIR = "..";
    private String ANDROID_STORAGE;

    private File private_folder;
    private File external_storage_dir;
    private Button btnDevice;
    private Button btnSDCard;
    private ListView lvListItems;
    /**
     * Static, so the folder last loaded by any instance is held by the class and outlives a single
     * activity instance.
     */
    public static File currentFolder;
    private TextView tvCurrentFolder;
    private TextView tvMsgReadOnly;
    /**
     * Rebuilt in place by loadFolderContent. The adapter holds this same list object, so it must
     * not be reassigned.
     */
    private List<FileBrowserItem> ItemsList = new ArrayList<FileBrowserItem>();
    private LinearLayout llUpperPanel;
    Intent intent;
    /**
     * Set only when the options menu is inflated in onCreateOptionsMenu.
     */
    private MenuItem itemOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_files_v4_2);

        AdView mAdView = findViewById(R.id.adTabFolder);
        AdRequest adRequest = new AdRequest.Builder().build();
        try {
         mAdView.loadAd(adRequest);
        } catch (Exception e) {
            Log.e("MY_LOGS", "Unable to load Banner (browse files)");
        }

        intent = getIntent();
        // The caller must supply a "current_folder" extra, because new File with a null path
        // throws a NullPointerException.
        String path_to_file = intent.getStringExtra("current_folder");

        currentFolder = new File(path_to_file);
        Toolbar tbBrowseFiles = findViewById(R.id.tb_browse_files);
        setSupportActionBar(tbBrowseFiles);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.key_choose_location);

        lvListItems = findViewById(R.id.lv_browse_files);
        tvCurrentFolder = findViewById(R.id.tv_browse_files_current_folder);
        tvCurrentFolder.setText(path_to_file);
        llUpperPanel = findViewById(R.id.ll_upper_panel_browse_files_activity);
        llUpperPanel.setVisibility(View.GONE);
        btnDevice = findViewById(R.id.btn_private_folder_browse_dlg);
        btnSDCard = findViewById(R.id.btn_other_places_browse_dlg);

        // These two roots are reachable from the buttons. loadFolderContent also compares against
        // them to decide where no go-to-parent row is offered.
        private_folder = getBaseContext().getFilesDir();
        ANDROID_STORAGE = System.getenv("ANDROID_STORAGE");
        external_storage_dir = Environment.getExternalStorageDirectory();

        tvMsgReadOnly = findViewById(R.id.tv_browse_files_readonly);
        tvMsgReadOnly.setVisibility(View.GONE);

        // Jumps to the app's private directory. The read-only notice is hidden here without a
        // canWrite check.
        btnDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    loadFolderContent(private_folder);
                    adapter.notifyDataSetChanged();
                    tvCurrentFolder.setText(currentFolder.toString());
                    itemOK.setEnabled(true);
                    tvMsgReadOnly.setVisibility(View.GONE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        btnSDCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    loadFolderContent(external_storage_dir);
                    adapter.notifyDataSetChanged();
                    tvCurrentFolder.setText(currentFolder.toString());
                    itemOK.setEnabled(true);
                    if (!currentFolder.canWrite()) {
                        tvMsgReadOnly.setVisibility(View.VISIBLE);
                    } else {
                        tvMsgReadOnly.setVisibility(View.GONE);
                    }
                } catch (IOException e) {
                    Log.d("MY_LOGS", "Unable to load folder: " + external_storage_dir);
                    e.printStackTrace();
                }
            }
        });

        // This first load runs before the adapter is created in the next step, so no
        // notifyDataSetChanged is needed; the adapter sees the filled list when it is set.
        try {
            loadFolderContent(currentFolder);
            if (!currentFolder.canWrite()) {
                tvMsgReadOnly.setVisibility(View.VISIBLE);
            } else {
                tvMsgReadOnly.setVisibility(View.GONE);
            }
        } catch (IOException e) {
            Log.d("MY_LOGS", "Unable to load folder: " + currentFolder);
            e.printStackTrace();
        }

        adapter = new BrowseFileListAdapter(getBaseContext(), R.layout.value_item_v7, ItemsList);
        lvListItems.setAdapter(adapter);

        lvListItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position equals the ItemsList index because the adapter shows this same
                // list in order.
                FileBrowserItem item = ItemsList.get(position);
                if (item.getType() == FileBrowserItem.IS_DIRECTORY){
                    try {
                        loadFolderContent(new File(item.getFullPath()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();
                    tvCurrentFolder.setText(currentFolder.toString());
                }
                // A go-to-parent row moves up only when the row is not flagged as a root location.
                if (item.getType() == FileBrowserItem.IS_GOTO_PARENT_DIR)
                    if (!item.isRootLocation()) {
                        try {
                            loadFolderContent(new File(item.getParentPath()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                        tvCurrentFolder.setText(currentFolder.toString());
                    }
                // Selecting is disabled when the path is exactly "/storage" or
                // "/storage/emulated"; a path such as "/storage/emulated/0" keeps OK enabled.
                // Where OK is disabled the read-only notice is hidden, and elsewhere it follows
                // canWrite.
                boolean isOkAvail = !(currentFolder.toString().equals("/storage") || currentFolder.toString().equals("/storage/emulated"));
                itemOK.setEnabled(isOkAvail);
                if (isOkAvail)
                    if (!currentFolder.canWrite())
                        tvMsgReadOnly.setVisibility(View.VISIBLE);
                    else
                        tvMsgReadOnly.setVisibility(View.GONE);
                else
                    tvMsgReadOnly.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.browse_file_menu, menu);
        // Kept so the click handlers can enable or disable the OK action as the folder changes.
        itemOK = menu.findItem(R.id.mi_browse_files_ok);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        /** Меню */
        switch (id) {
            /** Выбрать */
            case R.id.mi_browse_files_ok:
                // Returns the same intent that launched the activity, with "current_folder"
                // overwritten by the chosen path.
                intent.putExtra("current_folder", currentFolder.toString());
                setResult(RESULT_OK, intent);
                finish();
                break;
            /** Нажатие "Назад" на Панели */
            case android.R.id.home:
                // The Home arrow cancels and leaves the intent's "current_folder" as it arrived.
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Формируем содержимое для списка файлов
     */
    public void loadFolderContent(File folder) throws IOException {
        // The list is cleared before the directory check. A non-directory argument therefore
        // leaves an empty list and an unchanged currentFolder.
        ItemsList.clear();
        if (folder.isDirectory()) {
            currentFolder = folder;
        } else {
            Log.d("MY_LOGS", folder.toString() + " Не является папкой!");
            return;
        }

        boolean isRootLocation = false;

        // Добавляем родительскую папку. Если это не корневая папка (для пользователя)
        File parent = folder.getParentFile();
        // No go-to-parent row is added at a user root: a folder with no parent, "/storage", the
        // private files directory or external storage. In that case every entry added below is
        // marked as a root location instead.
        if (parent != null && !folder.getPath().equals("/storage")
                && !folder.getPath().equals(private_folder.getAbsolutePath())
                && !folder.getPath().equals(external_storage_dir.getAbsolutePath())) {
            FileBrowserItem item = new FileBrowserItem();
            item.setType(FileBrowserItem.IS_GOTO_PARENT_DIR);
            item.setName(PARENT_DIR);
            item.setPath(folder.getPath());
            // The full path is the folder path plus "/..", e.g. "/sdcard/Docs/..". Going up uses
            // the parent path stored on the next line, not this value.
            item.setFullPath(item.getPath().concat("/").concat(item.getName()));
            item.setParentPath(folder.getParent());
            ItemsList.add(item);
        } else {                        //это корневая папка для пользователя
            isRootLocation = true;
        }

        // Подготавливаем шаблон для получения списка подходящих файлов
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only the lower-cased name's ending is checked, so "Notes.TXT" is listed but
                // "notes.txt.bak" is not.
                return name.toLowerCase().endsWith(".txt");
            }
        };

        // Подготавливаем массивы для спора всех папок и файлов шаблону
        File[] files = folder.listFiles();
        // Проверяем если это разрешенная папка
        if (files != null) {
            // Directories come first, in the order listFiles returns them and unsorted; files
            // follow in a second pass.
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    FileBrowserItem item = new FileBrowserItem();
                    item.setName(files[i].getName());
                    item.setType(FileBrowserItem.IS_DIRECTORY);
                    item.setPath(folder.getPath());
                    item.setFullPath(item.getPath().concat("/").concat(item.getName()));
                    item.setParentPath(folder.getParent());
                    item.setRootLocation(isRootLocation);
                    ItemsList.add(item);
                }
            }
            // A second listing with the .txt filter. The isFile check drops directories whose
            // names end in ".txt", which the first pass already added.
            files = folder.listFiles(filter);
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    FileBrowserItem item = new FileBrowserItem();
                    item.setName(files[i].getName());
                    item.setType(FileBrowserItem.IS_A_FILE);
                    item.setPath(folder.getPath());
                    item.setFullPath(item.getPath().concat("/").concat(item.getName()));
                    item.setParentPath(folder.getParent());
                    item.setRootLocation(isRootLocation);
                    ItemsList.add(item);
                }
            }
        }
    }
}
