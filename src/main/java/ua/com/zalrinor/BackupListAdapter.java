/*
 * ArrayAdapter bound to the shared MainActivity.FLocalBackups list. Each row shows a backup's name
 * and a checkbox. A tap on the checkbox toggles the backup's checked flag and refreshes
 * TabBackup's "all checked" box. Row views are reused through a ViewHolder stored in the view tag.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class BackupListAdapter extends ArrayAdapter<Backup> {

    private LayoutInflater inflater;
    private int layout;
    private List<TabIndexes> indexes;
    private Context FContext;
    InputMethodManager inputMethodManager;

    BackupListAdapter(Context context, int resource) {
        // The adapter is given the shared list itself, so changes to it show after the adapter is
        // notified.
        super(context, resource, MainActivity.FLocalBackups);
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);
        FContext = context;

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(this.layout, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries its holder in the tag, which avoids repeated
            // findViewById lookups.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Backup backup = MainActivity.FLocalBackups.get(position);
        viewHolder.unitItemName.setText(backup.getName());

        viewHolder.unitItemChecked.setChecked(backup.isChecked()); // чекнут или нет
        // Skips the check animation when a recycled row is given another backup's state.
        viewHolder.unitItemChecked.jumpDrawablesToCurrentState();

        // действие, происходящее при клике на чекбокс
        viewHolder.unitItemChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click has already flipped the box, and flipping the model keeps the two in
                // step when they matched before the click.
                backup.setChecked(!backup.isChecked());

                MainActivity.FLocalBackups.get(position).setChecked(backup.isChecked());

                // TabBackup.chbAllChecked can be null when that tab's view is missing, and the
                // exception is only logged.
                try {
                    TabBackup.chbAllChecked.setChecked(BackupHelper.isAllLocalBackupsChecked());
                } catch (NullPointerException e) {
                    Log.d("MY_LOGS", "Возникло исключение: " + e);
                }
            }
        });

        return convertView;
    }

    // вспомогательный класс, позволяющий не запускать каждый раз findViewById
    private class ViewHolder {
        final TextView unitItemName;
        final ImageView unitItemImage;
        BackupHelper backupHelper;
        final CheckBox unitItemChecked;

        ViewHolder(View view) {
            unitItemImage = view.findViewById(R.id.iv_item_picture);
            unitItemName = view.findViewById(R.id.tv_item_name);
            unitItemChecked = view.findViewById(R.id.chb_item_check);
            backupHelper = new BackupHelper(getContext());
        }
    }

}
