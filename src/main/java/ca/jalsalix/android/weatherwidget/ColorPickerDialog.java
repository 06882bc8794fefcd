/*
 * Dialog for picking an ARGB colour with four seek bars and four text fields, one pair per
 * channel, kept in step with each other and with a preview swatch. a(Bundle) builds the view from
 * the colour given to the constructor and registers this object as every listener. User edits on a
 * bar rewrite its text field; text edits are clamped and pushed back into the bars. On OK the bar
 * values go to the OnColorSelectedListener.
 */
package ca.jalsalix.android.weatherwidget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * One instance serves as seek bar, text and click listener for all views, so each callback tells
 * the source apart by view id or rechecks every field.
 */
public class ColorPickerDialog extends androidx.fragment.app.c implements TextWatcher, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Assigned only in the fresh-state branch of a(Bundle); the callbacks below read them without
     * null checks.
     */
    SeekBar redBar, greenBar, blueBar, alphaBar;
    EditText redText, greenText, blueText, alphaText;
    ImageView colorPreview;
    /**
     * Stays null when the no-argument constructor is used; onClick checks for that before
     * reporting.
     */
    private OnColorSelectedListener listener;
    int titleResId;
    /**
     * Packed ARGB int with alpha in the top byte and blue in the lowest.
     */
    int color;

    public interface OnColorSelectedListener {
        void onColorSelected(int alpha, int red, int green, int blue);
    }

    public ColorPickerDialog() {
    }

    public ColorPickerDialog(OnColorSelectedListener listener, int color, int titleResId) {
        this.listener = listener;
        this.color = color;
        this.titleResId = titleResId;
    }

    /**
     * Builds the dialog only when there is no saved state, because the view setup needs the
     * listener and colour that only the three-argument constructor supplies.
     */
    @Override
    public final Dialog a(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(m());
            LayoutInflater inflater = n().getLayoutInflater();
            // Inflate the layout for the dialog
            View dialogView = inflater.inflate(R.layout.color_layout, null);

            redBar = dialogView.findViewById(R.id.red_bar);
            redText = dialogView.findViewById(R.id.red_text);
            greenBar = dialogView.findViewById(R.id.green_bar);
            greenText = dialogView.findViewById(R.id.green_text);
            blueBar = dialogView.findViewById(R.id.blue_bar);
            blueText = dialogView.findViewById(R.id.blue_text);
            alphaBar = dialogView.findViewById(R.id.alpha_bar);
            alphaText = dialogView.findViewById(R.id.alpha_text);
            colorPreview = dialogView.findViewById(R.id.color_preview);

            Button ok = dialogView.findViewById(R.id.ok);
            Button cancel = dialogView.findViewById(R.id.cancel);

            //Set the initial colour.
            int alpha = (color >> 24) & 0xFF;
            // Each channel is one byte of the packed int; for 0x7F00FF00 the line above yields
            // alpha 127, then red 0, green 255 and blue 0.
            int red = (color >> 16) & 0xFF;
            int green = (color >> 8) & 0xFF;
            int blue = color & 0xFF;

            colorPreview.setBackgroundColor(Color.argb(alpha, red, green, blue));

            // Progress and text are set before any listener is attached, so filling in the initial
            // values fires none of the callbacks below.
            redBar.setProgress(red);
            greenBar.setProgress(green);
            blueBar.setProgress(blue);
            alphaBar.setProgress(alpha);

            redText.setText(String.valueOf(red));
            greenText.setText(String.valueOf(green));
            blueText.setText(String.valueOf(blue));
            alphaText.setText(String.valueOf(alpha));

            //Add SeekBar and text listeners
            redBar.setOnSeekBarChangeListener(this);
            greenBar.setOnSeekBarChangeListener(this);
            blueBar.setOnSeekBarChangeListener(this);
            alphaBar.setOnSeekBarChangeListener(this);

            redText.addTextChangedListener(this);
            greenText.addTextChangedListener(this);
            blueText.addTextChangedListener(this);
            alphaText.addTextChangedListener(this);

            //Set OnClickListeners
            ok.setOnClickListener(this);
            cancel.setOnClickListener(this);

            builder
                    .setView(dialogView)
                    .setTitle(titleResId);

            return builder.create();
        } else {
            // When restoring from saved state, the dialog comes from the superclass and none of
            // the views above are looked up here.
            return super.a(savedInstanceState);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags rewrite the text field. setProgress calls from afterTextChanged arrive
        // with fromUser false, which stops the bar and text updates from feeding each other
        // endlessly.
        if (fromUser) {
            switch (seekBar.getId()) {
                case R.id.red_bar:
                    redText.setText(Integer.toString(progress));
                    break;
                case R.id.green_bar:
                    greenText.setText(Integer.toString(progress));
                    break;
                case R.id.blue_bar:
                    blueText.setText(Integer.toString(progress));
                    break;
                case R.id.alpha_bar:
                    alphaText.setText(Integer.toString(progress));
                    break;
            }
        }
        // Runs for user and programmatic changes alike, so typing a value also refreshes the
        // preview.
        colorPreview.setBackgroundColor(Color.argb(alphaBar.getProgress(), redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Rechecks all four fields whichever one changed: empty text sets the bar to 0 and values
     * above 255 are rewritten as "255". That setText calls this method again from inside itself,
     * and each field is then parsed again so the bar gets the clamped value. Typing 300 into the
     * red field leaves "255" in the text and 255 on the bar.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String text = redText.getText().toString();
        if (!text.equals("")) {
            if (Integer.parseInt(text) > 255)
                redText.setText("255");
            redBar.setProgress(Integer.parseInt(redText.getText().toString()));
        } else {
            redBar.setProgress(0);
        }
        text = greenText.getText().toString();
        if (!text.equals("")) {
            if (Integer.parseInt(text) > 255)
                greenText.setText("255");
            greenBar.setProgress(Integer.parseInt(greenText.getText().toString()));
        } else {
            greenBar.setProgress(0);
        }
        text = blueText.getText().toString();
        if (!text.equals("")) {
            if (Integer.parseInt(text) > 255)
                blueText.setText("255");
            blueBar.setProgress(Integer.parseInt(blueText.getText().toString()));
        } else {
            blueBar.setProgress(0);
        }
        text = alphaText.getText().toString();
        if (!text.equals("")) {
            if (Integer.parseInt(text) > 255)
                alphaText.setText("255");
            alphaBar.setProgress(Integer.parseInt(alphaText.getText().toString()));
        } else {
            alphaBar.setProgress(0);
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons end in a(false, false). Only OK reports the colour, and it takes the values
        // from the seek bars rather than the text fields.
        switch (v.getId()) {
            case R.id.ok:
                if (listener != null) {
                    listener.onColorSelected(alphaBar.getProgress(), redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
                }
                a(false, false);
                break;
            case R.id.cancel:
                a(false, false);
                break;
            default:
                break;
        }
    }

    @Override
    public final void g() {
        // Detach the dismiss listener before the view is destroyed.
        if (b != null && C) {
            b.setOnDismissListener(null);
        }
        super.g();
    }
}
