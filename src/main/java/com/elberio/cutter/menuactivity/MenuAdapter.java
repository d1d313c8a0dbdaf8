/*
 * Feeds MenuItem rows to a GridView. It inflates item_menu only when no recycled view is offered,
 * and otherwise reuses the MenuViewHolder stored in the view's tag, so findViewById runs once per
 * inflated view.
 */
package com.elberio.cutter.menuactivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elberio.cutter.pro.R;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<MenuItem> {

    /**
     * The same list given to the ArrayAdapter superclass, read directly by getView.
     */
    private final List<MenuItem> items;
    private LayoutInflater inflater;

    public MenuAdapter(Context context, List<MenuItem> items) {
        super(context, R.layout.item_menu, items);
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder holder;
        if (convertView == null) {
            // With a null parent, the row's root layout attributes are not resolved against the
            // grid.
            convertView = inflater.inflate(R.layout.item_menu, null);
            holder = new MenuViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.txtTool);
            holder.icon = (ImageView) convertView.findViewById(R.id.imgIcon);
            convertView.setTag(holder);
        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }

        MenuItem item = items.get(position);

        holder.icon.setImageResource(item.iconRes);
        holder.title.setText(item.title);
        return convertView;
    }

    public static class MenuViewHolder {
        public TextView title;
        public ImageView icon;
    }
}
