/*
 * Adapts a list of Contact objects to an expandable list: each contact is a group row with name,
 * first letter, tinted picture, highlight background and checkbox. Each child row is one phone
 * number or email address, with a button that opens the dialer or an email app. Group and child
 * rows reuse recycled views through holder objects kept in each view's tag, so every bind must
 * reset all state a previous contact may have left. Group clicks clear the highlight on all
 * contacts and call notifyDataSetChanged, which rebinds every visible row. Checkbox clicks also
 * copy the checked flag into MainActivity.FContactList and refresh the counter on
 * MainActivity.tabSave.
 */
package ua.com.zalrinor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Random;

public class ContactListAdapterExp_old extends BaseExpandableListAdapter {
/**
 * Context used to inflate rows, resolve colors and start intents; setData replaces it.
 */
private Context FContext;
/**
 * Backing list: a group position is an index into it, and its size is the group count.
 */
private List<Contact> FContacts;	
/**
 * Every 15th group position, counted from one, is typed as an ad slot by getGroupType.
 */
private static final int AD_INTERVAL = 15;
private static final int VIEW_TYPE_NORMAL = 0;
private static final int VIEW_TYPE_AD = 1;
private static final int VIEW_TYPE_COUNT = 2;


	
private NativeAdCacheManager adCacheManager;

	public ContactListAdapterExp_old(Context context, List<Contact> contacts) {
		super();
		FContext = context;
		FContacts = contacts;
	}

	/**
	 * Must cover every value getGroupType returns (0 and 1), because the list keeps one recycle
	 * pool per type.
	 */
	@Override
	public int getGroupTypeCount() {
	    return VIEW_TYPE_COUNT;
	}
	
	// Определение типа представления для элемента
	@Override
	public int getGroupType(int groupPosition) {
	    // Positions are counted from one here: groupPosition 14 gives (14 + 1) % 15 == 0, so it is
	    // an ad type, positions 0 through 13 are normal, and 29 is the next ad.
	    return (groupPosition + 1)% AD_INTERVAL == 0 ? VIEW_TYPE_AD : VIEW_TYPE_NORMAL;
	}

