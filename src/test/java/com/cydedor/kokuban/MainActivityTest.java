package com.cydedor.kokuban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.cydedor.colorpicker.ColorPickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The drawing screen's jobs, run on the started MainActivity (xhdpi: 1 dp is 2 px). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	static final int[] CHALKS = { R.id.e_1, R.id.e_2, R.id.e_3, R.id.e_4, R.id.e_5, R.id.e_6 };

	MainActivity activity;
	MyView board;

	@Before
	public void open() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		board = activity.findViewById(R.id.myview);
	}

	/** The drawable resource a view's background was made from. */
	int look(int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	void assertChalksIdle() {
		int[] idle = { R.drawable.c_white, R.drawable.c_red, R.drawable.c_yellow, R.drawable.c_green,
				R.drawable.c_blue, R.drawable.c_brown };
		for (int i = 0; i < CHALKS.length; i++) {
			assertEquals(idle[i], look(CHALKS[i]));
		}
	}

	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void opensBoardWithChalkBoxAndTopBarAndWhiteChalk() {
		assertEquals(board.getWidth(), board.getmBitmap().getWidth());
		assertEquals(Color.parseColor("#ff015000"), board.getmBitmap().getPixel(100, 100));
		int[] controls = { R.id.e_1, R.id.e_2, R.id.e_3, R.id.e_4, R.id.e_5, R.id.e_6, R.id.eraser, R.id.picker,
				R.id.seekbar, R.id.wv, R.id.send, R.id.back, R.id.clear, R.id.save, R.id.load, R.id.dx,
				R.id.setting, R.id.onoff };
		for (int id : controls) {
			assertTrue(activity.findViewById(id).isShown());
		}
		assertEquals(R.drawable.c_white2, look(R.id.e_1));
		assertEquals(R.drawable.eraser, look(R.id.eraser));
		assertEquals(Color.parseColor("#40ffffff"), board.getColor());
		assertEquals(20, board.getStrokeWidth());
		assertEquals(10, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void colorPickerSetsTheBrushAndRefusesBadHex() {
		activity.findViewById(R.id.picker).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog);
		View content = picker.getWindow().getDecorView();
		EditText hex = find(content, EditText.class);
		assertEquals("#40ffffff", hex.getText().toString());

		hex.setText("nothex");
		find(content, Button.class).performClick();
		assertTrue(picker.isShowing());
		assertEquals(Color.parseColor("#40ffffff"), board.getColor());

		hex.setText("#ff123456");
		find(content, Button.class).performClick();
		assertFalse(picker.isShowing());
		assertEquals(0xff123456, board.getColor());
		assertChalksIdle();
		assertEquals(R.drawable.eraser, look(R.id.eraser));
	}
}
