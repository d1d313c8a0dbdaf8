/*
 * Builds one of several option dialogs, chosen by the int "type" stored in the fragment's
 * arguments, and passes the user's choices to whichever listener the caller registered.
 * newInstance stores the target folder, default name, extension and type, while newRatingInstance
 * stores only type 3. onCreateDialog reads them back: 3 is a rating prompt, 1 a bare filename, 2
 * rotate or flip, 4 speed, 5 GIF size and 6 trim re-encoding. Every type except the rating prompt
 * runs validateFilename when OK is pressed. It calls its listener and dismisses only for a name
 * that is not blank and not taken, so listeners must be set before OK is pressed.
 */
package com.elberio.cutter.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.elberio.cutter.pro.R;
import com.elberio.utils.AppSettings;
import com.elberio.utils.FileUtils;

import java.io.File;

public class OptionDialogFragment extends DialogFragment {

    /**
     * Each listener serves one dialog type: filename 1, rotate 2, speed 4, convert 5, encode 6. A
     * null listener makes OK leave its dialog open.
     */
    private OnFilenameEnteredListener filenameListener = null;
    private OnRotateListener rotateListener = null;
    private OnSpeedListener speedListener = null;
    private OnConvertListener convertListener = null;
    private OnEncodeListener encodeListener = null;

    /**
     * Creates filename dialog
     */
    private Dialog createFilenameDialog(String parentPath, String defaultFilename, String ext) {
        // The null parent is allowed because the AlertDialog supplies the container via setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_name, null);
        final EditText filenameInput = (EditText) view.findViewById(R.id.editFilename);
        filenameInput.setText(defaultFilename);
        ((TextView) view.findViewById(R.id.txtExt)).setText(ext);
        // The OK button gets a null listener here and its real handler in onShow, so a tap with an
        // invalid name does not close the dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_enter_filename)
                .setView(view)
                .setPositiveButton(R.string.title_ok, null)
                .setNegativeButton(R.string.title_cancel, null)
                .setCancelable(true).create();
        // Clearing these flags lets the soft keyboard appear for the EditText. The next line asks
        // for it to be visible on open.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton has a button to return only once the dialog is shown, which is why the
                // handler is attached in onShow.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String filePath = validateFilename(filenameInput, parentPath, ext);
                        if (filePath != null && filenameListener != null) {
                            filenameListener.onFilenameEntered(filePath);
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });

