/*
 * Supplies contact suggestions, matched by name, to an auto-complete drop-down. The caller's list
 * is both the adapter's backing list and contacts, while AllContacts holds a shallow copy that
 * serves as the full search base. The filter matches names by case-insensitive substring against
 * that copy on a background thread. It then replaces the backing list with the matches on the main
 * thread. Each row shows a contact name, and touching a row hides the soft keyboard.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchContactAdapter extends ArrayAdapter<Contact> {

    private ArrayList<Contact> contacts, AllContacts, suggestions;
    private LayoutInflater inflater;
    private int viewResourceId;

    SearchContactAdapter(Context context, int textViewResourceId,
                         ArrayList<Contact> items) {
        super(context, textViewResourceId, items);
        this.contacts = items;

        // The copy is required because publishResults clears and refills the backing list;
        // searching that list instead would shrink the base with every query.
        AllContacts = (ArrayList<Contact>)items.clone();

        suggestions = new ArrayList<Contact>();
        viewResourceId = textViewResourceId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(viewResourceId, parent, false);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // clear and add in publishResults act on this same list, so position indexes the filtered
        // rows.
        Contact contact = contacts.get(position);

        if (contact != null && holder.tv_unitName != null) {
            holder.tv_unitName.setText(contact.getName());
        }

        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                // Returning false lets the touch still reach the drop-down, so the row can be
                // picked.
                return false;
            }
        });

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    private Filter nameFilter = new Filter() {
        // When a suggestion is picked, the contact's name is what goes into the text field.
        public String convertResultToString(Object resultValue) {
            return ((Contact) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // Each filtering pass fills a new list, so results handed out earlier (still being
                // published on the main thread) do not change with the next query.
                suggestions = new ArrayList<Contact>();
                for (Contact unit : AllContacts) {
                    // Both sides are lower-cased, so the query "an" matches both "Anna" and
                    // "Ivan".
                    if (unit.getName().toLowerCase()
                            .contains(constraint.toString().toLowerCase())) {
                        suggestions.add(unit);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint gives empty results with count 0, which publishResults
                // ignores.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            ArrayList<Contact> filterList = (ArrayList<Contact>) results.values;
            // Only a non-empty match replaces the list. A query such as "zz" that matches nothing
            // leaves the previous suggestions shown.
            if (results != null && results.count > 0) {
                clear();
                for (Contact unit : filterList) {
                    add(unit);
                }
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Only the name view is looked up; the check box field stays unset.
     */
    private class ViewHolder {

        CheckBox chb_unitFavorite;
        TextView tv_unitName;

        ViewHolder(View v) {
            tv_unitName = v.findViewById(R.id.tv_dropdown_search_item_v3);
        }
    }
}
