/*
 * Builds one of four modal option dialogs, chosen by an integer type that a static factory stores
 * in the fragment arguments and onCreateDialog reads back. The audio, merge and effect dialogs ask
 * for an output name and check it against the target folder with buildOutputPath. They then hand
 * the absolute path and the chosen spinner positions to a listener set on the fragment. The frame
 * settings dialog writes a chosen effect and picture size to AppSettings instead. Each dialog
 * replaces its positive button handler once it is shown, so a rejected name keeps the dialog open.
 */
package com.elberio.cutter.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elberio.cutter.pro.R;
import com.elberio.utils.AppSettings;
import com.elberio.utils.FileUtils;

import java.io.File;

/**
 * The listeners are plain fields and are not part of the arguments bundle, so each new instance
 * needs them set again through the setters.
 */
public class ExportDialogFragment extends DialogFragment {

    /**
     * Receives the path and the bitrate position. While it is null, pressing OK in the audio
     * dialog still validates the name but neither reports nor dismisses.
     */
    private OnMp3SelectedListener mp3Listener = null;

    /**
     * Used only by the merge dialog; null has the same effect as for mp3Listener.
     */
    private OnMergeSelectedListener mergeListener = null;

    /**
     * Used only by the effect export dialog; the frame settings dialog stores its result without
     * any listener.
     */
    private OnEffectSelectedListener effectListener = null;

    /**
     * Shows one tappable tile per effect icon next to size and quality spinners and a name field.
     * The chosen tile's index is kept as an Integer tag on the container and read back when OK is
     * pressed.
     */
    private Dialog createEffectDialog(final String parentPath, String defaultFilename, final String ext) {
        // Icons and the video_effects names are paired by index, so the string array needs at
        // least these 13 entries in the same order. The index passed to the listener is a position
        // in this array.
        final int[] effectIconRes = new int[] {
                R.drawable.original,
                R.drawable.cross_process,
                R.drawable.hflip,
                R.drawable.lutyuv,
                R.drawable.lutyuv128,
                R.drawable.negate,
                R.drawable.edgedetect,
                R.drawable.swapuv,
                R.drawable.tile2_2,
                R.drawable.unsharp,
                R.drawable.unsharp_luma_msize,
                R.drawable.vignette,
                R.drawable.vintage
        };

        String[] effectNames = getResources().getStringArray(R.array.video_effects);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_effect, null);
        final Spinner pictureSizeSpinner = (Spinner) view.findViewById(R.id.spnPictureSize);
        final Spinner qualitySpinner = (Spinner) view.findViewById(R.id.spnQuality);
        final EditText filenameEdit = (EditText) view.findViewById(R.id.editFilename);

