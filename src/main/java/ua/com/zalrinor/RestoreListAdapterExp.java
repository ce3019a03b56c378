/*
 * Feeds an expandable list in which each group row is one Contact from FContacts and its children
 * are that contact's phone and email strings. Group rows show the name, its first letter, a
 * 1-based position and a check box. Clicking the check box flips the contact's flag and refreshes
 * the select-all box and the "checked / total" counter, both held statically in RestoreActivity.
 * Child rows take their text from RestoreActivity.FRestoredContacts rather than FContacts, so the
 * two lists must match position by position. setData swaps the context and the list and asks the
 * view to redraw.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

public class RestoreListAdapterExp  extends BaseExpandableListAdapter {

    private Context FContext;

    private List<Contact> FContacts;

    public RestoreListAdapterExp(Context context, List<Contact> contacts) {
        FContext = context;
        FContacts = contacts;
    }


    @Override
    public int getGroupCount() {
        return FContacts.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the number of phones plus the number of emails. getChild and
        // getChildView index getData() with positions below this count, so getData() must hold at
        // least that many entries.
        return FContacts.get(groupPosition).getPhones().size() + FContacts.get(groupPosition).getEmails().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return FContacts.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return FContacts.get(groupPosition).getData().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions. hasStableIds returns false, so the list does not treat them as
        // identities across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;

        // Only when there is no recycled row is a new one inflated and its holder stored as the
        // tag; a recycled row reuses the holder taken from its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) FContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.value_item_v6_5_2, parent, false);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        final Contact contact = FContacts.get(groupPosition);

        holder.tvContactName.setText(contact.getName());
        // The tint colour is resolved through MainActivity.FContext, not the adapter's FContext.
        holder.ivContactImage.setColorFilter(ContextCompat.getColor(MainActivity.FContext, contact.getColor()));
        // Requires a non-empty name, since charAt(0) throws on "".
        holder.tvChar.setText(Character.toString(contact.getName().charAt(0)));
        holder.tvContactNumber.setText(Integer.toString(groupPosition + 1));
        holder.chbChecked.setChecked(contact.isChecked());
        // Lets a recycled check box show this contact's state at once instead of animating from
        // the previous row's state.
        holder.chbChecked.jumpDrawablesToCurrentState();

        // Each bind sets a new listener that replaces the one left by the row's previous contact,
        // so a click acts on the contact bound last.
        holder.chbChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contact.setChecked(!contact.isChecked());

                FContacts.get(groupPosition).setChecked(contact.isChecked());

                try {
                    // For example, with 3 of 5 contacts checked the select-all box is cleared and
                    // the counter reads "  3 / 5".
                    RestoreActivity.chbCheckAll.setChecked(ContactHelper.isAllContatsChecked(FContacts));

                    String checkCount = "  " + Integer.toString(ContactHelper.getCheckedCount(FContacts)) + " / " + Integer.toString(FContacts.size());
                    RestoreActivity.tvCheckCount.setText(checkCount);
                } catch (NullPointerException e) {
                    Log.d("MY_LOGS", "Возникло исключение: " + e);
                    RestartHelper.doRestart(FContext, MainActivity.class);
                }
            }
        });

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) FContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.value_item_phone_v3, parent, false);
            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        String value = RestoreActivity.FRestoredContacts.get(groupPosition).getData().get(childPosition);

        holder.tvPhone.setText(value);

        if (value.contains(StringHelper.EmailDeterminant)) {
            holder.ivPhoneImage.setImageDrawable(convertView.getResources().getDrawable(R.drawable.mail_48px));
        } else {
            holder.ivPhoneImage.setImageDrawable(convertView.getResources().getDrawable(R.drawable.call_48px));
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children only display values, so taps on them are not treated as selections.
        return false;
    }

    void setData(List<Contact> contacts, Context context) {
        FContext = context;
        FContacts = contacts;
        notifyDataSetChanged();
    }

    /**
     * Caches one group row's views. Its constructor puts the curve_shape drawable into the image
     * once per inflated row, and getGroupView then only tints it.
     */
    private static class GroupViewHolder {

        public ImageView ivContactImage;
        public TextView tvContactName;
        public CheckBox chbChecked;
        public TextView tvContactNumber;
        public TextView tvChar;

        ContactHelper contactHelper;

        GroupViewHolder(View v) {


            ivContactImage = v.findViewById(R.id.iv_item_picture);
            tvContactName = v.findViewById(R.id.tv_item_name);
            chbChecked = v.findViewById(R.id.chb_item_check);
            tvContactNumber = v.findViewById(R.id.tv_item_number);
            tvChar = v.findViewById(R.id.tv_item_char);

            Drawable dr = ContextCompat.getDrawable(MainActivity.FContext, R.drawable.curve_shape);

            ivContactImage.setImageDrawable(dr);

        }
    }

    /**
     * Caches the icon and text views of a child row.
     */
    private static class ChildViewHolder {

        public ImageView ivPhoneImage;
        public TextView tvPhone;

        ContactHelper contactHelper;

        ChildViewHolder(View view) {
            ivPhoneImage= view.findViewById(R.id.iv_value_item_phone2);
            tvPhone = view.findViewById(R.id.tv_value_item_phone2);
        }

    }

}
