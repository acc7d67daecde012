/*
 * Holds an ads row's image view and two text views, looked up once in the constructor so binding
 * code can set them directly. The desc field is bound to the view with id sponsor_button_text.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvoza.iiyh.taiwan.R;

//our ViewHolder.
//caches the row's views
public class AdsListRowHolder extends RecyclerView.ViewHolder {
    protected ImageView adsImage;
    protected TextView title;
    protected TextView desc;

    public AdsListRowHolder(View view) {
        super(view);
        this.adsImage = (ImageView) view.findViewById(R.id.ads_image);
        this.title = (TextView) view.findViewById(R.id.sponsor_title);
        this.desc = (TextView) view.findViewById(R.id.sponsor_button_text);
    }

}
