/*
 * Renders BaseListItem rows for a dialog list, each row showing the item's name and an icon chosen
 * by its position. getView inflates the row layout only when no recycled view is given. It caches
 * the row's image and text views in a ViewHolder kept as the view's tag. Icons follow a fixed
 * order: position 0 is internal memory, 1 is SD card and 2 is cloud storage.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class DialogListAdapter extends ArrayAdapter<BaseListItem> {

    private LayoutInflater inflater;
    private int layout;

    InputMethodManager inputMethodManager;

    private List<TabIndexes> indexes;
    private List<BaseListItem> ItemsList;
    private Context FContext;

    // core’s constructor and some variables init
    DialogListAdapter(Context context, int resource, List<BaseListItem> list) {
        super(context, resource, list);
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);

        FContext = context;
        ItemsList = list;

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);


    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;

        // A new row is inflated with attachToRoot false because the list attaches it; recycled
        // rows reuse the tagged ViewHolder instead of searching again.
        if (convertView == null) {
            convertView = inflater.inflate(this.layout, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Reads from the list given at construction, the same list ArrayAdapter uses for its
        // count.
        BaseListItem ItemVal = ItemsList.get(position);


        viewHolder.unitItemName.setText(ItemVal.getName());


        // Positions beyond 2 match no case, so their image stays as the layout default or as a
        // recycled row last left it.
        switch (position){

            // internal memory
            case 0:
                viewHolder.unitItemImage.setImageResource(R.drawable.twotone_memory_black_18dp);
                break;

            // SD card
            case 1:
                viewHolder.unitItemImage.setImageResource(R.drawable.twotone_sd_storage_black_18dp);
                break;

            // cloud storage
            case 2:
                viewHolder.unitItemImage.setImageResource(R.drawable.sharp_cloud_queue_black_18dp);
                break;


        }


        return convertView;
    }

    /**
     * Holds the row's two child views so findViewById runs once per inflated row.
     */
    private class ViewHolder {

        final ImageView unitItemImage;
        final TextView unitItemName;
        ViewHolder(View view){
            unitItemImage = view.findViewById(R.id.iv_item_picture_save_dlg);
            unitItemName = view.findViewById(R.id.tv_item_name_save_dlg);

        }
    }
}
