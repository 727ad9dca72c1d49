/*
 * Lets the user draw on a canvas view, pick pen color and width, toggle an eraser, undo strokes,
 * attach an alarm and save the result. Pen state is split between this activity's fields (stroke,
 * prevColor, prevStroke, stroke_position) and the public color and stroke fields of the DrawPic
 * view, which each tool writes directly. Alarm values come back from SettingAlarm through
 * onActivityResult and are held until a save. Saving renders the view into a PNG under
 * Procedure.STUFFS_DIR and writes a note record through Procedure.fbh. Only after that write
 * succeeds does it upload the file to storage, then open the memo box and finish.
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
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.storage.UploadTask;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.jaldenix.quickmemo.model.Note;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

public class MemoDrawing extends Activity implements View.OnClickListener, ColorPickerDialogListener,
        AdapterView.OnItemSelectedListener {

    Note note;
    ProgressDialog progDialog;
    SharedPreferences pref;
    /**
     * Alarm value returned by SettingAlarm; it stays 0 until a result arrives and is passed
     * unchanged to writeNewNote on save.
     */
    int alarm = 0;
    /**
     * Null means no alarm time has come back yet, in which case the alarm button offers the
     * current time to SettingAlarm instead.
     */
    Date alarm_at = null;
    /**
     * stroke is the width chosen last, and stroke_position is the index into R.array.strokes that
     * the width dialog preselects (index 2 maps to width 3, matching the starting stroke). temp
     * holds the dialog's pending pick until OK copies it into stroke_position.
     */
    int stroke = 3, stroke_position = 2, temp=0;
    ColorPickerDialog colorPicker;
    DrawPic draw;
    /**
     * Holds the pen while the eraser is on; prevColor is also the color that width changes write
     * back to draw, so a color pick must update it too.
     */
    int prevColor = Color.BLACK, prevStroke = 3;
    LinearLayout drawCanvas;
    private LinearLayout mOptionLayout, mChooseLineColor, mChooseLineStroke, mUndo, mSettingAlarm;
    private ImageView mOptionBtn, mEraseBtn, mCancelBtn, mSaveBtn;
    /**
     * mIsOptionPressed mirrors whether mOptionLayout is shown, and onClickMenu flips the two
     * together.
     */
    private Boolean mIsOptionPressed = false, isEraser = false;
    private FirebaseAnalytics tracker;
    EditText drawtitle;
    Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QuickMemo application = (QuickMemo)getApplication();
        Procedure.sentry(this);
        tracker = application.getDefaultTracker();
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        Procedure.setTheme(this,pref);
        setContentView(R.layout.drawing);

        progDialog = new ProgressDialog(this);

        drawCanvas = findViewById(R.id.draw);
        // The drawing view is built in code with the starting width 3 and white, then added into
        // the R.id.draw container.
        draw = new DrawPic(this, stroke, Color.WHITE);
        drawCanvas.addView(draw);

        this.mOptionBtn = findViewById(R.id.option_btn);
        this.mOptionBtn.setOnClickListener(this);
        this.mEraseBtn = findViewById(R.id.erase_btn);
        this.mEraseBtn.setOnClickListener(this);
        this.mCancelBtn = findViewById(R.id.cancel_btn);
        this.mCancelBtn.setOnClickListener(this);
        this.mSaveBtn = findViewById(R.id.save_btn);
        this.mSaveBtn.setOnClickListener(this);

        this.mOptionLayout = findViewById(R.id.show_option_layout);
        this.mChooseLineColor = findViewById(R.id.choose_line_color);
        this.mChooseLineColor.setOnClickListener(this);
        this.mChooseLineStroke = findViewById(R.id.choose_line_stroke);
        this.mChooseLineStroke.setOnClickListener(this);
        this.mUndo = findViewById(R.id.undo);
        this.mUndo.setOnClickListener(this);
        this.mSettingAlarm = findViewById(R.id.setting_alarm);
        this.mSettingAlarm.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only at creation, so the screen also closes when the id is
        // null on returning from another activity.
        if (Procedure.userId == null) {
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back with the autoSave preference on saves under the default draw title, but only if
        // arVertex has at least one entry; the cancel button routes through here as well. The
        // normal back handling still runs right after, while the save's callbacks go on.
        boolean autoSave = pref.getBoolean("autoSave", false);
        if (autoSave && draw.arVertex.size() > 0){
            saveDraw(getString(R.string.title_memo_draw));
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A ProgressDialog still showing when the activity is destroyed is dismissed here; any
        // exception from that is only logged.
        try {
            if (this.progDialog.isShowing())
                this.progDialog.dismiss();
        } catch (Exception ex) {
            Procedure.stackTrace(ex);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        // Positions 0 to 7 map to widths 1, 2, 3, 4, 6, 10, 20 and 30, for example position 4
        // gives 6; the width dialog repeats this table, so both must change together. Any other
        // position leaves stroke as it was.
        switch (position) {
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
        // The color is reset to prevColor along with the new width.
        draw.color = prevColor;
        draw.stroke = stroke;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super runs first for every key, so its result is what non-menu keys return.
        boolean handled = super.onKeyDown(keyCode, event);
        // The menu key undoes the last stroke
        if(event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            // last is the index of the final entry, and only indexes above 0 are removed: with 3
            // entries index 2 goes, with 1 entry nothing is removed and false is returned, leaving
            // the key unhandled.
            int last = draw.arVertex.size()-1;
            if( last > 0){
                draw.arVertex.remove(last);
                draw.invalidate();
                return true;
            }
            return false;
        }else {
            // Every key other than menu is left to super, so keys such as volume still work.
            return handled;
        }
    }

    /**
     * Toggles the option panel with a slide-in or slide-out animation; called by the option button
     * and after each color pick.
     */
    protected void onClickMenu(){
        if (!this.mIsOptionPressed) {
            this.mIsOptionPressed = true;
            Animation in = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.option_in_right);
            this.mOptionLayout.startAnimation(in);
            this.mOptionLayout.setVisibility(View.VISIBLE);
        } else {
            this.mIsOptionPressed = false;
            Animation out = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.option_out_right);
            this.mOptionLayout.startAnimation(out);
            this.mOptionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for REQUEST_ALARM is taken, so canceling SettingAlarm keeps the
        // earlier values. Missing extras fall back to 0, so alarm_at then becomes a Date at time 0
        // rather than null.
        if ((requestCode == Const.REQUEST_ALARM)
                && (resultCode == RESULT_OK)) {
            this.alarm = data.getIntExtra("ALARM", 0);
            this.alarm_at = new Date(data.getLongExtra("ALARMTIME", 0));
        }
    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        // prevColor takes the pick too, so a later width choice or eraser-off keeps it.
        // onClickMenu toggles, so the option panel hides only if it was open.
        draw.color = color;
        prevColor = color;
        onClickMenu();
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    @Override
    public void onClick(View v) {
        // Runs before the switch for every click; the eraser branch calls it a second time.
        Procedure.vibe(this, 25);
        switch (v.getId()) {
            case R.id.cancel_btn:
                this.onBackPressed();
                break;
            case R.id.setting_alarm:
                // SettingAlarm is seeded with the stored alarm time, or with now when none was
                // returned yet; its answer comes back in onActivityResult.
                long time = new Date().getTime();
                if (this.alarm_at != null)
                    time = this.alarm_at.getTime();
                Intent it = new Intent(this, SettingAlarm.class);
                it.putExtra("ALARM", this.alarm);
                it.putExtra("ALARMTIME", time);
                startActivityForResult(it, Const.REQUEST_ALARM);
                break;
            case R.id.choose_line_color:
                // The picker opens on the current draw.color, which is white while the eraser is
                // on; the chosen color arrives in onColorSelected.
                ColorPickerDialog.newBuilder()
                        .setColor(draw.color)
                        .show(this);
                break;
            case R.id.choose_line_stroke:
                // temp starts at the current index, so OK without touching the list keeps the same
                // position.
                temp = stroke_position;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.prompt_stroke))
                        .setCancelable(true)
                        .setSingleChoiceItems(getResources().getStringArray(R.array.strokes), stroke_position, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each tap updates stroke at once with the same 0 to 7 table as
                                // onItemSelected, while stroke_position and draw.stroke change
                                // only when OK is pressed.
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
                    public void onClick(DialogInterface dialog, int id) {
                        stroke_position = temp;
                        // OK writes prevColor back to the pen along with the new width.
                        draw.color = prevColor;
                        draw.stroke = stroke;
                        dialog.dismiss();
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            case R.id.option_btn:
                this.onClickMenu();
                break;
            case R.id.erase_btn:
                // Turning the eraser on stores the pen in prevColor and prevStroke, then paints
                // white at width 50; turning it off restores both and swaps the button icon back.
                if (!this.isEraser) {
                    this.isEraser = true;
                    Procedure.vibe(this, 25);
                    this.prevColor = draw.color;
                    this.prevStroke = draw.stroke;
                    draw.color = Color.WHITE;
                    draw.stroke = 50;
                    this.mEraseBtn.setBackgroundResource(R.drawable.icon_eraser_v2_active);
                } else {
                    this.isEraser = false;
                    Procedure.vibe(this, 25);
                    draw.color = this.prevColor;
                    draw.stroke = this.prevStroke;
                    this.mEraseBtn.setBackgroundResource(R.drawable.icon_eraser_v2);
                }
                break;
            case R.id.save_btn:
                // With no entries in arVertex nothing is saved; a message is shown and the title
                // dialog never opens.
                if (draw.arVertex.size() < 1) {
                    Procedure.toastMsg(this, R.string.msg_not_draw);
                    break;
                }
                LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.custom_dialog,
                        (ViewGroup) findViewById(R.id.dialogLayout));
                // Kept in a field so the OK callback below can read the typed title after the
                // dialog closes.
                this.drawtitle = dialogView.findViewById(R.id.pscript);
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setPositiveButton(getString(R.string.title_confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                String t = drawtitle.getText().toString();
                                // An empty title falls back to the default draw title before
                                // saving.
                                if (t.length() < 1)
                                    t = getString(R.string.title_memo_draw);
                                saveDraw(t);
                            }
                        }
                ).setNegativeButton(getString(R.string.title_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Canceled.
                            }
                        }
                ).setTitle(getString(R.string.title_postscript))
                        .setView(dialogView).setIcon(android.R.drawable.ic_input_get);
                dialog.create().show();
                break;
            case R.id.undo:
                // Same rule as the menu key: the entry at index 0 is never removed, so undo does
                // nothing with one entry.
                int last = (draw.arVertex.size() - 1);
                if( last > 0){
                    draw.arVertex.remove(last);
                    draw.invalidate();
                }
                break;
            default:
        }
    }

    /**
     * Renders the drawing view into an ARGB_8888 bitmap the size of the view, writes it as PNG,
     * then chains the note write and the upload. Every path ends with the spinner dismissed and
     * the activity finished.
     */
    public void saveDraw(final String title) {
        Bitmap b = Bitmap.createBitmap(draw.getWidth(), draw.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        draw.draw(c);

        // The file name is the current millisecond count plus .png, and that name is what
        // writeNewNote stores.
        final String fname = String.valueOf(System.currentTimeMillis()) + ".png";
        final File file = new File(Procedure.STUFFS_DIR + "/" + fname);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setMessage(getString(R.string.msg_wait));
        // The spinner stays up until the upload succeeds or fails, the note write fails, or
        // writing the file throws.
        progDialog.show();
        try {
            OutputStream out = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            // With the globalquery preference on, the file name is also handed to
            // Procedure.copyGeneric.
            if (pref.getBoolean("globalquery", false)) {
                Procedure.copyGeneric(fname);
            }

            out.close();
            // The bitmap's pixel memory is released once the PNG has been written; b must not be
            // used after this.
            b.recycle();
            // A failed note write and a failed upload end alike: a message, and the screen closes.
            final OnFailureListener failed = new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Procedure.toastMsg(getBaseContext(), R.string.msg_query_fail);
                    try {
                        progDialog.dismiss();
                    } catch (Exception ex) {
                        Procedure.stackTrace(ex);
                    }
                    finish();
                }
            };
            // The note record is written first, with the type, title, file name and alarm values;
            // the upload is started only from its success callback, so a failed write never
            // uploads.
            Procedure.fbh.writeNewNote(Const.DRAWING, title, fname, alarm, alarm_at, -1,
                    new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            // The storage path is the user id folder plus the last path segment of
                            // the Uri that getUri builds for the saved file.
                            Uri encodedImage = Procedure.getUri(getBaseContext(), file);
                            Procedure.fbh.storage.getReference().child(
                                    Procedure.userId + "/" + encodedImage.getLastPathSegment()).putFile(encodedImage)
                            .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    try {
                                        progDialog.dismiss();
                                    } catch (Exception ex) {
                                        Procedure.stackTrace(ex);
                                    }
                                    // After a successful upload the memo box opens and this screen
                                    // closes.
                                    Procedure.openMemoBox(getBaseContext());
                                    finish();
                                }
                            }).addOnFailureListener(failed);
                        }}
                    , failed
            );
        } catch (Exception ex) {
            // Reached when opening, compressing or closing the file, or starting the note write,
            // throws: a failure message is shown, the spinner dismissed and the screen closed.
            Procedure.toastMsg(this, R.string.msg_fail_save);
            Procedure.stackTrace(ex);
            try {
                progDialog.dismiss();
            } catch (Exception e) {
                Procedure.stackTrace(e);
            }
            this.finish();
        }
    }
}
