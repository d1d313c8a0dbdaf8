package com.elberio.cutter.albumchooser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elberio.cutter.GenericRecyclerAdapter;
import com.elberio.cutter.model.VideoAlbum;
import com.elberio.cutter.pro.R;

import java.util.ArrayList;

/**
 * Binds VideoAlbum items to rows showing the album name and a pluralised video count.
 */
public class AlbumAdapter extends GenericRecyclerAdapter<AlbumAdapter.AlbumViewHolder, VideoAlbum> {

    public AlbumAdapter(Context context, ArrayList<VideoAlbum> albums) {
        super(context, albums);
    }

    @Override
    public AlbumViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new AlbumViewHolder(inflater.inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void bindItemViewHolder(AlbumViewHolder viewHolder, int position) {
        VideoAlbum album = getItem(position);
        viewHolder.title.setText(album.getName());
        // The count picks the plural form and then fills its placeholder. For example, 1 and 5 can
        // select different wordings, each showing its own number.
        viewHolder.videoCount.setText(String.format(context.getResources().getQuantityString(R.plurals.video_count, album.getVideoCount()), album.getVideoCount()));
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        public TextView title, videoCount;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tvAlbum);
            videoCount = (TextView) itemView.findViewById(R.id.tvVideoCount);
        }
    }
}
