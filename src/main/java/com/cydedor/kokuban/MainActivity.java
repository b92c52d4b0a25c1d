/*
 * Runs a landscape chalkboard screen. onCreate sizes and places the chalk box, the top toolbar and
 * the drawing view, then wires the buttons so that chalk, eraser, color picker, seek bar and menu
 * all feed color and stroke width into MyView, while mId and mSize remember the current pick.
 * Saving goes through saveToFile, which checks storage and permission before saveImage writes the
 * canvas as PNG; sharing and uploading reuse that file. An upload runs onDialogOK, then run on a
 * worker thread, then the handler, which posts the file and device fields. Picked images come back
 * in onActivityResult and are scaled with getFitScale before reaching the canvas.
 */
package com.cydedor.kokuban;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cydedor.colorpicker.ColorPickerDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends Activity implements DialogCallback, Runnable {
	/**
	 * Same object as this, kept for use inside the anonymous listeners; onDestroy sets it to null.
	 */
	private MainActivity mActivity;
	private MyView view;
	private LinearLayout layout;
	private RelativeLayout mLayout;
	private RelativeLayout mLayoutTop;

	/**
	 * Send dialog; it is dismissed and cleared only when an upload succeeds, so a failed upload
	 * leaves it open for another try.
	 */
	private SendDialog dlg;

	private String[] color_list;
	private String[] width_list;
	/**
	 * Color string last taken from color_list by the menu's brush list.
	 */
	private String value;

	/**
	 * Brush color of the last chalk chosen by button; the color picker and the menu do not update
	 * it.
	 */
	private int mColor;
	/**
	 * Brush size before density scaling: 10 or 30 for chalk, 50 for the eraser, or the seek bar's
	 * progress.
	 */
	private int mSize;
	/**
	 * Index of the selected chalk, or -1 for the eraser; a tap on the chalk with this index
	 * toggles its thickness.
	 */
	private int mId;

	/**
	 * Request code for the image picker; onActivityResult ignores results with any other code.
	 */
	private int REQUEST_CODE = 110100;
	/**
	 * Request code that onRequestPermissionsResult answers by saving the canvas.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 123;
	/**
	 * True while the chalk box and the toolbar are visible.
	 */
	private boolean mFlg = true;
	/**
	 * Index i in chalk, chalkGazou, chalkGazou2, chalkGazou3 and chalkColor names the same chalk,
	 * so all five arrays must keep the same length and order.
	 */
	private int[] chalk = { R.id.e_1, R.id.e_2, R.id.e_3, R.id.e_4, R.id.e_5,
			R.id.e_6 };
	/**
	 * Image of each chalk when it is not selected.
	 */
	private int[] chalkGazou = { R.drawable.c_white, R.drawable.c_red,
			R.drawable.c_yellow, R.drawable.c_green, R.drawable.c_blue,
			R.drawable.c_brown };
	/**
	 * Image of the selected chalk at thin size.
	 */
	private int[] chalkGazou2 = { R.drawable.c_white2, R.drawable.c_red2,
			R.drawable.c_yellow2, R.drawable.c_green2, R.drawable.c_blue2,
			R.drawable.c_brown2 };
	/**
	 * Image of the selected chalk at thick size.
	 */
	private int[] chalkGazou3 = { R.drawable.c_white3, R.drawable.c_red3,
			R.drawable.c_yellow3, R.drawable.c_green3, R.drawable.c_blue3,
			R.drawable.c_brown3 };
	/**
	 * Brush color per chalk, parsed with Color.parseColor when that chalk is chosen.
	 */
	private String[] chalkColor = { "#40ffffff", "#40ff4444", "#40ffff44",
			"#4044ff44", "#400095d9", "#40ffc673" };
	/**
	 * Maps each chalk button id to its index in the arrays above, filled in onCreate.
	 */
	private Map<Integer, Integer> map;
	protected List<ImageView> mImageViewList = new ArrayList<ImageView>();
	protected SparseArray<Bitmap> mBitmapList = new SparseArray<Bitmap>();

	/**
	 * Worker started by onDialogOK; it only waits briefly and then signals the handler.
	 */
	private Thread thread;
	private ProgressDialog progressDialog = null;

	/**
	 * Display size read at the end of onCreate; onActivityResult fits picked images into it.
	 */
	private int disp_w;
	private int disp_h;
	/**
	 * Name and comment from the send dialog, kept for the handler that runs the upload.
	 */
	private String eName;
	private String eComment;
	private String sendFname;

	private Uri imageUri;

	/**
	 * Request code for the permission request made at startup.
	 */
	static final int REQUEST_SD_CODE = 1;

	@SuppressLint("WrongViewCast")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		//画面サイズを柔軟に変化させるため、画面のオリエンテーションを固定する
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		//参照用のアクティビティ変数にthisを入れる
		mActivity = this;

		// This layout is handed to MyView.setPowder below.
		layout = (LinearLayout) findViewById(R.id.layout);

		//画像を置くアンカーの大きさを960x640にする(本来の画像サイズに戻す)
		Util.SUPPORTSIZEX = 960;
		// Sizes below are given against 960x640; for example the chalk box at y 470 with height
		// 170 ends at 640.
		Util.SUPPORTSIZEY = 640;
		Util.setImageSize(this, R.id.container, 960, 640);

		//外部ストレージの書き込み権限を取得
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The answer comes back with REQUEST_SD_CODE, which onRequestPermissionsResult does
			// not act on.
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_SD_CODE);
		}

		//960x170　CHALK BOX表示用
		mLayout = (RelativeLayout) findViewById(R.id.menu);
		// Chalk box strip, 960x170, along the bottom from y 470.
		Util.setImageSize(this, mLayout, 960, 170);
		Util.setPosition(this, mLayout, 0, 470);

		//読み込み、保存用のButtonを配置
		mLayoutTop = (RelativeLayout) findViewById(R.id.menuTop);
		Util.setImageSize(this, mLayoutTop, 960, 100);
		// Toolbar strip, 960x100, along the top.
		Util.setPosition(this, mLayoutTop, 0, 00);

		//CHALK BOXの表示HIDE切り替えボタン設置
		Button onOffButton = (Button) findViewById(R.id.onoff);
		onOffButton.setBackgroundResource(R.drawable.down);
		Util.setImageSize(this, onOffButton, 50, 50);
		// At y 421 the 50-high toggle sits just above the chalk box at 470.
		Util.setPosition(this, onOffButton, 0, 421);
		onOffButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Button onOffButtonSub = (Button) findViewById(R.id.onoff);
				// Hiding both strips moves the toggle to y 591, so it rests at the bottom edge
				// (591 + 50 = 641); showing them puts it back at 421.
				if (mFlg) {
					mLayout.setVisibility(View.INVISIBLE);
					mLayoutTop.setVisibility(View.INVISIBLE);
					mFlg = false;
					Util.setPosition(mActivity, onOffButtonSub, 0, 591);
					onOffButtonSub.setBackgroundResource(R.drawable.up);
				} else {
					mLayout.setVisibility(View.VISIBLE);
					mLayoutTop.setVisibility(View.VISIBLE);
					mFlg = true;
					Util.setPosition(mActivity, onOffButtonSub, 0, 421);
					onOffButtonSub.setBackgroundResource(R.drawable.down);
				}
			}

			public void onTouchEvent(MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				int action = event.getAction();
			}
		});

		//WebVIew用のボタン設置
		Button wvButton = (Button) findViewById(R.id.wv);
		wvButton.setBackgroundResource(R.drawable.i_wv);
		Util.setImageSize(this, wvButton, 80, 80);
		Util.setPosition(this, wvButton, 18, 10);
		wvButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,WebViewActivity.class);
				startActivity(intent);
			}
		});

		//CGMへの送信ボタン設置
		Button sendButton = (Button) findViewById(R.id.send);
		sendButton.setBackgroundResource(R.drawable.i_send);
		Util.setImageSize(this, sendButton, 80, 80);
		Util.setPosition(this, sendButton, 128, 16);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prefills the dialog with the name that the upload handler stored after the last
				// send.
				SharedPreferences pref = getSharedPreferences( getPackageName(),MODE_PRIVATE );
				String name = pref.getString( "name" ,"" );
				// Kept in a field so that a successful upload can dismiss it.
				dlg = new SendDialog(MainActivity.this, mActivity,name);
				dlg.show();
			}
		});

		//アプリ固有なリソースからの文字リストの取得
		color_list = getResources().getStringArray(R.array.color_list);
		// color_list and width_list are indexed in parallel; the first entries set the starting
		// brush below, and chalkColor[0] later replaces that color.
		width_list = getResources().getStringArray(R.array.width_list);

		//なぞ描きくMyViewインスタンスの取得
		view = (MyView) findViewById(R.id.myview);
		//初期ブラシは「白」に設定
		view.setColor(Color.parseColor(color_list[0]));
		//初期ブラシの大きさを設定
		view.setStrokeWidth(Integer.parseInt(width_list[0]));

		//キャンバスの大きさを960x640にする
		Util.setImageSize(this, view,960, 640);

		//線を書いたときの液だれをエフェクトの表示用Viewを設定
		view.setPowder(layout);

		//チョークボタンの表示と、クリックでブラシを変える
		//この時点ではチョーク6本の表示のみ
		map = new HashMap<Integer, Integer>();
		// Registers each button's id with its index and places the chalks 50 apart from x 0 at y
		// 70; being 60 wide, neighbours overlap by 10, and the sixth sits at x 250.
		for (int i = 0; i < chalk.length; i++) {
			Button b = (Button) findViewById(chalk[i]);
			map.put(chalk[i], i);
			b.setBackgroundResource(chalkGazou[i]);
			Util.setImageSize(this, b, 60, 100);
			Util.setPosition(this, b, i * 50, 70);
			b.setOnClickListener(new OnClickListener() {
				// A chalk tap resets every image, marks the tapped chalk, sets its color and works
				// out its size.
				public void onClick(View view) {

					// 全てのchalkを一旦全てのchalkを白にしておく
					for (int i = 0; i < chalk.length; i++) {
						// Resets every chalk to its plain image so that only the tapped one shows
						// as selected.
						Button btn = (Button) mActivity.findViewById(chalk[i]);
						btn.setBackgroundResource(chalkGazou[i]);
					}

					// 消しゴムボタンの消しゴムを白に
					Button eb = (Button) findViewById(R.id.eraser);
					eb.setBackgroundResource(R.drawable.eraser);

					// クリックされたchalkボタンの絵柄を変更する（選択中の絵柄へ）
					int id = map.get(view.getId());
					// Only chalk buttons get this listener, so their ids are always in the map.
					Button btn = (Button) view;
					btn.setBackgroundResource(chalkGazou2[id]);

					// 重要！ 選択ブラシの色をこれで設定
					MainActivity.this.view.setColor(Color.parseColor(chalkColor[id]));

					// ブラシの色を保持する
					mColor = Color.parseColor(chalkColor[id]);

					// 本来のチョークサイズと色の決定　色がかわったり、同じチョークを選択し直したら太くする
					if (mId == id) {
						// Tapping the selected chalk toggles 10 and 30; any other chalk, or a size
						// set by the seek bar, gives 10. For example, white at 10 tapped again
						// becomes 30 with the thick image, and a third tap returns to 10.
						if (mSize == 10) {
							mSize = 30;
							btn.setBackgroundResource(chalkGazou3[id]);
						} else {
							mSize = 10;
						}
					} else {
						mSize = 10;
					}

					// 端末のdensity取得
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					// Sizes are kept in dp-like units and multiplied by density for pixels.
					float scale = metrics.density;

					// 選択ブラシの太さを設定（第1引数はピクセル）・・・目的：端末に依存しない太さ
					final int size = (int) (mSize * scale);
					// With mSize 30 and density 2.0, the stroke is 60 pixels.
					MainActivity.this.view.setStrokeWidth(size);

					// 選択したチョークのidを保持する
					mId = id;

					// 選択に応じたシークバーの位置調整
					SeekBar sb = (SeekBar) findViewById(R.id.seekbar);
					// When the value changes, setProgress calls the seek bar listener, which
					// recomputes the same scaled width from mSize.
					sb.setProgress(mSize);
				}
			});
		}

		//初期はチョークの白を選択
		Button tmp = (Button) mActivity.findViewById(R.id.e_1);
		// At start white is selected with size 10, which matches mId 0 and mSize 10, so the first
		// tap on white makes it thick.
		tmp.setBackgroundResource(chalkGazou2[0]);

		// ブラシの色のセット
		view.setColor(Color.parseColor(chalkColor[0]));

		// 標準の太さ10
		mSize = 10;
		// This unscaled width is replaced by the density-scaled width a few lines below.
		view.setStrokeWidth(10);

		// 初期のブラシはid:0
		mId = 0;

		// 0番目の色が標準ブラシの色
		mColor = Color.parseColor(chalkColor[0]);

		// 端末のdensity取得
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float scale = metrics.density;

		// 端末の密度に密度に合わせたブラシの太さ設定（第1引数はピクセル）
		final int size = (int) (mSize * scale);
		view.setStrokeWidth(size);

		// 太さに応じたSeekBarの位置調整(初期化)
		SeekBar sb = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar listener is attached later in onCreate, so this call runs no listener.
		sb.setProgress(mSize);

		// 消しゴム
		Button eraser = (Button) findViewById(R.id.eraser);
		eraser.setBackgroundResource(R.drawable.eraser);
		// ↓size adjast
		Util.setImageSize(this, eraser, 60, 100);
		// Eraser placed at x 305, right of the sixth chalk at 250.
		Util.setPosition(this, eraser, 305, 70);

		eraser.setOnClickListener(new OnClickListener() {
			// The eraser is a brush with a fixed color at size 50; mId -1 makes the next chalk tap
			// count as a change, so that chalk starts at size 10.
			public void onClick(View view) {

				// 全てのchalkを一旦全てのchalkを白にしておく
				for (int i = 0; i < chalk.length; i++) {
					Button btn = (Button) mActivity.findViewById(chalk[i]);
					btn.setBackgroundResource(chalkGazou[i]);
				}

				// 消しゴムボタンの消しゴムを変えておく
				Button btn = (Button) view;
				btn.setBackgroundResource(R.drawable.eraser2);

				// ↓色
				String chalkcolor = "#20015000";
				// ブラシの色の設定
				MainActivity.this.view.setColor(Color.parseColor(chalkcolor));

				// 消しゴムの太さ
				mSize = 50;
				// ↓サイズ
				MainActivity.this.view.setStrokeWidth(mSize);

				// 選択したチョークのidを保持する(消しゴムの場合は-1)
				mId = -1;

				// 端末のdensity取得
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				float scale = metrics.density;

				// 消しゴムの場合は申し訳程度に50位か・・・(端末の密度に依存しない)
				final int size = (int) (mSize * scale);
				// With density 2.0 the eraser is 100 pixels wide.
				MainActivity.this.view.setStrokeWidth(size);

				// 太さに応じたSeekBarの位置調整
				SeekBar sb = (SeekBar) findViewById(R.id.seekbar);
				// Moves the seek bar to 50, so dragging it later changes the eraser's width.
				sb.setProgress(mSize);
			}
		});

		// 戻るボタンの作成
		Button back = (Button) findViewById(R.id.back);
		back.setBackgroundResource(R.drawable.back);
		Util.setImageSize(this, back, 64, 64);
		Util.setPosition(this, back, 385, 10);

		back.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// 戻るボタンを押したときMyViewのsetBackDrawを呼ぶ
				MyView msv = MainActivity.this.view;
				msv.setBackDraw();
			}
		});

		// すべて消去ボタンの作成
		Button clear = (Button) findViewById(R.id.clear);
		clear.setBackgroundResource(R.drawable.i_clear);
		Util.setImageSize(this, clear, 64, 64);
		Util.setPosition(this, clear, 470, 12);

		clear.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// すべて消去ボタンを押したとき消去処理
				MyView msv = MainActivity.this.view;
				msv.clear();
			}
		});

		// 画像保存ボタンの作成
		Button save = (Button) findViewById(R.id.save);
		save.setBackgroundResource(R.drawable.i_save);
		Util.setImageSize(this, save, 64, 64);
		Util.setPosition(this, save, 550, 10);

		save.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// 画像保存ボタンを押したとき保存処理
				saveToFile(1);
			}
		});

		// 画像読込ボタンの作成
		Button load = (Button) findViewById(R.id.load);
		load.setBackgroundResource(R.drawable.i_load);
		Util.setImageSize(this, load, 64, 64);
		Util.setPosition(this, load, 630, 10);

		load.setOnClickListener(new OnClickListener() {
			// The chosen image comes back in onActivityResult under REQUEST_CODE.
			public void onClick(View view) {
				// 画像読込ボタンを押したとき読込処理

				// （インテントの作成）
				Intent intent = new Intent(Intent.ACTION_PICK);

				// （これから選択肢を出す、ぞ〜）
				intent.setType("image/*");

				// （で、どこに？）
				startActivityForResult(intent, REQUEST_CODE);
			}
		});

		// kokubanDXボタンの作成
		Button dx = (Button) findViewById(R.id.dx);
		dx.setBackgroundResource(R.drawable.i_dx);
		Util.setImageSize(this, dx, 64, 64);
		Util.setPosition(this, dx, 790, 10);

		dx.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// kokubanDXのインストールページを開く

				// 「マーケットで"kokubanDX"のページを開く」という命令を作成
				Uri uri = Uri.parse("market://details?id=com.cydedor.kokuban.dx");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				startActivity(intent);
			}
		});

		// 設定ボタンの作成
		Button setting = (Button) findViewById(R.id.setting);
		setting.setBackgroundResource(R.drawable.i_setting);
		// ↓size adjast
		Util.setImageSize(this, setting, 64, 64);
		Util.setPosition(this, setting, 880, 10);

		setting.setOnClickListener(new OnClickListener() {
			// Shows the about text in a scrolling dialog with web and mail links made clickable.
			public void onClick(View view) {
				// 設定ボタンを押したときの処理

				// （表示するTextViewの作成）
				TextView textView = new TextView(MainActivity.this);

				// （その設定）
				textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
				textView.setText(getString(R.string.aboutas));

				// （画面スクロールをするための部品）
				ScrollView scrollView = new ScrollView(MainActivity.this);

				// （部品にTextViewを追加）
				scrollView.addView(textView);

				// （ダイアログ表示）
				Builder builder = new AlertDialog.Builder(MainActivity.this)
						.setTitle(R.string.app_name).setView(scrollView);
				// setResult matters only if this activity was started for a result; the button
				// also closes the dialog.
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							// 「OK」ボタン押したときの処理
							public void onClick(DialogInterface dialog,
									int which) {
								// 指定の呼び出し先にに返る
								setResult(Activity.RESULT_OK);
							}
						});
				builder.create().show();
			}
		});

		// カラーピッカーボタンの作成
		final ImageView picker = (ImageView) findViewById(R.id.picker);
		picker.setBackgroundResource(R.drawable.i_picker);
		Util.setImageSize(this, picker, 80, 80);
		Util.setPosition(this, picker, 390, 95);

		picker.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// pickerボタンを押したとき処理

				// （現在のブラシの色を取得）
				int tmpcolor = MainActivity.this.view.getColor();
				// （切り替えダイアログの作成）
				ColorPickerDialog colorPickerDialog = new ColorPickerDialog(
						MainActivity.this, tmpcolor);

				// 16進数入力フィールドを使用する
				colorPickerDialog.setHexValueEnabled(true);
				// アルファスライダーを表示する
				colorPickerDialog.setAlphaSliderVisible(true);

				// A picked color clears the chalk and eraser images but leaves mId and mSize as
				// they were, so a tap on the last chosen chalk still toggles its thickness.
				colorPickerDialog
						.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
							// 色が選択されたとき
							public void onColorChanged(int color) {
								// もし、万が一チョークボタンの何かが選択されていたなら全て無選択にする
								for (int i = 0; i < chalk.length; i++) {
									Button btn = (Button) mActivity
											.findViewById(chalk[i]);
									btn.setBackgroundResource(chalkGazou[i]);
								}
								// 消しゴムボタンの消しゴムを変えておく
								Button btn = (Button) findViewById(R.id.eraser);
								btn.setBackgroundResource(R.drawable.eraser);

								// ブラシの色の設定
								MainActivity.this.view.setColor(color);
							}
						});
				colorPickerDialog.show();

			}
		});
		//seekバーの配置とリスナー設定
		SeekBar sb2 = (SeekBar) findViewById(R.id.seekbar);
		// Only the position is set here; the seek bar keeps its size from the layout.
		Util.setPosition(this, sb2, 490, 105);
		sb2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// 端末のdensity取得
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				float scale = metrics.density;
				// Progress becomes mSize, so a later tap on the selected chalk sees a size other
				// than 10 (for example 20) and returns it to 10.
				mSize = progress;

				// 端末の密度に密度に合わせたブラシの太さ設定（第1引数はピクセル）
				final int size = (int) (mSize * scale);

				view.setStrokeWidth(size);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		final ImageView adView = (ImageView) findViewById(R.id.adView);
		// Tapping this image opens the collaboration dialog.
		adView.setOnClickListener(new CollaborationClickListener(this));
		final PackageManager pkgManager = getPackageManager();

		final List<ApplicationInfo> packageList = pkgManager
				.getInstalledApplications(0);

		// ディスプレイサイズを取得
		WindowManager manager = getWindow().getWindowManager();
		
		// ここでDisplayをつくってやる
		Display display = manager.getDefaultDisplay();

		// そしてDisplayから幅と高さを取得する
		disp_w = display.getWidth();
		// Width and height of the default display, in pixels.
		disp_h = display.getHeight();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.menu1:
			// 選択肢の一覧
			new AlertDialog.Builder(this).setTitle(R.string.select)
					.setItems(R.array.item_list,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 一度全てのブラシを白くして
									for (int i = 0; i < chalk.length; i++) {
										Button btn = (Button) mActivity
												.findViewById(chalk[i]);
										btn.setBackgroundResource(chalkGazou[i]);
									}
									// Widths in both branches are not scaled by density, and the
									// lines after the branches then set color and width from
									// color_list and width_list for every item, so these branches
									// chiefly update the images, mSize and mId.
									if (which == 5) {
										// 消しゴムボタンの消しゴムを変えておく
										Button btn = (Button) findViewById(R.id.eraser);
										btn.setBackgroundResource(R.drawable.eraser2);

										String chalkcolor = "#20015000";
										view.setColor(Color
												.parseColor(chalkcolor));

										mSize = 50;
										view.setStrokeWidth(mSize);
										mId = -1;
									} else {
										// 消しゴムボタンの消しゴムを変えておく
										Button btn = (Button) findViewById(R.id.eraser);
										btn.setBackgroundResource(R.drawable.eraser);

										// それ以外はチョークの色
										btn = (Button) findViewById(chalk[which]);
										btn.setBackgroundResource(chalkGazou2[which]);

										view.setColor(Color
												.parseColor(chalkColor[which]));

										// Same thin and thick toggle as a chalk button tap.
										if (mId == which) {
											if (mSize == 10) {
												mSize = 30;
												btn.setBackgroundResource(chalkGazou3[which]);
											} else {
												mSize = 10;
											}
										} else {
											mSize = 10;
										}

										view.setStrokeWidth(mSize);
										mId = which;
									}

									value = color_list[which];

									view.setColor(Color.parseColor(value));

									view.setStrokeWidth(Integer
											.parseInt(width_list[which]));

								}
							}).show();
			break;
		case R.id.menu2:
			// すべて消去
			view.clear();
			break;
		case R.id.menu3:
			// 画像保存
			saveToFile(1);
			break;
		case R.id.menu4:
			// 画像読み込み

			// （インテントの作成）
			Intent intent = new Intent(Intent.ACTION_PICK);
			// （これから選択肢を出す、ぞ!）
			intent.setType("image/*");
			// （で、どこに？）
			startActivityForResult(intent, REQUEST_CODE);
			break;
		// Shares the saved PNG through a chooser; a null file ends the action with no chooser.
		case R.id.menu5:

			// ＳＮＳ投稿
			final File tmpFile = saveToFile(0);
			// null: permission is being asked for, or nothing could be saved
			if (tmpFile == null) {
				break;
			}

			// Intentの作成
			Intent sendIntent = new Intent(Intent.ACTION_SEND);

			//パーミッション設定
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// 写真(アートワーク)を添付
			sendIntent.setType("image/png");
			// Hands over a file URI, and the flag above grants read access to whichever app
			// receives it.
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmpFile));

			// ＳＮＳにPOSTするメッセージを追加
			sendIntent.putExtra(Intent.EXTRA_TEXT, "" + getString(R.string.app_name));
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Intent実行
			startActivity(Intent.createChooser(sendIntent,getString(R.string.select_share)));
			break;
		case R.id.menu6:
			// kokubanDXのインストールページへ

			// 「マーケットで"kokubanDX"のページを開く」という命令を作成
			final Uri APPURI = Uri.parse("https://market.android.com/details?id=com.cydedor.kokuban.dx");
			final Intent installIntent = new Intent(Intent.ACTION_VIEW, APPURI);

			startActivity(installIntent);
			break;
		default:
			Toast.makeText(getApplicationContext(), "menu error",Toast.LENGTH_SHORT).show();
		}

		// Returns true for every item, including an unknown id after the error toast.
		return true;
	}

	//ファイル保存の処理
	public File saveToFile(int num){
		// Returns null when storage is not mounted (after a notice), when the write permission is
		// missing (after asking for it) or when saveImage fails. num goes to saveImage: 2 gives
		// the upload-sized file, any other value shows the saved toast.
		File ret = null;
		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED)) {

			if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// The grant is handled in onRequestPermissionsResult, which saves with argument 1,
				// so a share or upload that caused the request does not carry on.
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_WRITE_EXTERNAL_STORAGE);
			}else{
				ret = saveImage(num);
			}
		} else {
			new AlertDialog.Builder(this).setMessage(R.string.no_sdcard)
					.setPositiveButton("OK", null).show();
		}
		return ret;
	}

	// Android 端末の「戻る」ボタンを制御する
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back opens a yes/no dialog instead of going to super; only Yes calls finish, and No just
		// closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 確認ダイアログ表示

			Builder builder;

			builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.end_check));

			builder.setPositiveButton(this.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

			builder.setNegativeButton(this.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			builder.create();

			// ダイアログを表示
			builder.show();

			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	// （選択されたものを処理）
	@Override
	protected void onActivityResult(final int requestCode,final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// （リクエストコードが違うなら何もしない）
		if (requestCode != REQUEST_CODE) {
			// Results from other requests are ignored here.
			return;
		}

		// （データが無いなら何もしない）
		if (intent != null) {
		} else {
			// A cancelled pick returns no intent.
			return;
		}

		Uri uri = intent.getData();
		final ContentResolver cr = this.getContentResolver();
		Bitmap bmp = null;

		if (uri != null) {
			// Any failure, such as an unreadable image, is printed and leaves the canvas
			// unchanged.
			try {

				// 画像を取り出す
				bmp = Media.getBitmap(cr, uri);

				// リサイズ
				final int width = bmp.getWidth();
				final int height = bmp.getHeight();

				// With a 1920x1080 display and a 4000x3000 image the width scale 0.48 would make
				// it 1440 high, so 1080/3000 = 0.36 is used, giving 1440x1080.
				final float fitScale = getFitScale(disp_w, disp_h, width, height);

				final Matrix matrix = new Matrix();
				matrix.postScale(fitScale, fitScale);
				Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, width, height,	matrix, true);

				// The scaled image goes to the canvas through setmBitmap.
				view.setmBitmap(bitmap);

				// The brush goes back to the first list entries unscaled, while mId, mSize and the
				// chalk images stay unchanged.
				view.setColor(Color.parseColor(color_list[0]));
				view.setStrokeWidth(Integer.parseInt(width_list[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * ファイルから画像を読み込んでビットマップインスタンスを取得する
	 *
	 * @param path 読み込むファイルのパス
	 * @param width 一時短縮保存されるBitmap最大幅
	 * @param height 一時短縮保存されるBitmap最大高さ
	 * @return 読み込んだビットマップ。読み込めなかった場合はnull
	 */
	public Bitmap LoadImageFile(String path, int width, int height){
		// Decodes in two steps: first only the bounds, then a subsampled decode that is scaled to
		// fit width by height; returns null when the size is unknown or decoding fails.
		Bitmap ret = null;
		BitmapFactory.Options opt = null;

		opt = new BitmapFactory.Options();

		// With inJustDecodeBounds only outWidth and outHeight are filled, and no pixels are
		// allocated.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);

		int wi = opt.outWidth;
		int hi = opt.outHeight;

		int resize = 1024*1024; //1M Pixel

		// A zero width or height means the bounds could not be read, so null is returned.
		if( wi != 0 && hi != 0) {
			int ss =1;

			if( (wi * hi) > resize) {
				double s = wi * hi;
				// Sample size is the square-root ratio to 1M pixels, plus one, truncated:
				// 4000x3000 is 12,000,000 pixels, ratio about 11.44, root about 3.38, so 4,
				// decoding near 1000x750.
				ss = (int)(Math.sqrt(s / resize) + 1.0);
			}

			opt.inJustDecodeBounds = false;
			opt.inSampleSize = ss;
			Bitmap tempBmp = BitmapFactory.decodeFile(path, opt);

			if( tempBmp != null) {
				wi = tempBmp.getWidth();
				hi = tempBmp.getHeight();

				// The decoded image is then scaled to fit the width by height box, keeping its
				// aspect.
				final float scale = getFitScale(width, height, wi, hi);

				final Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				ret = Bitmap.createBitmap(tempBmp, 0, 0, wi, hi, matrix, true);
			}
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the drawables of the whole view tree under the container.
		cleanupView(findViewById(R.id.container));
		mActivity = null;
		map.clear();

		// Clears the chalk buttons' images and listeners; the anonymous listeners refer to this
		// activity.
		for(int i = 0;i < chalk.length;i++)
		{
			Button b = (Button) findViewById(chalk[i]);
			b.setBackgroundDrawable(null);
			b.setOnClickListener(null);
		}
	}

	/**
	 * Clears the drawables a view type holds, then every view's background, and recurses through
	 * ViewGroups so that a whole tree is handled from its root.
	 */
	public static final void cleanupView(View view) {
		if(view instanceof Button) {
			((Button)view).setBackgroundDrawable(null);
		}
		else if(view instanceof ImageView) {
			((ImageView)view).setImageDrawable(null);
		}
		else if(view instanceof SeekBar){
			((SeekBar) view).setProgressDrawable(null);
			((SeekBar) view).setThumb(null);
		}

		view.setBackgroundDrawable(null);

		if(view instanceof ViewGroup){
			ViewGroup vg = (ViewGroup)view;
			int len = vg.getChildCount();
			for(int i=0; i < len; i++){
				cleanupView(vg.getChildAt(i));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	//実際のデータ投稿部分　ここから
	@Override
	public void onDialogOK(String eName, String eComment) {
		// Shows a spinner, keeps name and comment in fields, and starts the worker; the upload
		// itself happens in the handler, which dismisses the spinner.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.communication));
		progressDialog.setMessage(getString(R.string.submitted));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		this.eName=eName;
		this.eComment=eComment;

		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Waits 100 ms on the worker thread and then posts message 0; all upload work runs in
	 * handleMessage.
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		handler.sendEmptyMessage(0);
	}

	/**
	 * Created with the activity, so handleMessage runs on the main thread and may touch views and
	 * dialogs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			File file;
			// 各種設定値を入れる

			// 初期化
			final String PREF_NAME="name";

			// インスタンスを取得する
			final SharedPreferences pref = getSharedPreferences( getPackageName(),MODE_PRIVATE );

			// Editorを取得する(Editor は Preferences データを変更するためのI/F クラス)
			final SharedPreferences.Editor editor = pref.edit();
			// Storing the name makes the next send dialog open with it.
			editor.putString( PREF_NAME, eName);
			// 変更を保存
			editor.commit();

			// Http通信用
			final RequestParams params = new RequestParams();

			// 画像の取得
			file = saveToFile(2);
			// No drawing to send (permission is being asked for, or it could not be saved): fail
			// as a failed upload does, and keep the send dialog.
			if (file == null) {
				Toast.makeText(getApplicationContext(),getString(R.string.contribution_ng),Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				progressDialog = null;
				return;
			}
			// saveToFile(2) gave a PNG whose longest side is at most 2048; if the file cannot be
			// opened the error is printed and the post goes on without it.
			try {
				params.put("upfile", file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			// 端末識別用UUIDを取得
			String uuid=pref.getString( "uuid" ,"" );

			// 空ならば・・・
			if(uuid.equals("")) {
				// 新規UUID取得
				uuid = UUID.randomUUID().toString();

				// Editorを取得する(Editor は Preferences データを変更するためのI/F クラス)
				final SharedPreferences.Editor tempEditor = pref.edit();
				// The device id is generated once and stored, so later uploads send the same
				// value.
				tempEditor.putString( "uuid", uuid);
				// 変更を保存
				tempEditor.commit();
			}

			// 名前を取得
			final String ainame=pref.getString( "name" ,"" );

			// 地域取得
			final String local=Locale.getDefault().toString();

			// パッケージ名
			final String packageName=getPackageName();

			// 端末モデル
			final String model = Build.MODEL;

			params.put("uuid", uuid);
			params.put("local", local);
			params.put("model", model);
			params.put("name", ainame);
			params.put("comment", eComment);
			params.put("packageName", packageName);

			final AsyncHttpClient httpClient = new AsyncHttpClient();

			// Posts to the resource URL plus "/Uploads". Success closes the spinner and the send
			// dialog; failure closes only the spinner, keeping the dialog for another try.
			httpClient.post(getString(R.string.mpict_url)+"/Uploads",params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							Toast.makeText(getApplicationContext(),getString(R.string.contribution_ok),Toast.LENGTH_SHORT).show();
							progressDialog.dismiss();
							progressDialog = null;
							dlg.dismiss();
							dlg = null;
						}
						@Override
						public void onFailure(Throwable error, String content) {
							Toast.makeText(getApplicationContext(),getString(R.string.contribution_ng),Toast.LENGTH_SHORT).show();
							progressDialog.dismiss();
							progressDialog = null;
						}
			});
		}
	};
	//ここまで

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the save permission request is handled: a grant saves the canvas with the saved
		// toast, and a refusal shows a notice that the image cannot be saved.
		if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				saveImage(1);
			}else{
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle("");
				dialog.setMessage("権限がないため画像を保存することができません");
				dialog.setPositiveButton("OK", null);
				dialog.show();
			}
		}
	}

	//ビットマップをPNGで保存する
	private File saveImage(int num){
		// Writes the canvas to a new PNG named by the current millisecond in the public Pictures
		// folder. For num 2 the file is read back and, when a side exceeds 2048, rewritten
		// smaller.
		Bitmap bitmap = view.getmBitmap();
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String fileName = System.currentTimeMillis()+".png";
		File file = new File(path, fileName);
		// A failed write (compress returns false, e.g. on a full storage) gives null, and no toast.
		try (OutputStream outStream = new FileOutputStream(file)) {
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)) {
				throw new IOException("PNG not written: " + file);
			}
			outStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Any num other than 2 only shows the saved toast, so the file keeps the canvas size.
		if(num !=2){
			Toast.makeText(getApplicationContext(),getString(R.string.save_ok),Toast.LENGTH_SHORT).show();
		}else{
			final int SUBMIT_SIZE = 2048;
			Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());

			if ((bmp.getWidth() > SUBMIT_SIZE || bmp.getHeight() > SUBMIT_SIZE)){

				int tx = bmp.getWidth();
				int ty = bmp.getHeight();
				float temp;

				// The longer side becomes 2048 and the other keeps the ratio: 3000x1500 gives temp
				// about 0.683, so 2048x1024; a square goes to the else branch and becomes
				// 2048x2048.
				if (bmp.getWidth() > bmp.getHeight()) {
					temp = SUBMIT_SIZE / (float) bmp.getWidth();
					tx = SUBMIT_SIZE;
					ty = (int) (bmp.getHeight() * temp);
				} else {
					temp = SUBMIT_SIZE / (float) bmp.getHeight();
					tx = (int) (bmp.getWidth() * temp);
					ty = SUBMIT_SIZE;
				}
				bmp = Bitmap.createScaledBitmap(bmp, tx, ty, true);

				// Overwrites the same file, so the caller gets one path either way.
				try (OutputStream outStream = new FileOutputStream(file)) {
					if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream)) {
						throw new IOException("PNG not written: " + file);
					}
					outStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return file;
	}

	/**
	 * メインのレイアウトのサイズに対して画像を収める為のスケールを取得する
	 *
	 * @param fitWidth　メインサイズ(幅)
	 * @param fitHeight メインサイズ(高さ)
	 * @param width  取得対象の画像(元画像)サイズ
	 * @param height 取得対象の画像(元画像)サイズ
	 * @return 画像サイズをメインのアンカーサイズにあわせるためのスケール
	 */
	public static float getFitScale(int fitWidth, int fitHeight, int width, int height){
		// Picks the scale that fits the image inside the box with its aspect kept, so the result
		// can also enlarge: a 480x480 image in 960x640 tries 960/480 = 2, then 480 x 2 = 960 >
		// 640, so it returns 640/480 = 1.333. For positive sizes the result fits both sides; a
		// zero width or height gives an infinite scale.
		final float ret;

		// In a portrait box a portrait image is fitted by height first, then limited by width.
		if (fitWidth < fitHeight) {
			// 縦長（元画像も縦長）
			if (width < height) {
				ret = fitHeight / (float) height;

				if (width * ret > fitWidth) {
					// A portrait image that is too wide once fitted to the height is fitted to the
					// width instead.
					return fitWidth / (float) width;
				} else {
					return ret;
				}
			} else {
				// 元画像は横長
				return fitWidth / (float) width;
			}
		} else {
			// 横長（幅のほうが大きい）
			if (width >= height) {
				// 横に広い画像
				ret = fitWidth / (float) width;

				// In a landscape box a wide image is fitted by width, falling back to height when
				// it comes out too tall.
				if (height * ret > fitHeight) {
					return fitHeight / (float) height;
				} else {
					return ret;
				}
			} else {
				// A portrait image in a landscape box is fitted by height, which keeps its width
				// below the box's width.
				return fitHeight / (float) height;
			}
		}
	}
}
