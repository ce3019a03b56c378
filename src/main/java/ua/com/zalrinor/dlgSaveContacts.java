/*
 * Dialog that asks where to save contacts. onCreate fills a list with three fixed options (device
 * memory, SD card, cloud) through DialogListAdapter, and onItemClick acts on the chosen row, then
 * always closes the dialog.
 */
package ua.com.zalrinor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

public class dlgSaveContacts extends Dialog
                    implements AdapterView.OnItemClickListener {

                    /**
                     * Assigned in the constructor; the other views are found in onCreate.
                     */
                    public Activity activity;
                    public Dialog d;
                    public Button yes, no;
                    public ConstraintLayout layout;
                    private ListView lvListItems;
                    private List<BaseListItem> ItemsList = new ArrayList<BaseListItem>();
                    private DialogListAdapter adapter;

        public dlgSaveContacts(Activity a) {
                super(a);
                this.activity = a;
                }

    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
                setContentView(R.layout.save_dialog_v3);



                lvListItems =  findViewById(R.id.lv_where_to_save);


                layout =  findViewById(R.id.cl_where_to_save_dlg);

                lvListItems.setOnItemClickListener(this);

                // Order matters: list positions 0, 1 and 2 must match the options onItemClick
                // tests.
                BaseListItem one = new BaseListItem();
                one.setId(0L); one.setName("Память устройства"); one.setDescription("Внутренняя память устройства");
                one.setChecked(false);
                ItemsList.add(one);

                BaseListItem two = new BaseListItem();
                two.setId(1L); two.setName("SD-Карта");two.setDescription("Внешняя SD-карта памяти");
                two.setChecked(false);
                ItemsList.add(two);

                BaseListItem three = new BaseListItem();
                three.setId(2L); three.setName("Облако");three.setDescription("Облачное хранилище данных");
                three.setChecked(false);
                ItemsList.add(three);

                adapter = new DialogListAdapter(getContext(),R.layout.value_item_save_dlg, ItemsList);
                lvListItems.setAdapter(adapter);
                        }


@Override
public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 1 is the SD card row; it passes MainActivity's current folder path to
        // FileHelper.SaveToSDCard.
        if(position == 1){ //Сохранить на SD-Карту

                FileHelper.SaveToSDCard(MainActivity.currentFolder.toString());
        }
        // Reached for every row, so any tap closes the dialog.
        dismiss();
        }
}
