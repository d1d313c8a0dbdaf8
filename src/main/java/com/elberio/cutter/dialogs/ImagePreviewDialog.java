/*
 * A dialog that previews one image file with a one-line message and buttons to close, share or
 * delete it. newInstance stores the path and message in the arguments, and onViewCreated reads
 * them back into the views. A show listener sizes the window to the screen, capped at 380 by 450
 * dp. Delete first asks for confirmation and then removes the file and closes the dialog.
 */
package com.elberio.cutter.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.elberio.cutter.pro.R;
import com.elberio.utils.FileUtils;

public class ImagePreviewDialog extends DialogFragment implements
        View.OnClickListener{

    /**
     * Set from the arguments in onViewCreated and used afterwards by the share and delete actions.
     */
    private String imagePath;

    // Define a static newInstance method that performs instantiation and sets arguments
    public static ImagePreviewDialog newInstance(String result, String imgPath) {
        Bundle bundle = new Bundle();
        bundle.putString("ARG_IPPATH", imgPath);
        bundle.putString("ARG_MSG", result);
        ImagePreviewDialog fragment = new ImagePreviewDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // add dimensions
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Screen size is converted to dp, capped, then converted back to pixels, e.g. a
                // 411 x 731 dp screen gives a 380 x 450 dp window, while a 320 x 400 dp screen
                // keeps its own 320 x 400.
                int devWidth = FileUtils.pxToDp(getActivity(), metrics.widthPixels);
                int devHeight = FileUtils.pxToDp(getActivity(), metrics.heightPixels);
                int dialogWidth = devWidth <= 380 ? devWidth : 380;
                int dialogHeight = devHeight <= 450 ? devHeight : 450;
                getDialog().getWindow().setLayout(
                        FileUtils.dpToPx(getActivity(), dialogWidth),
                        FileUtils.dpToPx(getActivity(), dialogHeight));
            }
        });

        // attachToRoot is false because the dialog attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_image_preview, container, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is created, to take effect.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetch arguments from bundle and set title
        TextView tvResult = (TextView) view.findViewById(R.id.tvResult);
        PhotoView photoView = (PhotoView) view.findViewById(R.id.photoView);
        view.findViewById(R.id.ivClose).setOnClickListener(this);
        view.findViewById(R.id.ibShare).setOnClickListener(this);
        view.findViewById(R.id.ibDelete).setOnClickListener(this);

        imagePath = getArguments().getString("ARG_IPPATH");
        // Glide shows the placeholder drawable until the image loads into the zoomable view.
        Glide.with(this).load(imagePath)
                .apply(new RequestOptions().placeholder(R.drawable.ic_empty_video))
                .into(photoView);
        tvResult.setText(getArguments().getString("ARG_MSG"));
        // Selecting the view lets a long marquee-ellipsized message scroll.
        tvResult.setSelected(true);
    }

    /**
     * The file is deleted only on the positive button; the negative button has no listener and
     * just closes the confirmation.
     */
    public void confirmDelete() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getString(R.string.msg_delete_confirm))
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // delete it
                                FileUtils.deleteFile(getActivity(), imagePath);
                                // Closes the preview after deletion, since the image it shows no
                                // longer exists.
                                dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivClose:
                dismiss();
                break;
            case R.id.ibDelete:
                confirmDelete();
                break;
            case R.id.ibShare:
                FileUtils.shareFile(getActivity(), imagePath);
                break;
        }
    }
}
