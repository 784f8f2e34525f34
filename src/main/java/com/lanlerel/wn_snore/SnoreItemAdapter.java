/*
 * Adapter for a list of SnoreModel entries that shows only each entry's start time. The time is
 * formatted as hours, a string resource, minutes and a fixed suffix.
 */
package com.lanlerel.wn_snore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SnoreItemAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    DateFormat dateFormat = null;
    public List<SnoreModel> snoreModelList = new ArrayList<>();

    SnoreItemAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        dateFormat = new SimpleDateFormat("HH" + context.getResources().getString(R.string.main_s) + "mm分");
    }

    public void setData(List<SnoreModel> snoreModelList) {
        // Stores the caller's list itself rather than a copy. Later changes to that list appear
        // only after notifyDataSetChanged.
        this.snoreModelList =  snoreModelList;
        notifyDataSetChanged();
    }

    public List<SnoreModel> getData(){
        return snoreModelList;
    }

    @Override
    public int getCount() {
        return snoreModelList.size();
    }

    @Override
    public Object getItem(int i) {
        return snoreModelList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call. Passing a null parent means the layout's root
        // layout parameters are not applied.
        View contentView = inflater.inflate(R.layout.day_snore_item,null);
        TextView tvTime = contentView.findViewById(R.id.tv_snore_time);
        tvTime.setText(dateFormat.format(new Date(snoreModelList.get(i).getStime())));
        return contentView;
    }
}
