/*
 * Lets the user draw over a note's stored picture, then writes the combined image back to the same
 * file. onCreate reads the Note from the intent and decodes its file under STUFFS_DIR as the
 * layout background. It then puts a DrawPic view on top, and the toolbar clicks change that view's
 * color and stroke, remove strokes, or open the alarm screen. saveDraw scales the picture and the
 * view's drawing cache to the background bounds and merges them. It writes PNG or JPEG by
 * category, uploads the bytes to Firebase Storage and updates the note. initAlarm and initAlarm_at
 * let exit and save tell whether the alarm changed.
 */
package com.jaldenix.quickmemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.jaldenix.quickmemo.model.Note;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Objects;

public class AddDrawing extends Activity implements View.OnClickListener, ColorPickerDialogListener {

    /**
     * category is the note's Const category code; it picks what the erase button does and which
     * format saveDraw writes.
     */
    int id, category;
    String file;
    DrawPic draw;
    LinearLayout drawCanvas;

    /**
     * image is the decoded file; baseImage and drawing are only created in saveDraw, and onDestroy
     * recycles all three.
     */
    Bitmap image = null;
    Bitmap baseImage = null;
    Bitmap drawing = null;
    boolean rotate = false;
    /**
     * stroke_position is the index into R.array.strokes; the default 2 maps to width 3, which
     * matches stroke.
     */
    int stroke = 3, stroke_position = 2;
    private LinearLayout mOptionLayout;
    Spinner strokes;

    ProgressDialog progDialog;

    private ImageView mOptionBtn, mEraseBtn, mSaveBtn, mCancelBtn;
    private LinearLayout mChooseLineColor, mChooseLineStroke, mUndo, mSettingAlarm;

    SharedPreferences pref;
    private FirebaseAnalytics tracker;

    Drawable srcImage;
    /**
     * initAlarm and initAlarm_at keep the values loaded in onCreate, so later code can see whether
     * the alarm was edited.
     */
    int alarm = 0, initAlarm;
    Date alarm_at, initAlarm_at;
    /**
     * prevColor and prevStroke hold the pen settings while the eraser is on, and are restored when
     * it is turned off.
     */
    int prevColor = Color.BLACK, prevStroke = 3;

    Note note;

    private Boolean mIsOptionPressed = false;
    private Boolean isEraser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = ((QuickMemo) getApplication()).getDefaultTracker();
        Procedure.sentry(this);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        Procedure.setTheme(this, pref);
        setContentView(R.layout.add_drawing);
        progDialog = new ProgressDialog(this);
        // The launching intent must carry a Note under "NOTE", because its filename, category and
        // alarm are read right away.
        note = (Note) getIntent().getSerializableExtra("NOTE");

        file = Procedure.STUFFS_DIR + "/" + note.getFilename();

        category = note.getCategory();
        alarm = note.getAlarm();
        alarm_at = note.getAlarm_at();
        initAlarm = alarm;
        initAlarm_at = alarm_at;

        drawCanvas = findViewById(R.id.draw);
        // The drawing cache is enabled right after this so that saveDraw can read the strokes
        // through getDrawingCache.
        draw = new DrawPic(this, stroke, Color.TRANSPARENT);

        // cache
        draw.setDrawingCacheEnabled(true);
        image = Procedure.decodeBitmap(this, file);
        // A picture not on the device (e.g. its download failed) has nothing to draw over or save.
        if (image == null) {
            Procedure.toastMsg(this, R.string.msg_fail_load);
            finish();
            return;
        }
        srcImage = new BitmapDrawable(getResources(), image);
        // The picture is the layout background and the draw view is added over it; srcImage's
        // bounds later set the size of the saved image.
        drawCanvas.setBackground(srcImage);
        drawCanvas.addView(draw);

        mOptionBtn = findViewById(R.id.option_btn);
        mOptionBtn.setOnClickListener(this);

