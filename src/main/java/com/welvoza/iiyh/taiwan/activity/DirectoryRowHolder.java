package com.welvoza.iiyh.taiwan.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvoza.iiyh.taiwan.R;

//our ViewHolder.
//caches the row's views
public class DirectoryRowHolder extends RecyclerView.ViewHolder {
    protected ImageView thumbnail;
    protected TextView title;
    protected TextView desc;

    public DirectoryRowHolder(View view) {
        super(view);
        // Directory rows cache their thumbnail, title and description views here; findViewById
        // returns null for any id missing from the row layout.
        this.thumbnail = (ImageView) view.findViewById(R.id.img_item);
        this.title = (TextView) view.findViewById(R.id.txt_item_title);
        this.desc = (TextView) view.findViewById(R.id.txt_item_desc);
    }

}
