/*
 * Holds one list row's image, title, short description and margin views, looked up once by id when
 * the holder is created, so binding need not search the row layout again.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvoza.iiyh.core.DynamicImageView;
import com.welvoza.iiyh.taiwan.R;

public class MainListRowHolder extends RecyclerView.ViewHolder {
    protected DynamicImageView thumbnail;
    protected RelativeLayout margin;
    protected TextView title;
    protected TextView desc;

    public MainListRowHolder(View view) {
        super(view);
        thumbnail = (DynamicImageView) view.findViewById(R.id.list_image);
        title = (TextView) view.findViewById(R.id.list_title);
        desc = (TextView) view.findViewById(R.id.list_shortdesc);
        margin = (RelativeLayout) view.findViewById(R.id.margin);
    }
}
