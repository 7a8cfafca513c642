package com.valrorel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorel.idm.R;
import com.valrorel.model.GrabItem;

public class GrabItemAdapter extends ArrayAdapter<GrabItem> {

    public GrabItemAdapter(Context context) {
        // Resource id 0 is unused, because getView inflates custom_grab_item itself.
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GrabItem item = getItem(position);
        GrabItemHolder itemHolder;

        if(convertView == null) {

            //create a ViewHolder
            itemHolder = new GrabItemHolder();

            //inflate the xml layout
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.custom_grab_item, parent, false);

            // Cache each view in the ViewHolder object
            itemHolder.thumb = convertView.findViewById(R.id.thumb_img);
            itemHolder.name = convertView.findViewById(R.id.name);
            itemHolder.size = convertView.findViewById(R.id.size);
            itemHolder.checkBox = convertView.findViewById(R.id.checkBox);


            // Set the object in convertView to store all the cached views
            convertView.setTag(itemHolder);
        }else {
            // Avoid calling findViewById() on resource every time
            // Access the Views stored inside the holder object
            itemHolder = (GrabItemHolder) convertView.getTag();
        }


        // Update the TextView using the data object
        itemHolder.name.setText(item.getName());
        itemHolder.size.setText(item.getSize());
        // Set on every bind, because a recycled row would otherwise keep the previous item's check
        // state.
        itemHolder.checkBox.setChecked(item.selected);

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Static so a holder keeps no reference to the adapter.
     */
    private static class GrabItemHolder {
        ImageView thumb; //thumbnail
        TextView name; //name
        TextView size; //size
        CheckBox checkBox; //checkbox
    }
}
