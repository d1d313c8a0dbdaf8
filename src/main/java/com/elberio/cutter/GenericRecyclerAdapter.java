/*
 * Shows a list of items in a RecyclerView and leaves creating and filling row holders to
 * subclasses through createItemViewHolder and bindItemViewHolder. The framework's create and bind
 * calls go straight to those two methods. After each bind, a tap on the row's itemView is
 * forwarded to the optional listener with the row position and view. setItems swaps the backing
 * list and redraws every row.
 */
package com.elberio.cutter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class GenericRecyclerAdapter<T extends RecyclerView.ViewHolder, D> extends RecyclerView.Adapter<T> {

    protected Context context;
    protected LayoutInflater inflater;
    /**
     * The caller's list is kept by reference, so getItem and getItemCount read whatever that list
     * holds at call time.
     */
    private ArrayList<D> items;

    public GenericRecyclerAdapter(Context context, ArrayList<D> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public D getItem(int position) {
        return items.get(position);
    }

    public abstract T createItemViewHolder(ViewGroup parent, int viewType);

    public abstract void bindItemViewHolder(T holder, int position);

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItems(ArrayList<D> items) {
        this.items = items;
        // Rows are not diffed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    protected OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final T holder, final int position) {
        bindItemViewHolder(holder, position);
        // The position reported on tap is the one captured when this row was last bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after binding still applies, and
                // with none set taps do nothing.
                if (itemClickListener != null)
                    itemClickListener.onItemClick(position, holder.itemView);
            }
        });
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
