package com.elberio.cutter.video;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.elberio.cutter.GenericRecyclerAdapter;
import com.elberio.cutter.model.VideoModel;
import com.elberio.cutter.pro.R;
import com.elberio.utils.FileUtils;

import java.util.ArrayList;

/**
 * Rows for media files. In audioMode, the play icon is hidden and a fixed audio icon replaces the
 * thumbnail.
 */
public class VideoAdapter extends GenericRecyclerAdapter<VideoAdapter.VideoViewHolder, VideoModel> {
    boolean audioMode = false;

    public VideoAdapter(Context context, ArrayList<VideoModel> videos, boolean audioMode) {
        super(context, videos);
        this.audioMode = audioMode;
    }


    @Override
    public VideoViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new VideoViewHolder(inflater.inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void bindItemViewHolder(VideoViewHolder holder, int position) {
        VideoModel video = getItem(position);
        // Set on every bind because recycled holders may have last shown the other mode.
        holder.playIcon.setVisibility(audioMode ? View.GONE : View.VISIBLE);
        holder.title.setText(video.getTitle());
        // The label format takes the formatted size first and the formatted duration second.
        holder.fileSize.setText(String.format(context.getString(R.string.label_file_size), FileUtils.formatFileSize(video.getSize()), FileUtils.formatDuration(video.getDuration())));
        if (audioMode) {
            // The scale type is reset in both branches so a recycled row does not keep the other
            // mode's setting.
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            holder.thumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_audio_mp3));
        } else {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(context)
                    .load(video.getPath())
                    .apply(new RequestOptions().placeholder(R.drawable.ic_empty_video).centerCrop())
                    .into(holder.thumbnail);
        }
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView title, fileSize;
        ImageView thumbnail, playIcon;

        public VideoViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.txtTitle);
            fileSize = (TextView) itemView.findViewById(R.id.txtFileSize);
            thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
            playIcon = (ImageView) itemView.findViewById(R.id.ivPlay);
        }
    }
}
