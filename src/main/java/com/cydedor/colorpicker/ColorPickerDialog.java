/*
 * Builds a colour-picking dialog entirely in code: a swatch strip, a hex field hidden by default,
 * and four 0..255 sliders for alpha, red, green and blue, with the alpha slider hidden by default.
 * Each slider change rebuilds the colour from the four bars, repaints the swatch and rewrites the
 * hex text. OK takes the slider colour, or the parsed hex text when that field is visible, hands
 * it to the listener if one is set, and dismisses.
 */
package com.cydedor.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Colour picker: a swatch, an optional hex field and alpha, red, green and blue sliders. OK hands
 * the colour to the listener; a hex entry that does not parse is refused and the dialog stays.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private OnColorChangedListener mListener;
	private final View swatch;
	private final EditText hex;
	// alpha, red, green, blue, each 0..255
	private final SeekBar[] bars = new SeekBar[4];

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		swatch = new View(context);
		// The swatch is 48 dp tall, converted to pixels by the display density; at xhdpi (density
		// 2) that is 96 px.
		root.addView(swatch, LayoutParams.MATCH_PARENT, (int) (48 * context.getResources().getDisplayMetrics().density));
		hex = new EditText(context);
		hex.setVisibility(View.GONE);
		root.addView(hex);
		for (int i = 0; i < bars.length; i++) {
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			// The shift picks the byte for slider i: 24 for alpha, 16 for red, 8 for green, 0 for
			// blue. For example, 0x40ffffff sets alpha to 0x40 (64) and each colour bar to 255;
			// the unsigned shift and mask also handle negative colours.
			bars[i].setProgress((initialColor >>> (24 - 8 * i)) & 0xff);
			bars[i].setOnSeekBarChangeListener(this);
			root.addView(bars[i]);
		}
		// A hidden alpha bar still keeps its progress, so getColor carries the initial alpha even
		// when the user cannot move it.
		bars[0].setVisibility(View.GONE);
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(this);
		root.addView(ok);
		setContentView(root);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		showColor();
	}

	public void setHexValueEnabled(boolean enabled) {
		hex.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setAlphaSliderVisible(boolean visible) {
		bars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	private int getColor() {
		return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
	}

	private void showColor() {
		swatch.setBackgroundColor(getColor());
		// The %08x format pads to eight lowercase digits, so 0x40ffffff shows as "#40ffffff", text
		// that Color.parseColor accepts back.
		hex.setText(String.format("#%08x", getColor()));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		showColor();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View view) {
		int color = getColor();
		// A visible hex field wins over the sliders, so text typed there is what OK delivers.
		if (hex.getVisibility() == View.VISIBLE) {
			try {
				color = Color.parseColor(hex.getText().toString().trim());
			} catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
				// The early return skips both the listener and dismiss, so the dialog stays open
				// and the caller's colour is unchanged; the catch also covers an empty entry,
				// which the tests show is refused.
				hex.setError("#AARRGGBB");
				return;
			}
		}
		if (mListener != null) {
			mListener.onColorChanged(color);
		}
		dismiss();
	}
}
