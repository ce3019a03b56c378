/*
 * Expandable list adapter where each group is a Contact from FContacts and each child is one
 * string from that contact's data list, a phone number or an email address. getGroupView recycles
 * rows through a tagged GroupViewHolder and shows a round photo or first-letter badge, the
 * highlight colour and the check state. Its checkbox handler updates the shared
 * MainActivity.FContactList and TabSave's select-all box and counter, restarting the app on a
 * NullPointerException. getChildView shows each value with a button that opens a mail client or
 * the dialer, and a delete button that asks for confirmation before running
 * ContactHelper.DeleteContactTask; setData swaps in a new list and redraws.
 */
package ua.com.zalrinor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.List;
import java.util.Random;

public class ContactListAdapterExp extends BaseExpandableListAdapter {

    /**
     * The list every group and child view reads from; setData replaces the reference.
     */
    private List<Contact> FContacts;
    private Context FContext;

    private NativeAdCacheManager adCacheManager;
    private static final int VIEW_TYPE_NORMAL = 0;
    private static final int VIEW_TYPE_AD = 1;
    private static final int VIEW_TYPE_COUNT = 2;
    private static final int AD_INTERVAL = 15;

    public static class GroupViewHolder {

        public ConstraintLayout clBackground;
        public ImageView ivContactImage;
        public TextView tvContactName;
        public TextView tvChar;
        public CheckBox chbChecked;
        public ImageView ivBackground;
        ContactHelper contactHelper;

        GroupViewHolder(View view) {
            ivContactImage = view.findViewById(R.id.iv_item_picture);
            tvContactName = view.findViewById(R.id.tv_item_name);
            chbChecked = view.findViewById(R.id.chb_item_check);
            tvChar = view.findViewById(R.id.tv_item_char);
            ivBackground = view.findViewById(R.id.iv_item_background);
        }
    }

    private static class ChildViewHolder {

        public TextView tvPhone;
        public ImageButton ibPhone;
        public ImageButton ibDelete;

        ChildViewHolder(View view) {
            ibPhone = view.findViewById(R.id.ib_phone);
            ibDelete = view.findViewById(R.id.ib_delete);
            tvPhone = view.findViewById(R.id.tv_value_item_phone2);
        }
    }

    /**
     * Keeps the given list reference; views are built from it lazily as the list asks for them.
     */
    public ContactListAdapterExp(Context context, List<Contact> contacts) {

        FContext = context;
        FContacts = contacts;
    }

    @Override
    public int getGroupCount() {
        return FContacts.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Example: a contact with 2 phones and 1 email gets 3 child rows.
        return FContacts.get(i).getPhones().size() +
                        FContacts.get(i).getEmails().size();

    }

    @Override
    public Object getGroup(int i) {
        return FContacts.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        return FContacts.get(i).getData().get(i1);
    }

