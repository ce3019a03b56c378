/*
 * Binds each row of a contact list to the shared static MainActivity.FContactList. getView reuses
 * a row and its ViewHolder through the view tag, fills in the name and check state, and attaches a
 * checkbox handler. That handler flips the contact's flag, then refreshes the select-all checkbox
 * and the checked counter held as static fields on TabSave, restarting the app if those fields are
 * null. A touch-listener helper hides the soft keyboard and collapses the search view when the
 * lists or the new-tab layout are touched.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;

class ContactListAdapter extends ArrayAdapter<Contact> {

    private LayoutInflater inflater;
    private int layout;
    private List<TabIndexes> indexes;
    private Context FContext;
    /**
     * Used by the touch listener to test whether the keyboard is showing and to hide it.
     */
    InputMethodManager inputMethodManager;

    ContactListAdapter(Context context, int resource) {
        // Backed by the same static list that getView reads by position, so the adapter's count
        // and the indexes in getView refer to the same data.
        super(context, resource, MainActivity.FContactList);
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);
        FContext = context;
        inputMethodManager = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE );
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        // A row is inflated only once; later binds get it back with its holder in the tag, so the
        // findViewById lookups are not repeated.
        if (convertView==null) {
            convertView = inflater.inflate(this.layout, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Contact contact = MainActivity.FContactList.get(position);
        viewHolder.unitItemName.setText(contact.getName());

        // Set on every bind because a recycled row still shows the previous contact's state.
        viewHolder.unitItemChecked.setChecked(contact.isChecked());

        // A new listener is attached on each bind, so the captured contact and position always
        // belong to the row now shown.
        viewHolder.unitItemChecked.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                contact.setChecked(!contact.isChecked());
                // Writes the toggled flag again through the list index, onto whatever element the
                // list holds at this position when clicked.
                MainActivity.FContactList.get(position).setChecked(contact.isChecked());
                // Ссылки на элементы TabSave могут оказаться null — тогда перезапускаем приложение
                try {
                    TabSave.chbCheckAll.setChecked((ContactHelper.isAllContatsChecked(MainActivity.FContactList)));
                    // Example: with 3 contacts checked the counter reads "( 3 )".
                    String sCount = "( " + Integer.toString(ContactHelper.getCheckedCount(MainActivity.FContactList)) + " )";
                    TabSave.tvCheckCount.setText(sCount);
                } catch (NullPointerException e) {
                    Log.d("MY_LOGS", "Возникло исключение: " + e);
                    RestartHelper.doRestart(ContactListAdapter.this.getContext(), MainActivity.class);
                }

            }
        });
        return convertView;
    }

    private void setPageListeners(View view) {

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false below leaves the touch to the view's normal handling, so lists
                // still scroll and rows still respond.
                v.performClick();
                Log.d("MY_LOGS", "TOUCH " );
                // Only hides the keyboard and collapses the search view while the input method is
                // active.
                if (inputMethodManager.isActive() ) {
                    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    MainActivity.FSearchView.onActionViewCollapsed();
                }
                return false;
            }
        };

        ListView listView = view.findViewById(R.id.lv_contacts);
        if (listView != null) {
            listView.setOnTouchListener(touchListener);
        }

        listView.setOnTouchListener(touchListener);

        // The same variable is reused for the backups list, which may not be present in this view.
        listView = view.findViewById(R.id.lv_cloud_backups);
        if (listView != null) {
            listView.setOnTouchListener(touchListener);
        }

        ConstraintLayout constraintLayout = view.findViewById(R.id.cl_tab_new_layout);
        if (constraintLayout != null) {
            constraintLayout.setOnTouchListener(touchListener);
        }
    }


    private class ViewHolder {

        final ImageView unitItemImage;
        final TextView unitItemName;
        final CheckBox unitItemChecked;
        ContactHelper contactHelper;

        ViewHolder(View view) {
            unitItemImage = view.findViewById(R.id.iv_item_picture);
            unitItemName = view.findViewById(R.id.tv_item_name);
            unitItemChecked = view.findViewById(R.id.chb_item_check);
            // Each holder gets its own ContactHelper built from the adapter's context.
            contactHelper = new ContactHelper(getContext());

            // Only logs; getView replaces this listener every time the row is bound.
            unitItemChecked.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d("MY_LOGS", "Checked Click ");
                }
            });
        }
    }

}
