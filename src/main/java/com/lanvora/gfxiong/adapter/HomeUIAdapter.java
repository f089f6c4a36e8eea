/*
 * Binds home list rows from a List<HomeItem> while skipping that list's first two entries, so
 * adapter position p always reads list index p+2. Each row gets an icon loaded through the shared
 * ImageLoader with options built once in the constructor, title and description tinted with the
 * item's color, and a rounded background in the item's background color. The listener from
 * setOnClickListener goes on every row layout, tagged with the list index so the handler can look
 * the item up in the same list.
 */
package com.lanvora.gfxiong.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.HomeItem;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.List;

/**
 * 
 * 页面描述：首页列表的adapter（除了顶层的两个iteam外的其他iteam）
 *
 */
public class HomeUIAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<HomeItem> mList;
    private View.OnClickListener mListener;
    /**
     * Built once and reused for every row: shows the default head drawable while loading, caches
     * in memory but not on disk, fades images in over 300 ms, decodes as RGB_565 (2 bytes per
     * pixel instead of 4) and downsamples by powers of two.
     */
    private DisplayImageOptions mOptions;
    
    public HomeUIAdapter(LayoutInflater inflater, List<HomeItem> list) {
        mInflater = inflater;
        mList = list;
        //初始化图片加载选项
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.defult_head)
                .cacheOnDisc(false)
                .cacheInMemory(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
    }
    
    public void setOnClickListener(View.OnClickListener l){
        mListener = l;
    }

    @Override
    public int getCount() {
        // Indices 0 and 1 are not rows of this adapter, so a list of 5 items yields 3 rows.
        return mList == null ? 0 : mList.size()-2;
    }

    @Override
    public Object getItem(int position) {
        return mList == null ? null : mList.get(position+2);
    }

    @Override
    public long getItemId(int position) {
        return position+2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HomeItem item = mList.get(position+2);
        if (convertView==null) {
            convertView = mInflater.inflate(R.layout.item_home_list, null);
        }
        RelativeLayout layout = ViewHolder.get(convertView, R.id.layout_home_item);
        ImageView icon = ViewHolder.get(convertView, R.id.iv_icon);
        TextView title = ViewHolder.get(convertView, R.id.home_item_title);
        TextView desc = ViewHolder.get(convertView, R.id.home_item_desc);
        
        ImageLoader.getInstance().displayImage(item.getIcon(),icon,mOptions);
        title.setText(item.getTitle());
        // The color strings must be in a form Color.parseColor accepts, such as #RRGGBB; the same
        // value tints both the title and the description.
        title.setTextColor(Color.parseColor(item.getColor()));
        desc.setText(item.getDesc());
        desc.setTextColor(Color.parseColor(item.getColor()));
        
        // A new drawable is made on each bind so the row carries this item's own background color;
        // setCornerRadius takes pixels.
        GradientDrawable gd = new GradientDrawable();//创建drawable
        gd.setColor(Color.parseColor(item.getBgColor()));
        gd.setCornerRadius(8);
        layout.setBackground(gd);
        
        layout.setOnClickListener(mListener);
        // The tag holds the list index, not the adapter position: row 0 is tagged 2, matching
        // getItem and getItemId.
        layout.setTag(position+2);
        return convertView;
    }

}
