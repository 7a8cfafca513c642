/*
 * Binds each FileEntry's name into the platform's single-text row, inflating a row only when none
 * is recycled and keeping its TextView in the row's tag.
 */
package com.valrorel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrorel.model.FileEntry;

/**
 * Shows the text of each entry in a simple list item.
 */
public class TextItemAdapter extends ArrayAdapter<FileEntry> {
    public TextItemAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextItemHolder itemHolder;
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            itemHolder = new TextItemHolder();

            itemHolder.label = convertView.findViewById(android.R.id.text1);

            convertView.setTag(itemHolder);
        } else {
            // A recycled row already carries the holder set when it was first inflated.
            itemHolder = (TextItemHolder) convertView.getTag();
        }

        FileEntry item = getItem(position);

        // Only the entry's name is shown; no other FileEntry field affects the row.
        itemHolder.label.setText(item.name);

        return convertView;
    }

    class TextItemHolder {
        TextView label;
    }
}
