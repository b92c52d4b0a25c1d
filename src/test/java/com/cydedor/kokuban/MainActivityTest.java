/*
 * Drives the real MainActivity under Robolectric in landscape xhdpi, starting a fresh activity
 * before each test. The tests read back the board's bitmap pixels, the drawable resource ids
 * behind backgrounds, dialogs, toasts and started intents. Helpers synthesise touch strokes,
 * prepare the Pictures folder and the storage permission, and click dialog buttons and then drain
 * the main looper. Uploads go to RecordingServer, a local HTTP server on the configured URL's
 * port, and RecordingServer.await pumps the looper until an asynchronous result appears.
 */
package com.cydedor.kokuban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydedor.colorpicker.ColorPickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The drawing screen's jobs, run on the started MainActivity (xhdpi: 1 dp is 2 px). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/**
	 * The order matches the idle drawables in assertChalksIdle: white, red, yellow, green, blue,
	 * brown.
	 */
	static final int[] CHALKS = { R.id.e_1, R.id.e_2, R.id.e_3, R.id.e_4, R.id.e_5, R.id.e_6 };

	MainActivity activity;
	MyView board;

	@Before
	public void open() {
		// setup() takes the activity through create, start, resume and visible, so the board is
		// laid out and its bitmap sized before any test reads pixels.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		board = activity.findViewById(R.id.myview);
	}

	/** The drawable resource a view's background was made from. */
	int look(int id) {
		// Comparing resource ids tells a selected look (for example c_red2) from an idle one
		// (c_red) without inspecting pixels.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	void assertChalksIdle() {
		int[] idle = { R.drawable.c_white, R.drawable.c_red, R.drawable.c_yellow, R.drawable.c_green,
				R.drawable.c_blue, R.drawable.c_brown };
		for (int i = 0; i < CHALKS.length; i++) {
			assertEquals(idle[i], look(CHALKS[i]));
		}
	}

	/**
	 * Depth-first and pre-order: the root itself counts, the first match in child order wins, and
	 * null means no view of that type is found.
	 */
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

	static final int BOARD = Color.parseColor("#ff015000");

	void idle() {
		// Runs the tasks already due on the main looper, so work a click has posted, such as a
		// dialog's listener, is finished before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(int action, float x, float y) {
		// Every synthetic event uses down time and event time 0 and no meta state; only the action
		// and position vary.
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** A horizontal chalk stroke from x0 to x1 at y. */
	void stroke(int x0, int x1, int y) {
		touch(MotionEvent.ACTION_DOWN, x0, y);
		// Moves are spaced 20 px apart. For example, stroke(100, 400, 200) sends a down at 100,
		// fifteen moves from 120 to 400, and an up at 400.
		for (int x = x0 + 20; x <= x1; x += 20) {
			touch(MotionEvent.ACTION_MOVE, x, y);
		}
		touch(MotionEvent.ACTION_UP, x1, y);
	}

	int pixel(int x, int y) {
		// Reads the board's backing bitmap in pixels, not dp.
		return board.getmBitmap().getPixel(x, y);
	}

	void assertBrush(String color, int widthPx, int seekBar) {
		// Across these tests the seek bar holds the width in dp, so its progress is half the pixel
		// width: 10 for 20, 30 for 60, 50 for 100.
		assertEquals(Color.parseColor(color), board.getColor());
		assertEquals(widthPx, board.getStrokeWidth());
		assertEquals(seekBar, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
	}

	AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	Intent nextStarted() {
		// Each call consumes one recorded intent and returns null when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	File pictures() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	/** The PNGs in the public Pictures folder, which the test empties first. */
	File[] saved() {
		return pictures().listFiles((dir, name) -> name.endsWith(".png"));
	}

	void storageMounted(boolean granted) {
		// saveWithoutStorageAlerts never calls this method, which is what makes it see the
		// missing-storage alert.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pictures().mkdirs();
		// Clearing the old PNGs first means saved().length counts only the files written by the
		// current test.
		for (File f : saved()) {
			f.delete();
		}
		if (granted) {
			// Without the grant, a save or send has to request the permission first.
			shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	@Test
	public void opensBoardWithChalkBoxAndTopBarAndWhiteChalk() {
		// The bitmap matches the view's width, so pixel coordinates equal view coordinates.
		assertEquals(board.getWidth(), board.getmBitmap().getWidth());
		assertEquals(BOARD, pixel(100, 100));
		int[] controls = { R.id.e_1, R.id.e_2, R.id.e_3, R.id.e_4, R.id.e_5, R.id.e_6, R.id.eraser, R.id.picker,
				R.id.seekbar, R.id.wv, R.id.send, R.id.back, R.id.clear, R.id.save, R.id.load, R.id.dx,
				R.id.setting, R.id.onoff };
		for (int id : controls) {
			assertTrue(activity.findViewById(id).isShown());
		}
		assertEquals(R.drawable.c_white2, look(R.id.e_1));
		assertEquals(R.drawable.eraser, look(R.id.eraser));
		// The starting brush is white at alpha 0x40 with width 20 px, shown on the seek bar as 10.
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
		// The hex field opens on the current brush colour in the picker's %08x form.
		assertEquals("#40ffffff", hex.getText().toString());

		// Both entries make parsing fail, so after OK the dialog must still show and the brush
		// must keep its colour.
		for (String bad : new String[] {"nothex", ""}) {
			hex.setText(bad);
			find(content, Button.class).performClick();
			assertTrue(picker.isShowing());
			assertEquals(Color.parseColor("#40ffffff"), board.getColor());
		}

		hex.setText("#ff123456");
		find(content, Button.class).performClick();
		assertFalse(picker.isShowing());
		// Once accepted, the colour becomes the brush, and no chalk or the eraser stays selected.
		assertEquals(0xff123456, board.getColor());
		assertChalksIdle();
		assertEquals(R.drawable.eraser, look(R.id.eraser));
	}

	@Test
	public void strokeDrawsIntoTheBoardAndShowsPowder() {
		assertEquals(BOARD, pixel(200, 200));
		stroke(100, 400, 200);
		assertNotEquals(BOARD, pixel(200, 200));
		// A point 100 px below the stroke stays untouched, so the stroke paints only near its own
		// line.
		assertEquals(BOARD, pixel(200, 300));
		LinearLayout powder = activity.findViewById(R.id.layout);
		boolean shown = false;
		// The test requires at least one child of the powder layout to become visible after
		// drawing.
		for (int i = 0; i < powder.getChildCount(); i++) {
			shown |= powder.getChildAt(i).getVisibility() == View.VISIBLE;
		}
		assertTrue(shown);
	}

	@Test
	public void chalkSelectsAndTogglesThick() {
		// The first click selects red at normal width; the second click on the same chalk switches
		// to thick (60 px, bar 30); the third switches back to 20 px.
		activity.findViewById(R.id.e_2).performClick();
		assertEquals(R.drawable.c_red2, look(R.id.e_2));
		assertEquals(R.drawable.c_white, look(R.id.e_1));
		assertBrush("#40ff4444", 20, 10);
		activity.findViewById(R.id.e_2).performClick();
		assertEquals(R.drawable.c_red3, look(R.id.e_2));
		assertBrush("#40ff4444", 60, 30);
		activity.findViewById(R.id.e_2).performClick();
		assertEquals(R.drawable.c_red2, look(R.id.e_2));
		assertBrush("#40ff4444", 20, 10);
	}

	@Test
	public void eraserTakesBoardColourAndWidth50() {
		// Yellow is selected first to show that the eraser clears the chalk selection. The eraser
		// brush is the board colour at alpha 0x20, with width 100 px.
		activity.findViewById(R.id.e_3).performClick();
		activity.findViewById(R.id.eraser).performClick();
		assertEquals(R.drawable.eraser2, look(R.id.eraser));
		assertChalksIdle();
		assertBrush("#20015000", 100, 50);
	}

	@Test
	public void seekBarSetsWidthInDp() {
		((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(25);
		assertEquals(50, board.getStrokeWidth());
	}

	@Test
	public void undoReturnsTheBoardBeforeTheLastStroke() {
		stroke(100, 400, 200);
		stroke(100, 400, 300);
		// Undo removes only the second stroke; the first stroke at y 200 stays.
		activity.findViewById(R.id.back).performClick();
		assertNotEquals(BOARD, pixel(200, 200));
		assertEquals(BOARD, pixel(200, 300));
	}

	@Test
	public void clearButtonAndMenuEmptyTheBoard() {
		stroke(100, 400, 200);
		activity.findViewById(R.id.clear).performClick();
		assertEquals(BOARD, pixel(200, 200));
		stroke(100, 400, 200);
		// The menu2 item clears the board just as the clear button does.
		shadowOf(activity).clickMenuItem(R.id.menu2);
		assertEquals(BOARD, pixel(200, 200));
	}

	@Test
	public void saveButtonAndMenuWritePngToPictures() {
		storageMounted(true);
		activity.findViewById(R.id.save).performClick();
		assertEquals(1, saved().length);
		Bitmap png = BitmapFactory.decodeFile(saved()[0].getPath());
		assertEquals(board.getWidth(), png.getWidth());
		assertEquals(BOARD, png.getPixel(10, 10));
		assertEquals(activity.getString(R.string.save_ok), ShadowToast.getTextOfLatestToast());
		// The first file is deleted so that the menu3 save can be counted on its own.
		saved()[0].delete();
		shadowOf(activity).clickMenuItem(R.id.menu3);
		assertEquals(1, saved().length);
	}

	@Test
	public void saveWithoutPermissionAsksThenSavesOrAlerts() {
		storageMounted(false);
		activity.findViewById(R.id.save).performClick();
		// Request code 123 is recorded, and no file is written while the answer is pending.
		assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(0, saved().length);
		// A granted result performs the save that was waiting.
		activity.onRequestPermissionsResult(123, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		assertEquals(1, saved().length);
		// Empty arrays, as a cancelled request delivers, are treated as refused and produce the
		// fixed alert.
		activity.onRequestPermissionsResult(123, new String[0], new int[0]);
		assertEquals("権限がないため画像を保存することができません", message(latestAlert()));
	}

	@Test
	public void saveWithoutStorageAlerts() {
		activity.findViewById(R.id.save).performClick();
		assertEquals(activity.getString(R.string.no_sdcard), message(latestAlert()));
	}

	/** The host's media store: Robolectric's own gives a blank bitmap, this one decodes the picked image. */
	@Implements(MediaStore.Images.Media.class)
	public static class MediaStoreImages {
		/**
		 * Applies only in a test that names this class in its Config shadows; the resolver hands
		 * back the stream registered for the uri.
		 */
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			return BitmapFactory.decodeStream(resolver.openInputStream(uri));
		}
	}

	@Test
	@Config(shadows = MediaStoreImages.class)
	public void loadFitsThePickedImageCentredAndResetsTheBrush() {
		// A solid red 200x400 PNG is registered as the content of the uri, so the pick result can
		// decode it.
		Bitmap red = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		// Red is selected beforehand so the test can see that loading resets the brush.
		activity.findViewById(R.id.e_2).performClick();

		// Both the menu4 item and the load button start a pick. The first intent is consumed only
		// to check its action, and the second one is answered.
		shadowOf(activity).clickMenuItem(R.id.menu4);
		assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		activity.findViewById(R.id.load).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("image/*", pick.getType());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		idle();

		// 200x400 into the 940x640 display: height fits, scale 1.6, so 320x640 centred at x 310.
		assertEquals(Color.RED, pixel(470, 320));
		// With the image spanning x 310 to 630: 315 lies just inside its left edge, 300 lies left
		// of it, and 635 lies right of it.
		assertEquals(Color.RED, pixel(315, 5));
		assertEquals(BOARD, pixel(300, 320));
		assertEquals(BOARD, pixel(635, 320));
		assertEquals(Color.parseColor("#40ffffff"), board.getColor());
		// After a load the brush is white with width 10 px, not the 20 px it starts with.
		assertEquals(10, board.getStrokeWidth());
	}

	@Test
	public void arrowHidesAndShowsTheControls() {
		Button arrow = activity.findViewById(R.id.onoff);
		// The first click hides both control bars, switches the arrow to its up icon and moves it
		// to the converted y 591; the second click undoes all three, returning it to y 421.
		arrow.performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.menuTop).getVisibility());
		assertEquals(R.drawable.up, look(R.id.onoff));
		assertEquals(Util.getDisplayY(activity, 591), ((RelativeLayout.LayoutParams) arrow.getLayoutParams()).topMargin);
		arrow.performClick();
		assertTrue(activity.findViewById(R.id.menu).isShown());
		assertTrue(activity.findViewById(R.id.menuTop).isShown());
		assertEquals(R.drawable.down, look(R.id.onoff));
		assertEquals(Util.getDisplayY(activity, 421), ((RelativeLayout.LayoutParams) arrow.getLayoutParams()).topMargin);
	}

	@Test
	public void shareSendsTheSavedPngThroughTheChooser() {
		storageMounted(false);
		shadowOf(activity).clickMenuItem(R.id.menu5);
		assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
		nextStarted(); // the permission request
		// Once the recorded permission request is popped nothing else is queued, so no chooser
		// starts without the permission.
		assertNull(nextStarted());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(activity).clickMenuItem(R.id.menu5);
		// With the permission granted, the chooser wraps an ACTION_SEND intent carrying the file
		// uri of the single saved PNG and the app name as text.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals(Uri.fromFile(saved()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void brushListSetsColourWidthAndLook() {
		shadowOf(activity).clickMenuItem(R.id.menu1);
		AlertDialog list = latestAlert();
		assertEquals(6, shadowOf(list).getItems().length);
		// Item 5 is the eraser at width 50, not the 100 the eraser button gives; item 1 is red at
		// width 10, not the 20 the chalk gives.
		shadowOf(list).clickOnItem(5);
		assertEquals(R.drawable.eraser2, look(R.id.eraser));
		assertChalksIdle();
		assertEquals(Color.parseColor("#20015000"), board.getColor());
		assertEquals(50, board.getStrokeWidth());

		shadowOf(activity).clickMenuItem(R.id.menu1);
		shadowOf(latestAlert()).clickOnItem(1);
		assertEquals(R.drawable.c_red2, look(R.id.e_2));
		assertEquals(R.drawable.eraser, look(R.id.eraser));
		assertEquals(Color.parseColor("#40ff4444"), board.getColor());
		assertEquals(10, board.getStrokeWidth());
	}

	@Test
	public void dxButtonAndMenuOpenTheStorePages() {
		activity.findViewById(R.id.dx).performClick();
		// The button opens the market: uri and the menu6 item opens the https form of the same
		// page.
		assertEquals(Uri.parse("market://details?id=com.cydedor.kokuban.dx"), nextStarted().getData());
		shadowOf(activity).clickMenuItem(R.id.menu6);
		assertEquals(Uri.parse("https://market.android.com/details?id=com.cydedor.kokuban.dx"), nextStarted().getData());
	}

	@Test
	public void aboutShowsTheTextWithLinks() {
		activity.findViewById(R.id.setting).performClick();
		AlertDialog about = latestAlert();
		assertEquals(activity.getString(R.string.app_name), shadowOf(about).getTitle().toString());
		// The first child of the dialog's custom view is the text, and its URL spans show that
		// links were made clickable.
		TextView text = (TextView) ((ViewGroup) shadowOf(about).getView()).getChildAt(0);
		assertEquals(activity.getString(R.string.aboutas), text.getText().toString());
		Spanned links = (Spanned) text.getText();
		assertTrue(links.getSpans(0, links.length(), URLSpan.class).length > 0);
		click(about, DialogInterface.BUTTON_POSITIVE);
		assertFalse(about.isShowing());
	}

	@Test
	public void backKeyAsksBeforeEnding() {
		// Back opens a confirmation: the negative button keeps the activity running, and the
		// positive button finishes it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.end_check), message(latestAlert()));
		click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void collaborationMessageOpensTheWebBrowserStorePage() {
		View collaboration = activity.findViewById(R.id.adView);
		// The view must be laid out with a real width, not only marked visible, before the click
		// leads to the alert and then the store intent.
		assertTrue(collaboration.isShown() && collaboration.getWidth() > 0);
		collaboration.performClick();
		assertEquals(activity.getString(R.string.collaboration), message(latestAlert()));
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=info.mocashamo.webbrowser"), store.getData());
	}

	@Test
	public void fitScaleFitsEachOrientation() {
		// Each expected value is the smaller of the first/third and second/fourth ratios. For
		// example, 960/1920 = 0.5 against 640/1600 = 0.4 gives 0.4; the portrait rows swap both
		// pairs and get the same results.
		assertEquals(0.5f, MainActivity.getFitScale(960, 640, 1920, 1080), 1e-6);
		assertEquals(0.4f, MainActivity.getFitScale(960, 640, 1920, 1600), 1e-6);
		assertEquals(0.5f, MainActivity.getFitScale(960, 640, 600, 1280), 1e-6);
		assertEquals(0.5f, MainActivity.getFitScale(640, 960, 1080, 1920), 1e-6);
		assertEquals(0.4f, MainActivity.getFitScale(640, 960, 1600, 1920), 1e-6);
		assertEquals(0.5f, MainActivity.getFitScale(640, 960, 1280, 600), 1e-6);
	}

	@Test
	public void loadImageFileDownsamplesAndFits() throws Exception {
		File file = new File(activity.getCacheDir(), "big.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// 2000x1000 bounded by 500x500 keeps its 2:1 aspect ratio and becomes 500x250; a file that
		// does not decode gives null.
		Bitmap fitted = activity.LoadImageFile(file.getPath(), 500, 500);
		assertEquals(500, fitted.getWidth());
		assertEquals(250, fitted.getHeight());
		File text = new File(activity.getCacheDir(), "not.png");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("not an image".getBytes());
		}
		assertNull(activity.LoadImageFile(text.getPath(), 500, 500));
	}

	@Test
	public void postChecksTheCodeThenUploadsAndRemembersTheName() throws Exception {
		storageMounted(true);
		// The stored name is what prefills the send dialog's name field.
		activity.getSharedPreferences(activity.getPackageName(), 0).edit().putString("name", "Taro").commit();
		try (RecordingServer server = new RecordingServer(activity, 200)) {
			activity.findViewById(R.id.send).performClick();
			Dialog send = ShadowDialog.getLatestDialog();
			EditText name = send.findViewById(R.id.eName);
			assertEquals("Taro", name.getText().toString());
			String code = ((TextView) send.findViewById(R.id.tPass)).getText().toString().trim();
			assertTrue(code.matches("[0-9]{4}"));
			((EditText) send.findViewById(R.id.ePassword)).setText("0" + code);
			send.findViewById(R.id.buttonOK).performClick();
			assertEquals(activity.getString(R.string.no_password), ShadowToast.getTextOfLatestToast());
			assertTrue(send.isShowing());

			name.setText("Hanako");
			((EditText) send.findViewById(R.id.eComment)).setText("flowers");
			((EditText) send.findViewById(R.id.ePassword)).setText(code);
			send.findViewById(R.id.buttonOK).performClick();
			// The progress dialog shows while the upload runs; the test then waits until the send
			// dialog closes.
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			RecordingServer.await(() -> !send.isShowing());
			assertEquals(activity.getString(R.string.contribution_ok), ShadowToast.getTextOfLatestToast());
			assertFalse(progress.isShowing());
			String upload = server.requests.get(0);
			assertTrue(upload.startsWith("/Uploads "));
			for (String field : new String[] { "uuid", "local", "model", "name", "comment", "packageName" }) {
				assertTrue(field, upload.contains("name=\"" + field + "\""));
			}
			assertTrue(upload.contains("Hanako") && upload.contains("flowers") && upload.contains("com.cydedor.kokuban"));
			assertTrue(upload.contains("name=\"upfile\"") && upload.contains("\u0089PNG"));
			// The name that was posted replaces the stored one.
			assertEquals("Hanako", activity.getSharedPreferences(activity.getPackageName(), 0).getString("name", ""));
		}
	}

	/** Opens the send dialog and confirms it with its own code; returns it. */
	Dialog postWithTheRightCode() {
		activity.findViewById(R.id.send).performClick();
		Dialog send = ShadowDialog.getLatestDialog();
		((EditText) send.findViewById(R.id.ePassword)).setText(((TextView) send.findViewById(R.id.tPass)).getText().toString().trim());
		send.findViewById(R.id.buttonOK).performClick();
		return send;
	}

	/** Waits for the failure toast; the send dialog stays and the progress dialog goes. */
	void assertPostFailed(Dialog send) throws InterruptedException {
		// This is taken before waiting, while the progress dialog is still the latest dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		String failed = activity.getString(R.string.contribution_ng);
		RecordingServer.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertTrue(send.isShowing());
		assertFalse(progress.isShowing());
	}

	@Test
	public void failedPostKeepsTheSendDialog() throws Exception {
		storageMounted(false);
		// The server answers 500, so the second attempt, which does reach it, still fails.
		try (RecordingServer server = new RecordingServer(activity, 500)) {
			// Without storage permission there is no drawing to send: it asks, and posts nothing.
			assertPostFailed(postWithTheRightCode());
			assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
			assertTrue(server.requests.isEmpty());

			// Without this reset the second wait would match the first failure's toast at once.
			ShadowToast.reset();
			shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			assertPostFailed(postWithTheRightCode());
			assertEquals(1, server.requests.size());
		}
	}

	@Test
	public void unwritablePicturesFolderIsNeitherSavedNorPosted() throws Exception {
		storageMounted(true);
		File folder = pictures();
		// Pictures is replaced by a link to /proc, so the PNG cannot be written: save shows no
		// toast, and the post fails before any request is sent.
		folder.delete();
		// No one, root included, can create a file in /proc.
		Files.createSymbolicLink(folder.toPath(), Paths.get("/proc"));
		try (RecordingServer server = new RecordingServer(activity, 200)) {
			activity.findViewById(R.id.save).performClick();
			assertNull(ShadowToast.getTextOfLatestToast());
			assertPostFailed(postWithTheRightCode());
			assertTrue(server.requests.isEmpty());
		} finally {
			// Deleting the link leaves /proc alone and lets a later test create the folder again.
			folder.delete();
		}
	}
}