	@Override
	public int getGroupCount() {
		return  FContacts.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Sum of the contact's phones and emails, e.g. 2 phones and 1 email give 3 child rows.
		return FContacts.get(groupPosition).getPhones().size() + FContacts.get(groupPosition).getEmails().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return FContacts.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Children are read from the contact's getData list and are cast to String in
		// getChildView.
		return FContacts.get(groupPosition).getData().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions, and hasStableIds returns false, so the list does not rely on ids
		// surviving data changes.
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
       final GroupViewHolder viewHolder;
       // Inflate and attach a holder only for a new row; a recycled row already carries its holder
       // in the tag.
       if (convertView == null) {
           LayoutInflater inflater = (LayoutInflater)FContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           convertView = inflater.inflate(R.layout.value_item_v6_4_4_1, parent, false);
           viewHolder = new GroupViewHolder(convertView);
           convertView.setTag(viewHolder);

       } else {
           viewHolder = (GroupViewHolder) convertView.getTag();
       }

       // The expand indicator is set on every row, recycled or new.
       ImageView indicatorView = convertView.findViewById(R.id.iv_group_indicator); 
       if (indicatorView != null) {
           indicatorView.setImageResource(isExpanded 
                   ? R.drawable.expand_less_32dp : R.drawable.expand_more_32dp); 

       }

       final Contact contact = ((Contact)getGroup(groupPosition));

       viewHolder.tvContactName.setText(contact.getName());
       // Tints the picture with the contact's color resource, resolved through
       // MainActivity.FContext rather than this adapter's context.
       viewHolder.ivContactImage.setColorFilter(ContextCompat.getColor(MainActivity.FContext, contact.getColor()));
       // тут код для проверки и изменения бэкграунда item'а
       if (contact.isFlicked()) {
           viewHolder.ivBackground.setBackgroundColor(FContext.getResources().getColor(R.color.Lime50100));
       } else {
           viewHolder.ivBackground.setBackgroundColor(FContext.getResources().getColor(R.color.Lime50));
       }

       viewHolder.ivContactImage.jumpDrawablesToCurrentState();
       // An empty name shows no letter.
       viewHolder.tvChar.setText(contact.getName().isEmpty() ? "" : Character.toString(contact.getName().charAt(0)));
       // The checked state is reapplied on every bind, and the following jump stops the checkbox
       // from animating out of the previous contact's state.
       viewHolder.chbChecked.setChecked(contact.isChecked());
       viewHolder.chbChecked.jumpDrawablesToCurrentState();
       // Tapping the picture clears the flick on all contacts; this row's background is reset
       // directly and notifyDataSetChanged rebinds the rest.
       viewHolder.ivContactImage.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               ContactHelper.unFlickAll(FContacts);
               viewHolder.ivBackground.setBackgroundColor(FContext.getResources().getColor(R.color.Lime50));
               notifyDataSetChanged();
           }
       });

       viewHolder.chbChecked.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Toggles the contact and copies the new value to the entry at the same position in
               // MainActivity.FContactList, so that list must be in the same order as FContacts.
               contact.setChecked(!contact.isChecked());
               MainActivity.FContactList.get(groupPosition).setChecked(contact.isChecked());
               try {
                   MainActivity.tabSave.chbCheckAll.setChecked(ContactHelper.isAllContatsChecked(MainActivity.FContactList));
                   // The counter text has two leading spaces, e.g. 3 checked out of 10 gives "  3
                   // / 10".
                   String sCheckedCount = "  " + Integer.toString(ContactHelper.getCheckedCount(MainActivity.FContactList)) + " / " +
                           Integer.toString(MainActivity.FContactList.size());
                   MainActivity.tabSave.tvCheckCount.setText(sCheckedCount);
                   // Clearing every flick rebinds every visible row, so none keeps its old
                   // highlight.
                   ContactHelper.unFlickAll(FContacts);
                   viewHolder.ivBackground.setBackgroundColor(FContext.getResources().getColor(R.color.Lime50));
                   notifyDataSetChanged();
               } catch (NullPointerException ex) {
                   Log.d("MY_LOGS", "Возникло исключение: " + ex);
                   RestartHelper.doRestart(FContext, MainActivity.class );
               }
           }
       });

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {   
		final ChildViewHolder viewHolder;
	       if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater)FContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.value_item_phone_v4, parent, false);
	           viewHolder = new ChildViewHolder(convertView);
	           convertView.setTag(viewHolder);

	       } else {
	           viewHolder = (ChildViewHolder) convertView.getTag();
	       }

  // Each child is a single phone or email string; the same string fills the text and is captured
  // by the click listener.
  final String data = (String)getChild(groupPosition, childPosition);
  viewHolder.tvPhone.setText(data);

              // A string containing StringHelper.EmailDeterminant is handled as an email and
              // anything else as a phone number; both branches set icon, padding and listener, so
              // a recycled row never keeps the other kind's.
              if(data.contains(StringHelper.EmailDeterminant)){
                  // Looks up the platform email icon by its resource name at run time.
                  int resourceId = convertView.getResources().getIdentifier("@android:drawable/sym_action_email", null, FContext.getPackageName());
                  viewHolder.ibPhone.setImageResource(resourceId); //email icon
                  viewHolder.ibPhone.setPadding(10, 10, 10, 10);
                  View.OnClickListener clickListener;
          clickListener = new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                  Log.d("MY_LOGS", "Mail to : " + data);
                  try {
                      // ACTION_SENDTO with a mailto: URI is handled only by email apps; if none is
                      // installed, startActivity throws ActivityNotFoundException, which is only
                      // logged.
                      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + data));
                      FContext.startActivity(intent);
                  } catch (ActivityNotFoundException ex) {
                      Log.e("MY_LOGS", "No email clients installed.");
                  }
              }           
          };
          viewHolder.ibPhone.setOnClickListener(clickListener);
              } else {
                 int resourceId = convertView.getResources().getIdentifier("@android:drawable/sym_action_call", null, FContext.getPackageName());
                  viewHolder.ibPhone.setImageResource(resourceId); //phone icon
                  viewHolder.ibPhone.setPadding(15, 15, 15, 15);
          View.OnClickListener clickListener = new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  Log.d("MY_LOGS", "Calling To : " + data);
                  try {
                      // ACTION_DIAL opens the dialer with the number filled in but does not place
                      // the call; any failure is only logged.
                      Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data));
                      FContext.startActivity(callIntent);
                  } catch (Exception e) {
                      Log.e("MY_LOGS","Failed to open DIAL window... ");
                  }
              }
          };
          viewHolder.ibPhone.setOnClickListener(clickListener);
        }	
	        
		return convertView;
	}
	
	   /**
	    * Replaces both the list and the context, then rebinds every visible row, so the same
	    * adapter can show new data.
	    */
	   void setData(List<Contact> contactList, Context context) {
			FContext = context;
			FContacts = contactList;
			notifyDataSetChanged();
		}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	
	 //метод, для генерации случайных цветов
	 public static int getRandomColor() {
	 // Fully opaque color with red, green and blue each drawn from 0 to 255.
	 Random random = new Random();        
	 return Color.argb(255, random.nextInt(256),
	        random.nextInt(256), random.nextInt(256)); }
	
	/**
	 * Caches a group row's views so they are looked up once per inflated row, not on every bind.
	 */
	public static class GroupViewHolder {

		ContactHelper contactHelper;
	       public TextView tvContactName;
	       public TextView tvChar;
	       public ImageView ivContactImage;
	       public CheckBox chbChecked;
	       public ImageView ivBackground;
	       public ConstraintLayout clBackground;

	       GroupViewHolder(View itemView) {
	           ivContactImage = itemView.findViewById(R.id.iv_item_picture);
	           tvContactName = itemView.findViewById(R.id.tv_item_name);
	           chbChecked = itemView.findViewById(R.id.chb_item_check);
	           tvChar = itemView.findViewById(R.id.tv_item_char);
	           ivBackground = itemView.findViewById(R.id.iv_item_background);
	           // Each new row's picture gets the curve_shape drawable once; getGroupView
	           // afterwards only changes its tint.
	           Drawable background = ContextCompat.getDrawable(MainActivity.FContext, R.drawable.curve_shape);
	           ivContactImage.setImageDrawable(background);
	       }

	}
	
	   /**
	    * Holds a child row's text and action button; email and phone rows both use ibPhone as the
	    * button.
	    */
	   private static class ChildViewHolder {

	       public ImageButton ibPhone;
	       public ImageButton ibEmail;
	       public TextView tvPhone;

	       ChildViewHolder(View itemView) {
	           ibPhone = itemView.findViewById(R.id.ib_phone);
	           tvPhone = itemView.findViewById(R.id.tv_value_item_phone2);
	       }

	   }

}
