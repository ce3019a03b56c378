package ua.com.zalrinor;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the contacts of the chosen backup files. The checked ones are added to the phonebook,
 * merged into contacts of the same name, or replace the whole phonebook.
 */
public class RestoreActivity extends AppCompatActivity {
    public static List<Contact> FRestoredContacts = new ArrayList<>();
    public static CheckBox chbCheckAll;
    public static TextView tvCheckCount;

    ExpandableListView lvRestore;
    RestoreListAdapterExp adapter;
    View shadowView;
    FloatingActionButton fabMain;
    View[] fabItems;
    boolean isMainFabOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);

        Toolbar toolbar = findViewById(R.id.tb_restore);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.key_restore_contacts);

        ArrayList<String> fileNames = getIntent().getStringArrayListExtra("fileNames");
        MainActivity.mergeWhenRestore = getIntent().getIntExtra("merge", 0) == 1;
        FRestoredContacts = BackupHelper.readFromBackupList(FileHelper.doReadBackupsFromFileNames(fileNames));

        chbCheckAll = findViewById(R.id.chb_check_all_restored);
        tvCheckCount = findViewById(R.id.tv_check_restored_count);
        lvRestore = findViewById(R.id.lv_restore);
        lvRestore.setGroupIndicator(null);
        adapter = new RestoreListAdapterExp(this, FRestoredContacts);
        lvRestore.setAdapter(adapter);
        shadowView = findViewById(R.id.shadowView_restore);
        updateCheckCount();

        chbCheckAll.setOnClickListener(v -> checkAll(chbCheckAll.isChecked()));
        findViewById(R.id.tv_check_all_restored).setOnClickListener(v -> checkAll(!chbCheckAll.isChecked()));

        fabMain = findViewById(R.id.fab_restore_main);
        fabItems = new View[]{findViewById(R.id.fab_restore_add), findViewById(R.id.tv_restore_add),
                findViewById(R.id.fab_merge), findViewById(R.id.tv_merge),
                findViewById(R.id.fab_restore_restore), findViewById(R.id.tv_restore_restore)};
        fabMain.setOnClickListener(v -> showFabItems(!isMainFabOpen));
        shadowView.setOnClickListener(v -> showFabItems(false));

        View.OnClickListener onAdd = v -> addChecked(v, false);
        View.OnClickListener onMerge = v -> addChecked(v, true);
        View.OnClickListener onReplace = this::confirmReplace;
        for (int i = 0; i < fabItems.length; i++) {
            fabItems[i].setOnClickListener(i < 2 ? onAdd : i < 4 ? onMerge : onReplace);
        }
    }

    void checkAll(boolean isChecked) {
        chbCheckAll.setChecked(isChecked);
        ContactHelper.setCheckAllContacts(FRestoredContacts, isChecked);
        adapter.notifyDataSetChanged();
        updateCheckCount();
    }

    void updateCheckCount() {
        chbCheckAll.setChecked(ContactHelper.isAllContatsChecked(FRestoredContacts));
        tvCheckCount.setText("  " + ContactHelper.getCheckedCount(FRestoredContacts) + " / " + FRestoredContacts.size());
    }

    void showFabItems(boolean show) {
        isMainFabOpen = show;
        shadowView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        for (View item : fabItems) {
            item.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    boolean isNothingChecked(View view) {
        if (ContactHelper.getCheckedCount(FRestoredContacts) > 0) return false;
        Snackbar.make(view, getResources().getText(R.string.key_nothing_is_selected), Snackbar.LENGTH_LONG).show();
        return true;
    }

    void addChecked(View view, boolean merge) {
        showFabItems(false);
        if (isNothingChecked(view)) return;
        MainActivity.mergeWhenRestore = merge;
        ContactHelper.addContactsToPhonebook(FRestoredContacts, ContactHelper.CONTACT_CHECKED);
        setResult(RESULT_OK);
        finish();
    }

    void confirmReplace(View view) {
        showFabItems(false);
        if (isNothingChecked(view)) return;
        dlgYesNo dlg = new dlgYesNo(this);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.show();
        ((TextView) dlg.findViewById(R.id.tv_yesno_dlg_caption)).setText(R.string.key_confirm_replace_phonebook);
        dlg.findViewById(R.id.btn_no_yesno_dlg).setOnClickListener(v -> dlg.dismiss());
        dlg.findViewById(R.id.btn_yes_yesno_dlg).setOnClickListener(v -> {
            dlg.dismiss();
            MainActivity.mergeWhenRestore = false;
            ContactHelper.RestoreAllContacts(true);
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
