/*
 * Shows a list of directories in a RecyclerView, one row per entry, each with an icon and a label.
 * The base adapter's item hooks create rows by inflating item_chooser into a FolderViewHolder, and
 * bind them by reading the entry at the position as a File. A null entry is drawn as the up row,
 * with its own icon and string. Any other entry shows the folder icon and the directory's last
 * path segment from getName.
 */
package com.elberio.cutter.folderchooser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elberio.cutter.GenericRecyclerAdapter;
import com.elberio.cutter.pro.R;

import java.io.File;
import java.util.ArrayList;

public class FolderAdapter extends GenericRecyclerAdapter {

    public FolderAdapter(Context context, ArrayList list) {
        super(context, list);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder always returns a FolderViewHolder.
        FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
        bindFolderViewHolder(folderViewHolder, position);
    }

    public void bindFolderViewHolder(FolderViewHolder folderViewHolder, int position) {
        File dir = (File) getItem(position);

        // A null entry is the "up" item
        if (dir == null) {
            folderViewHolder.icon.setImageResource(R.drawable.ic_reply_grey_600_36dp);
            folderViewHolder.title.setText(R.string.title_up_folder);
        } else {
            folderViewHolder.icon.setImageResource(R.drawable.ic_folder);
            folderViewHolder.title.setText(dir.getName());
        }
    }

    public FolderViewHolder createFolderViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the row take the parent's layout params
        // while the RecyclerView keeps control of attaching it.
        View view = inflater.inflate(R.layout.item_chooser, parent, false);
        return new FolderViewHolder(view);
    }

    public static class FolderViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public ImageView icon;

        public FolderViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.home_text);
            icon = (ImageView) itemView.findViewById(R.id.home_image);
        }
    }
}