        mEraseBtn = findViewById(R.id.erase_btn);
        mEraseBtn.setOnClickListener(this);

        mCancelBtn = findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(this);

        mSaveBtn = findViewById(R.id.save_btn);
        mSaveBtn.setOnClickListener(this);

        mOptionLayout = findViewById(R.id.show_option_layout);
        mChooseLineColor = findViewById(R.id.choose_line_color);
        mChooseLineColor.setOnClickListener(this);

        mChooseLineStroke = findViewById(R.id.choose_line_stroke);
        mChooseLineStroke.setOnClickListener(this);

        mUndo = findViewById(R.id.undo);
        mUndo.setOnClickListener(this);

        mSettingAlarm = findViewById(R.id.setting_alarm);
        mSettingAlarm.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a signed-in user id the screen closes, since saveDraw uploads under a path built
        // from Procedure.userId.
        if (Procedure.userId == null) finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each bitmap is checked with isRecycled before recycle, and any exception is only logged
        // so teardown goes on.
        try {
            if (progDialog.isShowing()) {
                progDialog.dismiss();
            }
            if (image != null && !image.isRecycled()) {
                image.recycle();
            }
            if (drawing != null && !drawing.isRecycled()) {
                drawing.recycle();
            }
            if (baseImage != null && !baseImage.isRecycled()) {
                baseImage.recycle();
            }
        } catch (Exception e) {
            Procedure.stackTrace(e);
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder quit = new AlertDialog.Builder(this);
        quit.setPositiveButton(getString(R.string.answer_saveShort), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Fewer than two vertex entries counts as no drawing, so only the alarm is written
                // to the note; otherwise the full image save runs.
                if (draw.arVertex.size() < 2) {
                    updateDraw(alarm, alarm_at);
                    Procedure.toastMsg(getBaseContext(), R.string.msg_query_ok);
                    finish();
                } else {
                    saveDraw();
                }
            }
        }).setNegativeButton(getString(R.string.answer_ignore), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        }).setMessage(getString(R.string.questing_save)).setTitle(getString(R.string.title_confirm))
                .setIcon(R.drawable.ic_dialog_alert);

        // With the autoSave preference on, no dialog is shown and the same rule of fewer than two
        // entries picks between an alarm-only update and saveDraw.
        if (pref.getBoolean("autoSave", false)) {
            if (draw.arVertex.size() < 2) {
                updateDraw(alarm, alarm_at);
                Procedure.toastMsg(getBaseContext(), R.string.msg_query_ok);
                finish();
            } else {
                saveDraw();
            }
        } else {
            // The screen closes without asking only when the alarm is unchanged and no vertex
            // exists; any change shows the save dialog.
            if (initAlarm == alarm && Objects.equals(initAlarm_at, alarm_at) && draw.arVertex.size() <= 0)
                finish();
            else
                quit.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                undo();
                break;
        }
        // Reports the menu key as handled even when the superclass does not, so that key only acts
        // as undo here.
        return super.onKeyDown(keyCode, event) || event.getKeyCode() == KeyEvent.KEYCODE_MENU;
    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        // The picked color goes straight to DrawPic and applies to strokes drawn from now on.
        draw.color = color;
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        Procedure.vibe(this, 25);
        switch (v.getId()) {
            case R.id.option_btn:
                // mIsOptionPressed tracks whether the option panel is shown, and each tap flips it
                // with a slide in or slide out animation.
                if (!mIsOptionPressed) {
                    mIsOptionPressed = true;
                    Animation open = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.option_in_right);
                    mOptionLayout.startAnimation(open);
                    mOptionLayout.setVisibility(View.VISIBLE);
                } else {
                    mIsOptionPressed = false;
                    Animation close = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.option_out_right);
                    mOptionLayout.startAnimation(close);
                    mOptionLayout.setVisibility(View.GONE);
                }
                break;

            case R.id.choose_line_color:
                ColorPickerDialog.newBuilder().setColor(draw.color).show(this);
                // Toggling the option button after opening the picker collapses the panel the item
                // was tapped from.
                mOptionBtn.performClick();
                break;

            case R.id.erase_btn:
                // In DRAWING the button toggles an eraser that paints white at width 50; in
                // SHOTING it removes the last stroke instead; other categories do nothing.
                switch (category) {
                    case Const.DRAWING:
                        if (!isEraser) {
                            isEraser = true;
                            Procedure.vibe(this, 25);
                            // The current pen is saved first so that turning the eraser off puts
                            // back the exact color and width.
                            prevColor = draw.color;
                            prevStroke = draw.stroke;
                            draw.color = Color.WHITE;
                            draw.stroke = 50;
                            mEraseBtn.setBackgroundResource(R.drawable.icon_eraser_v2_active);
                        } else {
                            isEraser = false;
                            Procedure.vibe(this, 25);
                            draw.color = prevColor;
                            draw.stroke = prevStroke;
                            mEraseBtn.setBackgroundResource(R.drawable.icon_eraser_v2);
                        }
                        break;
                    case Const.SHOTING:
                        undo();
                        break;
                }
                break;

            case R.id.undo:
                undo();
                break;

            case R.id.save_btn:
                // There are three outcomes: no strokes and no alarm change only shows a message
                // and stays; no strokes but a changed alarm updates the note and closes; otherwise
                // the image is saved.
                if (draw.arVertex.size() < 1 && alarm == initAlarm && Objects.equals(alarm_at, initAlarm_at)) {
                    Procedure.toastMsg(AddDrawing.this, R.string.msg_not_modify);
                    break;
                } else if (draw.arVertex.size() < 1) {
                    updateDraw(alarm, alarm_at);
                    Procedure.toastMsg(getBaseContext(), R.string.msg_query_ok);
                    finish();
                    break;
                } else {
                    saveDraw();
                    break;
                }

            case R.id.cancel_btn:
                onBackPressed();
                break;

            case R.id.choose_line_stroke:
                // temp holds the choice still being made. Tapping items updates stroke and temp,
                // but stroke_position and draw.stroke change only on the positive button, so the
                // negative button leaves the pen as it was.
                temp = stroke_position;
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getResources().getString(R.string.prompt_stroke))
                        .setCancelable(true)
                        .setSingleChoiceItems(
                                getResources().getStringArray(R.array.strokes),
                                stroke_position, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Maps list index to width: 0 to 7 give 1, 2, 3, 4, 6, 10,
                                        // 20, 30; for example, index 5 gives width 10, and
                                        // confirming stores position 5.
                                        switch (which) {
                                            case 0:
                                                stroke = 1;
                                                break;
                                            case 1:
                                                stroke = 2;
                                                break;
                                            case 2:
                                                stroke = 3;
                                                break;
                                            case 3:
                                                stroke = 4;
                                                break;
                                            case 4:
                                                stroke = 6;
                                                break;
                                            case 5:
                                                stroke = 10;
                                                break;
                                            case 6:
                                                stroke = 20;
                                                break;
                                            case 7:
                                                stroke = 30;
                                                break;
                                        }
                                        temp = which;
                                    }
                                }).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stroke_position = temp;
                        draw.stroke = stroke;
                        dialog.dismiss();
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
                mOptionBtn.performClick();
                break;

            case R.id.setting_alarm:
                // The alarm result comes back through onActivityResult with request code
                // REQUEST_ALARM.
                startActivityForResult(Procedure.intentAlarm(AddDrawing.this, note), Const.REQUEST_ALARM);
                mOptionBtn.performClick();
                break;
        }
    }

    /**
     * Shared by the stroke dialog's item listener and its positive-button listener, which run as
     * separate callbacks.
     */
    int temp;

    protected boolean undo() {
        // Removes the last vertex entry only while there are at least two, so the first entry
        // always stays; with one entry, last is 0 and it returns false.
        int last = draw.arVertex.size() - 1;
        if (last > 0) {
            draw.arVertex.remove(last);
            draw.invalidate();
            return true;
        }
        return false;
    }

    /**
     * Applies the same three-way rule as the save button: unchanged, alarm-only, or full image
     * save.
     */
    public void onClickSubmit(View v) {
        if (draw.arVertex.size() < 1 && alarm == initAlarm && Objects.equals(alarm_at, initAlarm_at)) {
            Procedure.toastMsg(AddDrawing.this, R.string.msg_not_modify);
        } else if (draw.arVertex.size() < 1) {
            updateDraw(alarm, alarm_at);
            Procedure.toastMsg(getBaseContext(), R.string.msg_query_ok);
            finish();
        } else {
            saveDraw();
        }
    }

    /**
     * Changes only the note's alarm fields and pushes the note through fbh.updateNote; the picture
     * file is left as it is.
     */
    protected void updateDraw(int alarm, Date alarm_at) {
        note.setAlarm(alarm);
        note.setAlarm_at(alarm_at);
        Procedure.fbh.updateNote(note);
    }

    public void saveDraw() {
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setMessage(getString(R.string.msg_wait));
        progDialog.show();
        Paint paint = new Paint();

        // Both bitmaps are scaled to the background's bounds so the strokes line up; for 1080x1500
        // bounds, each becomes 1080x1500 and the drawing is painted at 0,0. The copy makes the
        // base mutable ARGB_8888, which a Canvas needs to draw into.
        baseImage = Bitmap.createScaledBitmap(image, srcImage.getBounds().width(), srcImage.getBounds().height(), false);
        drawing = Bitmap.createScaledBitmap(draw.getDrawingCache(), baseImage.getWidth(), baseImage.getHeight(), false);
        baseImage = baseImage.copy(Bitmap.Config.ARGB_8888, true);
        Canvas comboImage = new Canvas(baseImage);
        comboImage.drawBitmap(drawing, 0f, 0f, paint);

        byte[] bBitmap = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A drawing is stored as PNG and a photo as JPEG, both at quality 100.
            switch (category) {
                case Const.DRAWING:
                    baseImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    break;
                case Const.SHOTING:
                    baseImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    break;
            }
            bBitmap = baos.toByteArray();
            // The note's own file is overwritten in place, and the stream is closed in finally
            // even if the write fails.
            OutputStream fOut = new FileOutputStream(new File(file));
            try {
                fOut.write(bBitmap);
            } finally {
                fOut.close();
            }
        } catch (IOException e) {
            // On a write failure the method returns before the upload, the cache step and the note
            // update, so nothing remote changes.
            e.printStackTrace();
            progDialog.dismiss();
            Procedure.toastMsg(this, R.string.msg_fail_save);
            return;
        }
        // FireBase
        Procedure.fbh.storage.getReference().child(Procedure.userId + "/" + note.getFilename()).putBytes(bBitmap);

        // After the bytes are queued for upload to userId/filename, Picasso's cached copy of the
        // local file is dropped so views reload the new image.
        Picasso.get().invalidate("file://" + file);
        updateDraw(alarm, alarm_at);

        // When the globalquery preference is on, the file name is also passed to
        // Procedure.copyGeneric.
        if (pref.getBoolean("globalquery", false)) {
            Procedure.copyGeneric(note.getFilename());
        }
        progDialog.dismiss();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK applies the result. ALARMTIME is in epoch milliseconds, and when it is
        // missing it reads as 0. The note is updated at once, and the fields now differ from
        // initAlarm, so exit and save count the edit.
        switch (resultCode) {
            case RESULT_OK:
                alarm = data.getIntExtra("ALARM", 0);
                alarm_at = new Date(data.getLongExtra("ALARMTIME", 0));
                note.setAlarm(alarm);
                note.setAlarm_at(alarm_at);
                Procedure.fbh.updateNote(note);
                break;
        }
    }
}