        return alertDialog;
    }

    /**
     * Returns the absolute path of parentPath/filename+ext, or null after setting an error on the
     * field and showing a toast. Example: input " clip " with ext ".mp4" in folder "/v" gives
     * "/v/clip.mp4" when no such file exists.
     */
    private String validateFilename(EditText filenameInput, String parentPath, String ext) {
        // Trimming makes a name of only spaces count as empty.
        String filename = filenameInput.getText().toString().trim();
        if (TextUtils.isEmpty(filename)) {
            filenameInput.setError(getActivity().getString(R.string.error_enter_filename));
            FileUtils.showToast(getActivity(), getActivity().getString(R.string.error_enter_filename));
        } else {
            File file = new File(parentPath, filename + ext);
            // An existing file is refused, so the chosen path never names a file already on disk.
            if (file.exists()) {
                filenameInput.setError(getActivity().getString(R.string.error_duplicate_filename));
                FileUtils.showToast(getActivity(), getActivity().getString(R.string.error_duplicate_filename));
            } else {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * type selects the dialog built in onCreateDialog. The other three values are read back only
     * for the non-rating types.
     */
    public static OptionDialogFragment newInstance(String parentPath, String filename, String ext, int type) {
        OptionDialogFragment frag = new OptionDialogFragment();
        Bundle args = new Bundle();
        args.putString("parentPath", parentPath);
        args.putString("defaultFilename", filename);
        args.putString("ext", ext);
        args.putInt("type", type);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The rating dialog reads no other arguments, so only the type is stored.
     */
    public static OptionDialogFragment newRatingInstance() {
        OptionDialogFragment frag = new OptionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", 3);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Trim options: filename and whether to re-encode
     */
    private Dialog createTrimDialog(String parentPath, String defaultFilename, String ext) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_trim, null);
        final EditText filenameInput = (EditText) view.findViewById(R.id.editFilename);
        filenameInput.setText(defaultFilename);
        ((TextView) view.findViewById(R.id.txtExt)).setText(ext);
        // The group's checked button decides whether the trim re-encodes.
        final RadioGroup encodeGroup = (RadioGroup) view.findViewById(R.id.rgEncode);

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_enter_filename)
                .setView(view).setPositiveButton(R.string.title_ok, null)
                .setNegativeButton(R.string.title_cancel, null).setCancelable(true)
                .create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // As in the filename dialog, OK is rewired after show so validation can keep the
                // dialog open.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String filePath = validateFilename(filenameInput, parentPath, ext);
                        if (filePath != null && encodeListener != null) {
                            // Re-encoding is true only when rbEncode is checked. Any other choice,
                            // or none, passes false.
                            encodeListener.onEncodeSelected(filePath, encodeGroup.getCheckedRadioButtonId() == R.id.rbEncode);
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });
        return alertDialog;
    }

    /**
     * Video to gif options
     */
    private Dialog createGifDialog(String parentPath, String defaultFilename, String ext) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_conv_gif, null);
        final Spinner spinner = (Spinner) view.findViewById(R.id.spnSize);
        final EditText filenameInput = (EditText) view.findViewById(R.id.editFilename);
        // Index 4 preselects the fifth entry of the size list.
        spinner.setSelection(4);
        filenameInput.setText(defaultFilename);
        ((TextView) view.findViewById(R.id.txtExt)).setText(ext);

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_rotate_option)
                .setView(view)
                .setPositiveButton(R.string.title_ok, null)
                .setNegativeButton(R.string.title_cancel, null)
                .setCancelable(true).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String filePath = validateFilename(filenameInput, parentPath, ext);
                        if (filePath != null && convertListener != null) {
                            // The size is passed as the spinner entry's displayed text, not its
                            // index.
                            convertListener.onConvertSelected(filePath, spinner.getSelectedItem().toString());
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });

        return alertDialog;
    }

    public void setConvertListener(OnConvertListener convertListener) {
        this.convertListener = convertListener;
    }

    public void setFilenameListener(OnFilenameEnteredListener filenameListener) {
        this.filenameListener = filenameListener;
    }

    public void setRotateListener(OnRotateListener rotateListener) {
        this.rotateListener = rotateListener;
    }


    public void setSpeedListener(OnSpeedListener speedListener) {
        this.speedListener = speedListener;
    }

    public void setEncodeListener(OnEncodeListener encodeListener) {
        this.encodeListener = encodeListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // getInt yields 0 when "type" is absent, which matches no branch and ends at the final
        // null.
        int type = args.getInt("type");
        // With no cancel and setCancelable(false), back and outside touches do nothing, so the
        // dialog ends only through one of its three buttons. The fragment's own flag is the one
        // that it applies to the dialog.
        if (type == 3) {
            // The fragment's flag is the one it applies to the dialog, so it must be false here as
            // well as on the builder.
            setCancelable(false);
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.rating_message)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "Rate now" and "never" both mark rating as done, so the prompt's
                            // done state is the same either way. Only "rate now" also opens the
                            // store page for this app's package.
                            AppSettings.getInstance(getActivity()).setRatingDone(true);
                            FileUtils.openStorePage(getActivity(), getActivity().getPackageName());
                        }
                    })
                    .setNeutralButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppSettings.getInstance(getActivity()).setRatingDone(true);
                        }
                    })
                    .setNegativeButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "Later" does not mark rating done and only postpones it by 1.
                            AppSettings.getInstance(getActivity()).postponeRating(1);
                        }
                    })
                    .create();
        }
        // These are read only after the rating branch, which stores none of them.
        String ext = args.getString("ext");
        String defaultFilename = args.getString("defaultFilename");
        String parentPath = args.getString("parentPath");
        if (type == 1) {
            return createFilenameDialog(parentPath, defaultFilename, ext);
        } else if (type == 2) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rotate, null);
            final RadioGroup rg = (RadioGroup) view.findViewById(R.id.rdgAngle);
            final EditText filenameInput = (EditText) view.findViewById(R.id.editFilename);
            filenameInput.setText(defaultFilename);
            ((TextView) view.findViewById(R.id.txtExt)).setText(ext);

            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_rotate_option)
                    .setView(view)
                    .setPositiveButton(R.string.title_ok, null)
                    .setNegativeButton(R.string.title_cancel, null)
                    .setCancelable(true).create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Angle stays 0 if no radio button is checked. Flips use the negative
                            // codes -2 (vertical) and -1 (horizontal), so the listener can tell
                            // them from degree values 90, 180 and 270.
                            int angle = 0;
                            String filePath = validateFilename(filenameInput, parentPath, ext);
                            if (filePath != null && rotateListener != null) {
                                // Case labels on resource ids need those ids to be compile-time
                                // constants, as in an app module.
                                switch (rg.getCheckedRadioButtonId()) {
                                    case R.id.rdoVflip:
                                        angle = -2;
                                        break;
                                    case R.id.rdoHflip:
                                        angle = -1;
                                        break;
                                    case R.id.rdo90:
                                        angle = 90;
                                        break;
                                    case R.id.rdo180:
                                        angle = 180;
                                        break;
                                    case R.id.rdo270:
                                        angle = 270;
                                        break;
                                }
                                rotateListener.onRotateSelected(filePath, angle);
                                alertDialog.dismiss();
                            }
                        }
                    });
                }
            });
            return alertDialog;
        } else if (type == 4) {
            // Video Speed Dialog
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_speed, null);
            final SwitchCompat switchSpeed = (SwitchCompat) view.findViewById(R.id.switchSpeed);
            final SwitchCompat audioSwitch = (SwitchCompat) view.findViewById(R.id.switchAudio);
            final SwitchCompat videoSwitch = (SwitchCompat) view.findViewById(R.id.switchVideo);
            final Spinner speedSpinner = (Spinner) view.findViewById(R.id.spnSpeed);
            final Spinner qualitySpinner = (Spinner) view.findViewById(R.id.spnQuality);
            final EditText filenameInput = (EditText) view.findViewById(R.id.editFilename);
            // Index 0 of speedSpinner and index 1 of qualitySpinner are the defaults.
            speedSpinner.setSelection(0);
            qualitySpinner.setSelection(1);
            filenameInput.setText(defaultFilename);
            ((TextView) view.findViewById(R.id.txtExt)).setText(ext);
            // The switch label follows its state: checked reads as speed up, unchecked as slow
            // down.
            switchSpeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switchSpeed.setText(isChecked ?
                            R.string.title_speed_up : R.string.title_speed_down);
                }
            });
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_rotate_option)
                    .setView(view)
                    .setPositiveButton(R.string.title_ok, null)
                    .setNegativeButton(R.string.title_cancel, null)
                    .setCancelable(true).create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // At least one of audio or video must be kept. This is checked before
                            // the filename, so this toast shows without touching the name field.
                            if (!audioSwitch.isChecked() && !videoSwitch.isChecked()) {
                                FileUtils.showToast(getActivity(), getActivity().getString(R.string.error_choose_speed_option));
                                return;
                            }
                            String filePath = validateFilename(filenameInput, parentPath, ext);
                            if (filePath != null && speedListener != null) {
                                // Entries must be whole numbers with an "x", for example "2x"
                                // becomes 2. Text that is not an integer after removing "x" makes
                                // parseInt throw.
                                int speed = Integer.parseInt(speedSpinner.getSelectedItem().toString().replace("x", ""));
                                // isSlowDown is the inverse of the switch, since checked means
                                // speed up. Quality is passed as the spinner position, not its
                                // text.
                                speedListener.onSpeedSelected(filePath, speed, !switchSpeed.isChecked(),
                                        videoSwitch.isChecked(), audioSwitch.isChecked(), qualitySpinner.getSelectedItemPosition());
                                alertDialog.dismiss();
                            }
                        }
                    });
                }
            });
            return alertDialog;
        } else if (type == 5) {
            return createGifDialog(parentPath, defaultFilename, ext);
        } else if (type == 6) {
            return createTrimDialog(parentPath, defaultFilename, ext);
        }
        // Any type other than 1 through 6 gets no dialog.
        return null;
    }

    public interface OnFilenameEnteredListener {
        /**
         * filePath is the absolute path returned by validateFilename.
         */
        void onFilenameEntered(String filePath);
    }

    public interface OnConvertListener {
        void onConvertSelected(String filePath, String size);
    }

    public interface OnRotateListener {
        /**
         * angle is 90, 180 or 270, or -1 for a horizontal flip, -2 for a vertical flip and 0 when
         * nothing was chosen.
         */
        void onRotateSelected(String filePath, int angle);
    }

    public interface OnSpeedListener {
        /**
         * speed is the whole number from the speed spinner, and quality is the quality spinner's
         * position.
         */
        void onSpeedSelected(String filePath, int speed, boolean isSlowDown, boolean hasVideo, boolean hasAudio, int quality);
    }

    public interface OnEncodeListener {
        void onEncodeSelected(String filePath, boolean isReEncode);
    }
}