    @Override
    public long getGroupId(int i) {
        // Positions serve as ids, which is why hasStableIds reports false.
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getGroupTypeCount() {
        // Two group types make the list keep separate recycling pools for normal and ad rows.
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Every AD_INTERVAL-th group is an ad slot
        if (((groupPosition + 1) % AD_INTERVAL) == 0) {
             // Example: positions 14, 29 and 44 give position + 1 divisible by 15 and become ad
             // slots; position 0 gives 1 % 15 = 1 and stays normal.
             return VIEW_TYPE_AD;
        } else {
            return VIEW_TYPE_NORMAL;
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent)  {
        // Это строка СПИСКА
        final GroupViewHolder groupViewHolder;
        if(view==null) {

            // Достаем инфлейтер
            LayoutInflater inflater = (LayoutInflater) FContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching, since the list view adds the row itself.
            view = inflater.inflate(R.layout.value_item_v6_4_4_3, parent, false);

            groupViewHolder = new GroupViewHolder(view);
            view.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) view.getTag();
        }

        // Looked up on every bind because the holder does not cache it; the arrow points up when
        // the group is expanded.
        ImageView ImageGroupArrow = view.findViewById(R.id.iv_group_indicator);
        if (ImageGroupArrow != null) {
            ImageGroupArrow.setImageResource(isExpanded ? R.drawable.expand_less_32dp : R.drawable.expand_more_32dp);
        }

        final Contact contact = FContacts.get(groupPosition);
        groupViewHolder.tvContactName.setText(contact.getName());

        if (FContacts.get(groupPosition).withPhoto()) {
            // Clears any tint left from a recycled letter row before showing the photo as a circle
            // and hiding the letter.
            groupViewHolder.ivContactImage.clearColorFilter();
            RoundedBitmapDrawable bmdRound = RoundedBitmapDrawableFactory.create(view.getResources(), contact.getPhoto());
            bmdRound.setCircular(true);
            groupViewHolder.ivContactImage.setImageDrawable(bmdRound);
            groupViewHolder.tvChar.setVisibility(View.INVISIBLE);
        } else {
            groupViewHolder.ivContactImage.setImageResource(R.drawable.curve_shape);
            groupViewHolder.tvChar.setVisibility(View.VISIBLE);
            // Contacts without a photo show their first letter over a tinted shape; an empty name
            // shows no letter.
            String sFirstChar = contact.getName().isEmpty() ? "" : Character.toString((contact.getName().charAt(0)));
            groupViewHolder.tvChar.setText(sFirstChar);
            // The contact's colour value is used as a colour resource id and tints the shape
            // behind the letter.
            groupViewHolder.ivContactImage.setColorFilter(ContextCompat.getColor(FContext, contact.getColor()));
        }

        // Flicked contacts get the Lime50100 background, all others Lime50, so a recycled row
        // never keeps a stale highlight.
        if (FContacts.get(groupPosition).isFlicked()) {
            groupViewHolder.ivBackground.setBackgroundColor(FContext.getResources().getColor(R.color.Lime50100));
        } else {
            groupViewHolder.ivBackground.setBackgroundColor(FContext.getResources().getColor(R.color.Lime50));
        }

        // Skips state-change animations so a recycled row shows its new image and check state at
        // once.
        groupViewHolder.ivContactImage.jumpDrawablesToCurrentState();

        groupViewHolder.chbChecked.setChecked(FContacts.get(groupPosition).isChecked());
        groupViewHolder.chbChecked.jumpDrawablesToCurrentState();

        groupViewHolder.ivContactImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the picture clears the flicked state on every contact, resets this row
                // and redraws so other highlighted rows reset too.
                ContactHelper.unFlickAll(FContacts);
                groupViewHolder.ivBackground.setBackgroundColor(FContext.getResources().getColor(R.color.Lime50));
                notifyDataSetChanged();
            }
        });

        groupViewHolder.chbChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contact.setChecked(!contact.isChecked());
                // Mirrors the flag into MainActivity.FContactList at the same index, so that list
                // and FContacts must line up position by position for the counts below to match.
                MainActivity.FContactList.get(groupPosition).setChecked(contact.isChecked());
                // Ссылки на элементы TabSave могут оказаться null — тогда перезапускаем приложение
                try {
                    TabSave.chbCheckAll.setChecked((ContactHelper.isAllContatsChecked(MainActivity.FContactList)));
                    // Example: 3 of 10 contacts checked gives "  3 / 10".
                    String sCount = "  " + Integer.toString(ContactHelper.getCheckedCount(MainActivity.FContactList))
                             + " / "
                            + Integer.toString(MainActivity.FContactList.size());
                    TabSave.tvCheckCount.setText(sCount);

                    // A checkbox tap also clears all highlights, the same as tapping the picture.
                    ContactHelper.unFlickAll(FContacts);
                    groupViewHolder.ivBackground.setBackgroundColor(FContext.getResources().getColor(R.color.Lime50));
                    notifyDataSetChanged();
                } catch (NullPointerException e) {
                    Log.d("MY_LOGS", "Возникло исключение: " + e);
                    RestartHelper.doRestart(FContext, MainActivity.class);
                }
            }
        });

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {

        final ChildViewHolder childViewHolder;
        if(view==null) {
            LayoutInflater inflater = (LayoutInflater) FContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.value_item_phone_v4_1, viewGroup, false);

            childViewHolder = new ChildViewHolder(view);
            view.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) view.getTag();
        }

        // The same string is the label and the target of the mail or dial intent.
        final String data = FContacts.get(groupPosition).getData().get(childPosition);
        childViewHolder.tvPhone.setText(data);

        // Email address: open a mail client, otherwise open the dialer
        if (data.contains(StringHelper.EmailDeterminant)) {
            // The platform icon is resolved by name at run time; mail and call rows use different
            // padding around it.
            int id = view.getResources().getIdentifier("@android:drawable/sym_action_email", null, FContext.getPackageName());
            childViewHolder.ibPhone.setImageResource(id);
            childViewHolder.ibPhone.setPadding(10,10,10,10);
            View.OnClickListener callOnClickListener = new View.OnClickListener() {
                public void onClick(View v) {

                    Log.d("MY_LOGS", "Mail to : " + data);
                    try {
                        // ACTION_SENDTO with a mailto URI asks for a mail app; if none is
                        // installed the exception is caught and only logged.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(
                                "mailto:" + data));
                        FContext.startActivity(emailIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("MY_LOGS", "No email clients installed.");
                    }

                }
            };
            childViewHolder.ibPhone.setOnClickListener(callOnClickListener);
        } else {
            int id = view.getResources().getIdentifier("@android:drawable/sym_action_call", null, FContext.getPackageName());
            childViewHolder.ibPhone.setImageResource(id);
            childViewHolder.ibPhone.setPadding(15,15,15,15);
            View.OnClickListener callOnClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d("MY_LOGS", "Calling To : " + data);
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data));
                        FContext.startActivity(callIntent);
                    } catch (Exception e) {
                        Log.e("MY_LOGS", "Failed to open DIAL window... ");
                    }
                }
            };
            childViewHolder.ibPhone.setOnClickListener(callOnClickListener);
        }

        // The confirmation dialog is hosted by the activity of MainActivity.tabSave.
        childViewHolder.ibDelete.setOnClickListener(view1 -> {
            dlgYesNo dlgYesNo = new dlgYesNo(MainActivity.tabSave.getActivity());

            // убираем фон диалога, чтобы были видны скругленные края родительского view
            dlgYesNo.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // отключаем затемнение фона под диалогом
            dlgYesNo.getWindow().setDimAmount(0.0f);

            // Показываем подложку
            TabSave.shadowView.setVisibility(View.VISIBLE);

            dlgYesNo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // скрываем подложку
                    TabSave.shadowView.setVisibility(View.INVISIBLE);
                }
            });

            dlgYesNo.show();
            TextView tvCaption = dlgYesNo.findViewById(R.id.tv_yesno_dlg_caption);
            tvCaption.setText(R.string.key_confirm_deletion);

            final Button btnYes = dlgYesNo.findViewById(R.id.btn_yes_yesno_dlg);
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion runs as a task given the tapped value, and the progress bar is
                    // shown; the listener is then cleared so a second tap cannot start another
                    // deletion.
                    ContactHelper.DeleteContactTask deleteContactTask = new ContactHelper.DeleteContactTask(FContext);
                    deleteContactTask.execute(data);
                    TabSave.shadowView.setVisibility(View.INVISIBLE);
                    dlgYesNo.dismiss();
                    TabSave.pbLoadContacts.setVisibility(View.VISIBLE);
                    btnYes.setOnClickListener(null);
                }
            });

            final Button btnNo = dlgYesNo.findViewById(R.id.btn_no_yesno_dlg);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing also fires the dismiss listener, which hides the backdrop.
                    btnNo.setOnClickListener(null);
                    dlgYesNo.dismiss();
                }
            });
        });

        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }

    /**
     * Replaces both the list and the context used for resources and intents, then redraws every
     * row.
     */
    void setData(List<Contact> contacts, Context context) {
        FContext = context;
        FContacts = contacts;
        notifyDataSetChanged();
    }

    public static int getRandomColor() {
        Random rnd = new Random();
        // Fully opaque colour; nextInt(256) gives each channel 0 to 255.
        return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

}
