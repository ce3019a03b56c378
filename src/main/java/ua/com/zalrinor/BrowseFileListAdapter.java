/*
 * Fills the rows of a file-browser list: each row shows an item's name and an icon chosen by the
 * item's type (file, folder or go-to-parent entry). Rows are recycled through a ViewHolder kept in
 * the view's tag. The adapter reads the same list object its owner mutates, so the owner must call
 * notifyDataSetChanged after changing it.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Адаптер для отображения в списке файлов/папок
 */
class BrowseFileListAdapter extends ArrayAdapter<FileBrowserItem> {
    private int layout;
    private Context FContext;
    private LayoutInflater inflater;
    private List<FileBrowserItem> ItemsList;
    private List<TabIndexes> indexes;

    /**
     * Caches the icon and name views of one inflated row, so reused rows skip findViewById.
     */
    private class ViewHolder {
        ImageView unitItemImage;
        TextView unitItemName;

        /**
         * Конструктор
         * первоначальная инициализация итема
         */
        ViewHolder(View v){
            unitItemImage = v.findViewById(R.id.iv_item_picture);
            unitItemName = v.findViewById(R.id.tv_item_name);
        }
    }

    /**
     * Конструктор
     */
    BrowseFileListAdapter(Context context, int resource, List<FileBrowserItem> objects) {
        super(context, resource, objects);
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);
        this.FContext = context;
        this.ItemsList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no row is free for reuse, so a new row is inflated without
        // attaching it to parent (the ListView attaches it) and its holder is saved in the tag.
        // Otherwise the holder saved there earlier is read back.
        if (convertView == null) {
            convertView = inflater.inflate(this.layout, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Заполняем виджеты в итеме данными из текущего объекта FileBrowserItem
        FileBrowserItem item = ItemsList.get(position);
        // The name is set on every call because a reused row still shows the text of the item it
        // last displayed.
        viewHolder.unitItemName.setText(item.getName());

        // Устанавливаем картинку для файла/папки/родительской папки
        switch (item.getType()){
            // An item type outside these three cases sets no image, leaving whatever icon the
            // reused row last had.
            case FileBrowserItem.IS_A_FILE: // файл
                viewHolder.unitItemImage.setImageResource(R.drawable.twotone_insert_drive_file_black_18dp);
                break;
            case FileBrowserItem.IS_DIRECTORY: // папка
                viewHolder.unitItemImage.setImageResource(R.drawable.twotone_folder_black_18dp);
                break;
            case FileBrowserItem.IS_GOTO_PARENT_DIR: // родительская папка
                viewHolder.unitItemImage.setImageResource(R.drawable.twotone_call_missed_black_18dp);
                break;
        }
        return convertView;
    }
}
