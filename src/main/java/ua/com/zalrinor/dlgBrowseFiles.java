/*
 * Dialog intended for browsing the file system. The constructor lower-cases the wanted file suffix
 * and builds fileList for a start folder, falling back to external storage when the given folder
 * is missing. onCreate, however, fills its list view with three fixed entries, not with fileList,
 * and a tap on any row closes the dialog. Listeners registered through addFileListener are
 * notified by fireFileSelectedEvent, and getChosenFile turns a list entry back into a File
 * relative to currentPath.
 */
package ua.com.zalrinor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class dlgBrowseFiles extends Dialog
        implements AdapterView.OnItemClickListener {

    public Activity activity;
    public Dialog d;
    public Button yes, no;
    public ConstraintLayout layout;
    private ListView lvListItems;
    private List<BaseListItem> ItemsList = new ArrayList<BaseListItem>();
    private DialogListAdapter adapter;
    private final String TAG = this.getClass().getName();
    /**
     * Folder most recently listed; getChosenFile resolves entries against it.
     */
    private File currentPath;

    private ListenerList<dlgBrowseFiles.FileSelectedListener> fileListenerList = new ListenerList<dlgBrowseFiles.FileSelectedListener>();
    private ListenerList<dlgBrowseFiles.DirectorySelectedListener> dirListenerList = new ListenerList<dlgBrowseFiles.DirectorySelectedListener>();

    /**
     * Entry names of currentPath: ".." first when a parent exists, then the entries the filter
     * accepts.
     */
    private String[] fileList;

    private String fileEndsWith;
    /**
     * When false, the default, files matching fileEndsWith and all folders are listed; when true,
     * only folders.
     */
    private boolean selectDirectoryOption;

    public dlgBrowseFiles(Activity a, File currentDir, String fileEndsWith) {
        super(a);
        this.activity = a;
        setFileEndsWith(fileEndsWith);
        File startDir = currentDir;
        if (!startDir.exists())
            startDir = Environment.getExternalStorageDirectory();
        // Listing happens in the constructor, before onCreate, so fileList is ready before the
        // dialog is shown.
        loadFileList(startDir);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_browse_files);


        lvListItems =  findViewById(R.id.lv_folder_content);

        layout =  findViewById(R.id.cl_browse_files_dlg);

        lvListItems.setOnItemClickListener(this);

        // Rows are fixed, and their order defines the positions tested in onItemClick.
        BaseListItem one = new BaseListItem();
        one.setId(0L); one.setName("11111"); one.setDescription("Внутренняя память устройства");
        one.setChecked(false);
        ItemsList.add(one);

        BaseListItem two = new BaseListItem();
        two.setId(1L); two.setName("22222");two.setDescription("Внешняя SD-карта памяти");
        two.setChecked(false);
        ItemsList.add(two);

        BaseListItem three = new BaseListItem();
        three.setId(2L); three.setName("33333");three.setDescription("Облачное хранилище данных");
        three.setChecked(false);
        ItemsList.add(three);

        // Each BaseListItem is drawn with the value_item_save_dlg row layout.
        adapter = new DialogListAdapter(getContext(),R.layout.value_item_save_dlg, ItemsList);
        lvListItems.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the first row shows a message.
        if(position == 0) //внутренняя память устройства
        {
            Toast.makeText(getContext(), getContext().getResources().getText(R.string.key_msg_contacts_saved_on_a_local_memory),
                    Toast.LENGTH_LONG).show();
        }
            // Runs for every position, so any tap closes the dialog.
            dismiss();
    }

    public void addFileListener(dlgBrowseFiles.FileSelectedListener listener)
    {
        fileListenerList.add(listener);
    }

    private void fireFileSelectedEvent(final File file){
        fileListenerList.fireEvent(new ListenerList.FireHandler<dlgBrowseFiles.FileSelectedListener>() {
            public void fireEvent(dlgBrowseFiles.FileSelectedListener listener)
            {
                listener.fileSelected(file);
            }
        });
    }

    private void loadFileList(File path)
    {
        this.currentPath = path;
        List<String> r = new ArrayList<String>();
        if(path.exists())
        {
            // A root folder has no parent, so no ".." entry is offered there.
            if (path.getParentFile() != null)
                r.add(PARENT_DIR);
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    // Unreadable entries are dropped before any other test.
                    if(!sel.canRead())
                        return false;
                    if(selectDirectoryOption)
                        return sel.isDirectory();
                    else{
                        // Both sides are lower-cased, so a suffix ".VCF" is stored as ".vcf" and
                        // "Contacts.VCF" matches; a null suffix accepts every readable file.
                        boolean endsWith = fileEndsWith != null ? filename.toLowerCase().endsWith(fileEndsWith) : true;
                        return endsWith || sel.isDirectory();
                    }
                }
            };
            String[] fileList1 = path.list(filter);
            // list() returns null when the directory cannot be read
            if (fileList1 != null) {
                for(String file : fileList1){
                    r.add(file);
                }
            }

        }
        fileList = r.toArray(new String[]{});
    }

    private File getChosenFile(String fileChosen)
    {
        // ".." maps to the parent folder; any other name is taken as a child of currentPath.
        if (fileChosen.equals(PARENT_DIR)) return currentPath.getParentFile();
        else return new File(currentPath, fileChosen);
    }

    private void setFileEndsWith(String fileEndsWith)
    {
        // Lower-casing once here lets the filter compare against the lower-cased file name.
        this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase() : fileEndsWith;
    }

    private static final String PARENT_DIR = "..";

    /**
     * Interface for listening to when files are selected.
     */
    public interface FileSelectedListener
    {
        /**
         * Event that triggers when a file is selected.
         */
        void fileSelected(File file);
    }

    /**
     * Interface for listening to when directories are selected.
     */
    public interface DirectorySelectedListener
    {
        /**
         * Event that triggers when a directory is selected.
         */
        void directorySelected(File directory);
    }
}
