/*
 * Binds the contacts in RestoreActivity.FRestoredContacts to list rows that show the name, a
 * 1-based row number and a check box. getView reuses rows through ViewHolder. On every bind it
 * attaches a click listener that toggles the contact's checked state, then refreshes
 * RestoreActivity's static check-all box and "( n )" counter using ContactHelper. A
 * NullPointerException during that refresh leads to a restart into MainActivity.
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

class RestoreListAdapter extends ArrayAdapter<Contact> {
    private LayoutInflater inflater;
    private int layout;
    private Context FContext;
    InputMethodManager inputMethodManager;

    RestoreListAdapter(Context context, int resource) {
        // The adapter is backed by RestoreActivity's static list itself, so changes to that list
        // appear after notifyDataSetChanged.
        super(context, resource, RestoreActivity.FRestoredContacts);
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);
        this.FContext = context;
        inputMethodManager = (InputMethodManager)context.getSystemService (Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        final Contact contact;

        if (convertView == null) {
            convertView = inflater.inflate(this.layout, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        contact = RestoreActivity.FRestoredContacts.get(position);
        viewHolder.unitItemName.setText(contact.getName());
        // Example: position 0 shows "1".
        viewHolder.unitItemNumber.setText(Integer.toString(position + 1));

        viewHolder.unitItemChecked.setChecked(contact.isChecked());
        // Replaced on each bind, so a recycled row toggles the contact now at this position rather
        // than the one it showed before.
        viewHolder.unitItemChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contact.setChecked(!contact.isChecked());
                RestoreActivity.FRestoredContacts.get(position).setChecked(contact.isChecked());
                try {
                    RestoreActivity.chbCheckAll.setChecked( ContactHelper.isAllContatsChecked(RestoreActivity.FRestoredContacts) );
                    RestoreActivity.tvCheckCount.setText( "( " + Integer.toString( ContactHelper.getCheckedCount(RestoreActivity.FRestoredContacts) ) + " )" );
                } catch (NullPointerException ex) {
                    Log.d("MY_LOGS", "Возникло исключение: " + ex);
                    RestartHelper.doRestart(getContext(), MainActivity.class);
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        CheckBox unitItemChecked;
        ImageView unitItemImage;
        TextView unitItemName, unitItemNumber;

        ViewHolder(View view) {
            unitItemImage = view.findViewById(R.id.iv_item_picture);
            unitItemName = view.findViewById(R.id.tv_item_name);
            unitItemChecked = view.findViewById(R.id.chb_item_check);
            unitItemNumber = view.findViewById(R.id.tv_item_number);
            // A listener that only logs; getView replaces it on every bind before the row is
            // shown.
            unitItemChecked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("MY_LOGS", "Checked Click ");
                }
            });
        }
    }
}