        final LinearLayout effectContainer = (LinearLayout) view.findViewById(R.id.effectChildLayout);
        // The container tag is the only record of the current choice. It starts at 0, so the first
        // tile counts as chosen even if the user never taps one.
        effectContainer.setTag(Integer.valueOf(0));

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < effectIconRes.length; i++) {
            final View effectView = inflater.inflate(R.layout.item_effect, null, false);
            // Each tile carries its own index, which the shared click logic copies onto the
            // container.
            effectView.setTag(Integer.valueOf(i));
            ImageView imgIcon = (ImageView) effectView.findViewById(R.id.imgIcon);
            imgIcon.setImageDrawable(getResources().getDrawable(effectIconRes[i]));
            
            TextView txtEffect = (TextView) effectView.findViewById(R.id.txtEffect);
            txtEffect.setText(effectNames[i]);
            // Only the first tile starts with a mark, which matches the container tag of 0.
            if (i == 0) {
                effectView.findViewById(R.id.imgMark).setVisibility(View.VISIBLE);
            }
            effectContainer.addView(effectView);

            effectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every mark is cleared before the tapped tile is marked, so exactly one stays
                    // visible. For example, tapping tile 5 after tile 0 hides tile 0's mark, shows
                    // tile 5's and sets the container tag to 5.
                    for (int i = 0; i < effectContainer.getChildCount(); i++) {
                        effectContainer.getChildAt(i).findViewById(R.id.imgMark).setVisibility(View.GONE);
                    }

                    effectView.findViewById(R.id.imgMark).setVisibility(View.VISIBLE);
                    effectContainer.setTag(v.getTag());
                }
            });

        }

        // These are positions into the spinner entries that the layout defines, so they must be
        // smaller than each spinner's entry count.
        pictureSizeSpinner.setSelection(3);
        qualitySpinner.setSelection(1);
        filenameEdit.setText(defaultFilename);
        ((TextView) view.findViewById(R.id.txtExt)).setText(ext);

        // The positive button gets a null listener here only so that it exists. A listener given
        // to the builder would close the dialog on every press, even one with an invalid name, so
        // the real handler is put in place in onShow.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_rotate_option)
                .setView(view)
                .setPositiveButton(R.string.title_ok, null)
                .setNegativeButton(R.string.title_cancel, null)
                .setCancelable(true).create();

        dialog.setCanceledOnTouchOutside(true);

        // getButton returns the button only once the dialog has been shown, which is why the
        // handler is attached from this hook.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // buildOutputPath returns null and marks the field when the name is empty
                        // or already taken. In that case nothing is reported and the dialog stays
                        // open for correction.
                        String filename = buildOutputPath(filenameEdit, parentPath, ext);
                        if (filename != null && effectListener != null) {
                            // The tag was stored as an Integer; going through toString and
                            // parseInt reads it back as an int.
                            int tag = Integer.parseInt(effectContainer.getTag().toString());
                            effectListener.onEffectSelected(
                                    filename,
                                    pictureSizeSpinner.getSelectedItemPosition(),
                                    qualitySpinner.getSelectedItemPosition(), tag);

                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * The optionType value selects the dialog in onCreateDialog: 1 is audio, 2 is merge, 3 is
     * effect. The ext value is appended to the typed name exactly as given, so a name of "clip"
     * with ".mp4" becomes clip.mp4.
     */
    public static ExportDialogFragment newInstance(String parentPath, String defaultFilename, String ext,
                                                   int optionType) {
        ExportDialogFragment fragment = new ExportDialogFragment();
        Bundle args = new Bundle();
        args.putString("parentPath", parentPath);
        args.putString("defaultFilename", defaultFilename);
        args.putString("ext", ext);
        args.putInt("type", optionType);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Trims the typed name, so " a " becomes "a". It returns the absolute path of
     * parentPath/name+ext only when the name is not empty and no file exists at that path yet.
     * Otherwise it sets the same error text on the field, also shows it as a message, and returns
     * null.
     */
    private String buildOutputPath(EditText filenameEdit, String parentPath, String ext) {
        String path = null;
        String filename = filenameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(filename)) {
            filenameEdit.setError(getActivity().getString(R.string.error_enter_filename));
            FileUtils.showMessage(getActivity(),
                    getActivity().getString(R.string.error_enter_filename));
        } else {
            File file = new File(parentPath, filename + ext);
            if (file.exists()) {
                filenameEdit.setError(getActivity().getString(R.string.error_duplicate_filename));
                FileUtils.showMessage(getActivity(),
                        getActivity().getString(R.string.error_duplicate_filename));
            } else {
                path = file.getAbsolutePath();
            }
        }

        return path;
    }

    /**
     * Type 4 never reads a path, a name or an extension, so those keys are filled with empty
     * strings only to keep the arguments bundle complete.
     */
    public static ExportDialogFragment newFrameSettingsInstance() {
        ExportDialogFragment fragment = new ExportDialogFragment();
        Bundle args = new Bundle();
        args.putString("parentPath", "");
        args.putString("defaultFilename", "");
        args.putString("ext", "");
        args.putInt("type", 4);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Uses the same effect picker as the export dialog, but preselects both the picture size and
     * the effect from AppSettings. On Save it writes them back instead of calling a listener.
     */
    private Dialog createFrameSettingDialog() {
        final int[] effectIconRes = new int[] {
                R.drawable.original,
                R.drawable.cross_process,
                R.drawable.hflip,
                R.drawable.lutyuv,
                R.drawable.lutyuv128,
                R.drawable.negate,
                R.drawable.edgedetect,
                R.drawable.swapuv,
                R.drawable.tile2_2,
                R.drawable.unsharp,
                R.drawable.unsharp_luma_msize,
                R.drawable.vignette,
                R.drawable.vintage
        };

        String[] effectNames = getResources().getStringArray(R.array.video_effects);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_frame_setting, null);
        final Spinner pictureSizeSpinner = (Spinner) view.findViewById(R.id.spnPictureSize);
        String savedPictureSize = AppSettings.getInstance(getActivity()).getPictureSize();
        // Matches the saved size against each spinner entry's displayed text, ignoring case. If no
        // entry matches, the layout's default selection stays.
        for (int i = 0; i < pictureSizeSpinner.getCount(); i++) {
            if (pictureSizeSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(savedPictureSize)) {
                pictureSizeSpinner.setSelection(i);
                break;
            }
        }

        final LinearLayout effectContainer = (LinearLayout) view.findViewById(R.id.effectChildLayout);
        // The saved position seeds both the container tag and which tile is marked. A value
        // outside 0 to 12 leaves every tile unmarked, yet Save writes it back unchanged unless a
        // tile is tapped.
        int effectPos = AppSettings.getInstance(getActivity()).getEffectPosition();
        effectContainer.setTag(Integer.valueOf(effectPos));

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < effectIconRes.length; i++) {
            final View effectView = inflater.inflate(R.layout.item_effect, null, false);
            effectView.setTag(Integer.valueOf(i));
            ImageView imgIcon = (ImageView) effectView.findViewById(R.id.imgIcon);
            imgIcon.setImageDrawable(getResources().getDrawable(effectIconRes[i]));

            TextView txtEffect = (TextView) effectView.findViewById(R.id.txtEffect);
            txtEffect.setText(effectNames[i]);
            if (i == effectPos) {
                effectView.findViewById(R.id.imgMark).setVisibility(View.VISIBLE);
            }

            effectContainer.addView(effectView);

            effectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < effectContainer.getChildCount(); i++) {
                        effectContainer.getChildAt(i).findViewById(R.id.imgMark).setVisibility(View.GONE);
                    }

                    effectView.findViewById(R.id.imgMark).setVisibility(View.VISIBLE);
                    effectContainer.setTag(v.getTag());
                }
            });

        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_rotate_option)
                .setView(view)
                .setPositiveButton("Save", null)
                .setNegativeButton(R.string.title_cancel, null)
                .setCancelable(true).create();

        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Settings are stored only here, so Cancel or a touch outside the dialog
                        // discards any tile or spinner change. The size is stored as the entry's
                        // text, which is what the lookup above compares against.
                        int tag = Integer.parseInt(effectContainer.getTag().toString());
                        AppSettings.getInstance(getActivity()).setEffectPosition(tag);
                        AppSettings.getInstance(getActivity()).setPictureSize(pictureSizeSpinner.getSelectedItem().toString());

                        dialog.dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Offers a name field plus size and quality spinners with the same defaults as the effect
     * dialog. When the name is valid, it passes the path and both positions to mergeListener.
     */
    private Dialog createMergeDialog(final String parentPath, String defaultFilename, final String ext) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_merge, null);
        final Spinner pictureSizeSpinner = (Spinner) view.findViewById(R.id.spnPictureSize);
        final Spinner qualitySpinner = (Spinner) view.findViewById(R.id.spnQuality);
        final EditText filenameEdit = (EditText) view.findViewById(R.id.editFilename);
        pictureSizeSpinner.setSelection(3);
        qualitySpinner.setSelection(1);
        filenameEdit.setText(defaultFilename);
        ((TextView) view.findViewById(R.id.txtExt)).setText(ext);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_rotate_option)
                .setView(view)
                .setPositiveButton(R.string.title_ok, null)
                .setNegativeButton(R.string.title_cancel, null)
                .setCancelable(true).create();

        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String filename = buildOutputPath(filenameEdit, parentPath, ext);
                        if (filename != null && mergeListener != null) {
                            mergeListener.onMergeSelected(
                                    filename,
                                    pictureSizeSpinner.getSelectedItemPosition(),
                                    qualitySpinner.getSelectedItemPosition());

                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Offers only a bitrate spinner besides the name field. The listener receives the bitrate as a
     * spinner position, not as a rate.
     */
    private Dialog createMp3Dialog(final String parentPath, String defaultFilename, final String ext) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_extract_mp3, null);
        final Spinner bitrateSpinner = (Spinner) view.findViewById(R.id.spnBitrate);
        final EditText filenameEdit = (EditText) view.findViewById(R.id.editFilename);
        bitrateSpinner.setSelection(5);
        filenameEdit.setText(defaultFilename);
        ((TextView) view.findViewById(R.id.txtExt)).setText(ext);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_rotate_option)
                .setView(view)
                .setPositiveButton(R.string.title_ok, null)
                .setNegativeButton(R.string.title_cancel, null)
                .setCancelable(true).create();

        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String filename = buildOutputPath(filenameEdit, parentPath, ext);
                        if (filename != null && mp3Listener != null) {
                            mp3Listener.onMp3Selected(filename, bitrateSpinner.getSelectedItemPosition());

                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        
        return dialog;
    }

    /**
     * The listener fields are read only when the positive button is pressed, so a listener set
     * after the dialog is shown still takes effect.
     */
    public void setEffectListener(OnEffectSelectedListener effectListener) {
        this.effectListener = effectListener;
    }

    public void setMp3Listener(OnMp3SelectedListener mp3Listener) {
        this.mp3Listener = mp3Listener;
    }

    public void setMergeListener(OnMergeSelectedListener mergeListener) {
        this.mergeListener = mergeListener;
    }

    /**
     * Reads back what a factory stored. The arguments are used without a null check, so the
     * fragment has to come from newInstance or newFrameSettingsInstance. A type outside 1 to 4
     * makes this method return null.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int optionType = args.getInt("type");
        String ext = args.getString("ext");
        String defaultFilename = args.getString("defaultFilename");
        String parentFolder = args.getString("parentPath");

        return optionType == 1 ? createMp3Dialog(parentFolder, defaultFilename, ext) :
                optionType == 2 ? createMergeDialog(parentFolder, defaultFilename, ext) :
                    optionType == 3 ? createEffectDialog(parentFolder, defaultFilename, ext) :
                        optionType == 4 ? createFrameSettingDialog() : null;
    }

    public interface OnMp3SelectedListener {
        /**
         * bitratePosition is the selected index of the bitrate spinner.
         */
        public void onMp3Selected(String filename, int bitratePosition);
    }

    public interface OnMergeSelectedListener {
        /**
         * scalePosition and qualityPosition are the selected indices of the picture size and
         * quality spinners.
         */
        public void onMergeSelected(String filename, int scalePosition, int qualityPosition);
    }

    public interface OnEffectSelectedListener {
        /**
         * effectPosition is the tapped tile's index, in the order of the icon array.
         */
        public void onEffectSelected(String filename, int scalePosition, int qualityPosition, int effectPosition);
    }
}
