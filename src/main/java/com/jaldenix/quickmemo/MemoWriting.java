/*
 * Runs the memo editor screen in one of three modes held in MODE: 0 composes a new memo, 1 edits
 * an existing Note passed in the launching intent, and 2 shows that note as read-only text, which
 * is entered when the readingMode preference is on. onCreate picks the layout and wires the views,
 * and onClick dispatches the option-panel buttons and the switches between reading and writing.
 * checkOut runs whenever the screen is left and decides whether to save, ask, delete or just
 * finish, optionally hopping to a neighbouring note through passTo. Text, alarm and color live in
 * fields shared by all of these paths, and updateWriting copies them into note and pushes it to
 * the store and to the shared list at position.
 */
package com.jaldenix.quickmemo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.jaldenix.quickmemo.model.Note;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MemoWriting extends AppCompatActivity implements View.OnClickListener, View.OnKeyListener, View.OnTouchListener{

    /**
     * Loaded from the "readingMode" preference, default true; when true, an existing note opens in
     * mode 2 instead of mode 1.
     */
    Boolean readingMode;
    FirebaseAnalytics tracker;
    /**
     * Aliases of this, so anonymous listeners and Firestore callbacks can pass the activity as a
     * Context or register it in its listener roles.
     */
    AppCompatActivity activity = this;
    View.OnClickListener onClickListener = this;
    View.OnKeyListener onKeyListener = this;
    View.OnTouchListener onTouchListener = this;
    InputMethodManager  imm;
    SharedPreferences pref;
    ScrollView scroll;
    TextView readingText;

    /**
     * Character offset of the last touch on readingText, set by onTouch and used as the cursor
     * position when reading switches back to writing.
     */
    int textIndex;
    /**
     * 0 for a new memo, 1 for editing an existing note, 2 for reading it; several handlers pick
     * writingText or readingText from this value.
     */
    int MODE;
    /**
     * Index of note in Procedure.notes; updateWriting replaces that entry, and passTo reads the
     * entries at position-1 and position+1.
     */
    int position = 0;
    /**
     * Alarm value and time edited through SettingAlarm; they go into note on save, or into
     * writeNewNote in mode 0.
     */
    int alarm = 0;
    /**
     * Snapshot of alarm_at taken in setListeners; checkOut compares against it to detect an alarm
     * change.
     */
    Date  initAlarmtime = null;
    Date alarm_at = null;
    Dialog dialogMenu;
    Bundle extras;
    Button mTrashBtn;
    Button btnPrev;
    Button btnNext;
    EditText writingText;
    String memoValue;
    String id;
    Note note;
    /**
     * Text shown when the note was opened; checkOut compares the current text with it to decide
     * whether to ask about saving.
     */
    String initText;
    /**
     * Snapshot of alarm taken in setListeners, compared in checkOut like initAlarmtime.
     */
    int initAlarm;
    /**
     * Background for new memos, loaded from the "bgcolor" preference and passed to writeNewNote in
     * mode 0.
     */
    int bgColor;
    /**
     * Text size from the "textsize" preference, defaulting to 16 here.
     */
    float textSize;
    /**
     * When true, a new memo is submitted on the Enter key through onKey.
     */
    Boolean enterSave;
    /**
     * Static, so the value is shared by every instance of this activity and survives into the next
     * one. It is set from the note's color or the color dialog, and updateWriting stores it into
     * the note.
     */
    static int optColor = Color.WHITE;
    private ImageView mOptionBtn;
    private ImageView mCancelBtn;
    private ImageView mEditWriteBtn;
    private ImageView mSaveBtn;

    private LinearLayout mOptionLayout;
    private LinearLayout mFontSize;
    private LinearLayout mBGColor;
    private LinearLayout mCopyToClipboard;
    private LinearLayout mSettingAlarm;
    private LinearLayout mShare;
    private LinearLayout mSaveAsFile;
    /**
     * True while the option panel is visible; onClickMenu flips it.
     */
    private Boolean mIsOptionPressed = false;

    /**
     * Must run after setContentView, because findViewById only searches the current layout. In
     * mode 1 it also runs after alarm and alarm_at are read from the note, so the snapshot taken
     * here is what checkOut later treats as unchanged.
     */
    private void setListeners() {
        initAlarm = alarm;
        initAlarmtime = alarm_at;

        mOptionBtn = findViewById(R.id.option_btn);
        mOptionBtn.setOnClickListener(this);

        mOptionLayout 	= findViewById(R.id.show_option_layout);
        mSettingAlarm	= findViewById(R.id.setting_alarm);
        mSettingAlarm.setOnClickListener(this);

        mCancelBtn = findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(this);

        mSaveBtn = findViewById(R.id.save_btn);
        mSaveBtn.setOnClickListener(this);

        mFontSize = findViewById(R.id.fontsize);
        mFontSize.setOnClickListener(this);
        mBGColor = findViewById(R.id.bgcolor);
        mBGColor.setOnClickListener(this);
        mCopyToClipboard = findViewById(R.id.clipboard);
        mCopyToClipboard.setOnClickListener(this);
        mShare = findViewById(R.id.share);
        mShare.setOnClickListener(this);
        mSaveAsFile = findViewById(R.id.save_to_file);
        mSaveAsFile.setOnClickListener(this);
    }

    /**
     * Picks a text color that contrasts with the background: black gives white, Color.TRANSPARENT
     * gives light gray, and any other color gives black. Mode 2 colors readingText and every other
     * mode colors writingText, so the view for the current mode must already be found. For
     * example, bgColor Color.BLACK in mode 0 makes writingText white.
     */
    private void textColorInit(int bgColor, int mode) {
        int col;
        switch(bgColor) {
            case Color.BLACK:
                col = Color.WHITE;
                break;
            case Color.TRANSPARENT:
                col = Color.LTGRAY;
                break;
            default:
                col = Color.BLACK;
                break;
        }
        if (mode == 2) {
            readingText.setTextColor(col);
        } else {
            writingText.setTextColor(col);
        }
    }

    /**
     * Reads the mode from the intent and loads preferences before building either layout, so color
     * and size can be applied at once. Mode 0 shows an empty editor; mode 1 loads the note and
     * then shows either the reading or the writing layout depending on readingMode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        QuickMemo app = ((QuickMemo) getApplication());
        Procedure.sentry(this);
        tracker = app.getDefaultTracker();

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // getExtras returns null when the intent carries no extras, so the NullPointerException is
        // caught and the screen falls back to mode 0, composing a new memo.
        try {
            extras = getIntent().getExtras();
            MODE = extras.getInt("MODE", 0);
        } catch (Exception e) {
            MODE = 0;
        }
        // Procedure.init runs only while the Procedure.initialized flag is false.
        if ( ! Procedure.initialized) {
            Procedure.init(this);
        }
        pref = Procedure.getSharedPreferences(this);
        Procedure.setTheme(this, pref);
        bgColor = pref.getInt("bgcolor", Color.WHITE);
        textSize = pref.getFloat("textsize", 16);
        enterSave = pref.getBoolean("enterSave", false);
        readingMode = pref.getBoolean("readingMode", true);

        // One Dialog is shared by the color menu and the font-size menu; each of them replaces its
        // content view before showing it.
        dialogMenu = new Dialog(this);

        switch (MODE) {
            case 0:
                // Writing
                setContentView(R.layout.writing);

                //remove existing buttons
                LinearLayout layout = findViewById(R.id.writingLayout);
                // A new memo has no neighbours and no stored note, so the row with prev, next and
                // trash buttons is removed and those buttons are never looked up in mode 0.
                LinearLayout button = findViewById(R.id.buttons);
                layout.removeView(button);

                writingText = findViewById(R.id.writingText);
                writingText.setBackgroundColor(bgColor);
                writingText.setTextSize(textSize);
                textColorInit(bgColor, MODE);

                //open keyboard
                Timer timer = new Timer();
                // Runs once after 200 ms on the Timer's own thread and then cancels the timer, so
                // the thread ends after that single run.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        timer.cancel();
                    }
                }, 200);
                // Text shared from another app arrives as subject plus text and is joined as
                // "subject : text"; for example, subject "Hi" and text "there" give "Hi : there".
                try {
                    if (extras.containsKey(Intent.EXTRA_SUBJECT)) {
                        String tempSubj = extras.getString(Intent.EXTRA_SUBJECT);
                        String tempText = extras.getString(Intent.EXTRA_TEXT);
                        writingText.setText(tempSubj+" : "+tempText);
                    }
                } catch (Exception e) {
                    //it's ok for nullpointer, it means no incoming intent
                }
                // The key listener is attached only in mode 0, so Enter-to-save never applies to
                // an existing note.
                if (enterSave) {
                    writingText.setOnKeyListener(onKeyListener);
                }
                setListeners();

                break;
            // The color and alarm are taken from the note before setListeners runs, so the
            // snapshot it takes matches the stored note.
            case 1:
                note = (Note) getIntent().getSerializableExtra("NOTE");
                position = extras.getInt("POSITION", 0);
                optColor = note.getColor();
                alarm = note.getAlarm();
                alarm_at = note.getAlarm_at();
                // MODE is changed to 2 before textColorInit runs, so that call colors readingText
                // rather than writingText.
                if (readingMode) {
                    MODE = 2;
                    setContentView(R.layout.reading);
                    mTrashBtn = findViewById(R.id.btnTrash);
                    scroll = findViewById(R.id.scroll);
                    scroll.setBackgroundColor(optColor);

                    readingText = findViewById((R.id.readingText));
                    readingText.setText(note.getMemotext());
                    readingText.setTextSize(textSize);
                    readingText.setOnClickListener(onClickListener);
                    readingText.setOnTouchListener(onTouchListener);
                    // Taken after setText, so initText is exactly what the view shows and checkOut
                    // can tell whether it changed.
                    initText = readingText.getText().toString();
                    textColorInit(optColor, MODE);

                    mEditWriteBtn = findViewById(R.id.edit);
                    mEditWriteBtn.setOnClickListener(onClickListener);
                } else {
                    setContentView(R.layout.writing);
                    mTrashBtn = findViewById(R.id.btnTrash);
                    writingText = findViewById(R.id.writingText);
                    writingText.setBackgroundColor(optColor);
                    writingText.setTextSize(textSize);
                    textColorInit(optColor, MODE);
                    writingText.setText(note.getMemotext());
                    // Places the cursor after the last character.
                    writingText.setSelection(writingText.length()); //initial cursor position
                    initText = writingText.getText().toString();
                }

                btnPrev = findViewById(R.id.btnPrev);
                btnNext = findViewById(R.id.btnNext);

                // Procedure.neighbors holds the previous note in slot 0 and the next in slot 1; a
                // null slot grays out its button and makes it unclickable.
                if (Procedure.neighbors[0] == null) {
                    btnPrev.setBackgroundResource(R.drawable.button_prev_inactive);
                    btnPrev.setClickable(false);
                }
                if (Procedure.neighbors[1] == null) {
                    btnNext.setBackgroundResource(R.drawable.button_next_inactive);
                    btnNext.setClickable(false);
                }
                mTrashBtn.setOnClickListener(onClickListener);
                setListeners();
                break;
        }
    }
    /**
     * Checked on every resume; without a user id the screen closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!Procedure.isset_userid()) {
            finish();
        }
    }

    /**
     * Mode 0 saves through writeNewNote, which reports through callbacks; the screen stays open
     * until success, and on failure only a toast is shown. No emptiness check is made in mode 0.
     * Modes 1 and 2 refuse empty text and otherwise update the existing note and close.
     */
    public void onClickSubmit(View v){
        if (MODE == 0) {
            memoValue = writingText.getText().toString();

            Procedure.fbh.writeNewNote(Const.WRITING, memoValue, null, alarm, alarm_at, bgColor,
                    new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            // The generated document id is written back into the document's "id"
                            // field and into Procedure's index for this memo.
                            String id = documentReference.getId();
                            documentReference.update("id", id);
                            Procedure.updateIndex(memoValue, id);
                            Procedure.toastMsg(activity, R.string.msg_query_ok);
                            Procedure.openMemoBox(getBaseContext());
                            finish();
                        }
                    }, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Procedure.toastMsg(activity, R.string.msg_query_fail);
                        }
                    });
        } else {
            // In mode 1 the text comes from the editor and in mode 2 from the reading view.
            switch (MODE) {
                case 1: memoValue = writingText.getText().toString(); break;
                case 2: memoValue = readingText.getText().toString(); break;
            }
            if (memoValue.length() < 1) {
                Procedure.toastMsg(this, R.string.msg_not_content);
            } else {
                updateWriting(memoValue);
                Procedure.toastMsg(this, R.string.msg_query_ok);
                this.finish();
            }
        }
    }

    //view hopping to prev data
    public void onClickPrev(View v){
        // With a previous note present, checkOut(0) settles unsaved changes first and then moves
        // to it.
        if (Procedure.neighbors[0] == null) {
            Procedure.toastMsg(this, R.string.msg_noMorePrev);
        } else {
            checkOut(0);
        }
    }

    //view hopping to next data
    public void onClickNext(View v){
        // Same as onClickPrev but moves through checkOut(1) to the next note.
        if (Procedure.neighbors[1] == null) {
            Procedure.toastMsg(this, R.string.msg_noMoreNext);
        } else {
            checkOut(1);
        }
    }

    /**
     * Opens the note at position-1 for 0 or position+1 for 1, with a matching slide animation; any
     * other value does nothing. For example, position 3 with where 0 opens Procedure.notes.get(2)
     * at position 2. The caller finishes this activity afterwards.
     */
    public void passTo(int where) {
        switch (where) {
            case 0:
                Note prevModel = Procedure.notes.get(position-1);
                Procedure.intentView(activity, prevModel, position-1);
                // Called right after starting the next screen, so this transition replaces the
                // default one.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case 1:
                Note nextModel = Procedure.notes.get(position+1);
                Procedure.intentView(activity, nextModel, position+1);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            default:
                break;
        }
    }

    /**
     * Needs a non-null note, so it is only reached in modes 1 and 2. It stores optColor rather
     * than bgColor, so a color picked in this session is saved with the note. It then replaces the
     * list entry at position and asks MemoBox's adapter to refresh.
     */
    private void updateWriting(String value) {
        note.setMemotext(value);
        note.setAlarm(alarm);
        note.setAlarm_at(alarm_at);
        note.setColor(optColor);
        Procedure.fbh.updateNote(note);
        Procedure.notes.set(position, note);
        MemoBox.mAdapter.updateResults();
    }

    /**
     * Receives the result of SettingAlarm. A missing ALARMTIME extra gives 0, that is, a Date at
     * the epoch. Modes 1 and 2 persist the alarm immediately; mode 0 keeps it in the fields until
     * writeNewNote runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Const.REQUEST_ALARM) {
            if (resultCode == RESULT_OK)   {
                alarm = data.getIntExtra("ALARM", 0);
                alarm_at = new Date(data.getLongExtra("ALARMTIME", 0));
                if (MODE > 0) {
                    note.setAlarm(alarm);
                    note.setAlarm_at(alarm_at);
                    Procedure.fbh.updateNote(note);
                    Procedure.notes.set(position, note);
                    MemoBox.mAdapter.updateResults();
                }
            }
        }
    }

    /**
     * Dispatches by view id. The views are registered from setListeners, onCreate and the
     * layout-switching branches below, so each case depends on those views having been found for
     * the current layout.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder diag;
        switch (v.getId()) {
            case R.id.bgcolor:
                View.OnClickListener bgColorEvent = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int btnId = v.getId();
                        int color = 0;
                        switch(btnId){
                            case R.id.white:
                                color = Color.parseColor("#ffffff");
                                break;
                            case R.id.black:
                                color = Color.parseColor("#000000");
                                break;
                            case R.id.red:
                                color = Color.parseColor("#db885e");
                                break;
                            case R.id.green:
                                color = Color.parseColor("#bbeb9a");
                                break;
                            case R.id.blue:
                                color = Color.parseColor("#8fe0dd");
                                break;
                            case R.id.yellow:
                                color = Color.parseColor("#f1f187");
                                break;
                        }
                        // The pick is written to both fields and to the "bgcolor" preference, so
                        // it becomes the default for new memos and is saved with the current note
                        // by updateWriting.
                        optColor = color;
                        bgColor = color;
                        pref.edit().putInt("bgcolor", color).commit();
                        // Modes 0 and 1 color the editor; mode 2 colors the scroll container
                        // around the reading text.
                        if (MODE < 2) {
                            writingText.setBackgroundColor(color);
                        } else {
                            scroll.setBackgroundColor(color);
                        }
                        textColorInit(color, MODE);
                        dialogMenu.dismiss();
                    }
                };

                LayoutInflater colorInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View colorLayout = colorInflater.inflate(R.layout.dialogmenu_color, findViewById(R.id.colorChoose));

                TextView btnNone = colorLayout.findViewById(R.id.none);
                btnNone.setOnClickListener(bgColorEvent);
                Button btnBlack = colorLayout.findViewById(R.id.black);
                btnBlack.setOnClickListener(bgColorEvent);
                Button btnWhite = colorLayout.findViewById(R.id.white);
                btnWhite.setOnClickListener(bgColorEvent);
                Button btnYellow = colorLayout.findViewById(R.id.yellow);
                btnYellow.setOnClickListener(bgColorEvent);
                Button btnGreen = colorLayout.findViewById(R.id.green);
                btnGreen.setOnClickListener(bgColorEvent);
                Button btnRed = colorLayout.findViewById(R.id.red);
                btnRed.setOnClickListener(bgColorEvent);
                Button btnBlue = colorLayout.findViewById(R.id.blue);
                btnBlue.setOnClickListener(bgColorEvent);

                Button btnCancel = colorLayout.findViewById(R.id.cancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogMenu.dismiss();
                    }
                });

                // The shared dialog gets this content every time the menu opens, replacing
                // whatever the font-size menu left in it.
                dialogMenu.setContentView(colorLayout);
                dialogMenu.setTitle(R.string.title_colorChoose);
                dialogMenu.show();
                break;
            case R.id.cancel_btn:
                // In mode 2 there is no editor to hide the keyboard from.
                if (MODE != 2) {
                    imm.hideSoftInputFromWindow(writingText.getWindowToken(), 0);
                }
                // Leaving goes through onBackPressed and so through checkOut, which handles
                // saving.
                onBackPressed();
                break;
            case R.id.clipboard:
                // Copies only after confirmation; the text comes from the editor in modes 0 and 1
                // and from the reading view in mode 2.
                diag = new AlertDialog.Builder(this);
                diag.setPositiveButton(getString(R.string.title_confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Get Clipboard Manager object.
                                String text;
                                if (MODE < 2) {
                                    text = writingText.getText().toString();
                                } else {
                                    text = readingText.getText().toString();
                                }
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(text);
                                // The toast reports whether reading the clipboard back gives the
                                // same text.
                                if (clipboard.getText() != null && clipboard.getText().equals(text)) {
                                    Procedure.toastMsg(getApplicationContext(), R.string.msg_success_clipboard);
                                } else {
                                    Procedure.toastMsg(getApplicationContext(), R.string.msg_failed_clipboard);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.title_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setMessage(getString(R.string.msg_copyclipboard))
                        .setTitle(getString(R.string.title_confirm))
                        .setIcon(android.R.drawable.ic_dialog_alert);
                Procedure.vibe(this, 25);
                diag.show();
                break;
            // Defaults to now when no alarm time is set yet; the result comes back in
            // onActivityResult under Const.REQUEST_ALARM.
            case R.id.setting_alarm:
                long defaultAlarm = new Date().getTime();
                if (alarm_at != null) {
                    defaultAlarm = alarm_at.getTime();
                }
                Intent intent = new Intent(this, SettingAlarm.class);
                intent.putExtra("ALARM", alarm);
                intent.putExtra("ALARMTIME", defaultAlarm);
                startActivityForResult(intent, Const.REQUEST_ALARM);
                break;
            // Switches between writing and reading for an existing note, carrying the current text
            // across. Each setContentView creates fresh views, so prev and next are looked up
            // again and their disabled state is reapplied.
            case R.id.edit:
                if ( MODE == 1 ) {
                    MODE = 2;
                    String text = writingText.getText().toString();

                    setContentView(R.layout.reading);
                    btnPrev = findViewById(R.id.btnPrev);
                    btnNext = findViewById(R.id.btnNext);

                    if (Procedure.neighbors[0] == null) {
                        btnPrev.setBackgroundResource(R.drawable.button_prev_inactive);
                        btnPrev.setClickable(false);
                    }
                    if (Procedure.neighbors[1] == null) {
                        btnNext.setBackgroundResource(R.drawable.button_next_inactive);
                        btnNext.setClickable(false);
                    }

                    scroll = findViewById(R.id.scroll);
                    scroll.setBackgroundColor(optColor);
                    readingText = findViewById((R.id.readingText));
                    readingText.setText(text);
                    readingText.setTextSize(textSize);
                    textColorInit(optColor, MODE);

                    // Tapping the reading text returns to writing, with the cursor at the offset
                    // onTouch recorded for that tap.
                    readingText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MODE = 1;
                            String value = readingText.getText().toString();
                            setContentView(R.layout.writing);
                            btnPrev = findViewById(R.id.btnPrev);
                            btnNext = findViewById(R.id.btnNext);

                            if (Procedure.neighbors[0] == null) {
                                btnPrev.setBackgroundResource(R.drawable.button_prev_inactive);
                                btnPrev.setClickable(false);
                            }
                            if (Procedure.neighbors[1] == null) {
                                btnNext.setBackgroundResource(R.drawable.button_next_inactive);
                                btnNext.setClickable(false);
                            }
                            writingText = findViewById(R.id.writingText);
                            writingText.setBackgroundColor(optColor);
                            textColorInit(optColor, MODE);
                            writingText.setText(value);
                            writingText.setSelection(textIndex); //initial cursor position
                            writingText.requestFocus();
                        }
                    });
                    // Registers onTouch so textIndex follows the taps on the new reading view.
                    readingText.setOnTouchListener(this);
                } else if (MODE == 2) {
                    MODE = 1;
                    String content = readingText.getText().toString();
                    // Writing
                    setContentView(R.layout.writing);
                    btnPrev = findViewById(R.id.btnPrev);
                    btnNext = findViewById(R.id.btnNext);
                    if (Procedure.neighbors[0] == null) {
                        btnPrev.setBackgroundResource(R.drawable.button_prev_inactive);
                        btnPrev.setClickable(false);
                    }
                    if (Procedure.neighbors[1] == null) {
                        btnNext.setBackgroundResource(R.drawable.button_next_inactive);
                        btnNext.setClickable(false);
                    }
                    writingText = findViewById(R.id.writingText);
                    writingText.setBackgroundColor(optColor);
                    textColorInit(optColor, MODE);
                    writingText.setText(content);
                    writingText.setTextSize(textSize);
                    writingText.setSelection(writingText.length()); //initial cursor position
                    writingText.requestFocus();

                    mOptionBtn = findViewById(R.id.option_btn);
                    mOptionBtn.setOnClickListener(this);

                    mOptionLayout 	= findViewById(R.id.show_option_layout);
                    mSettingAlarm	= findViewById(R.id.setting_alarm);
                    mSettingAlarm.setOnClickListener(this);

                    mCancelBtn = findViewById(R.id.cancel_btn);
                    mCancelBtn.setOnClickListener(this);

                    mSaveBtn = findViewById(R.id.save_btn);
                    mSaveBtn.setOnClickListener(this);

                    mFontSize = findViewById(R.id.fontsize);
                    mFontSize.setOnClickListener(this);
                    mBGColor = findViewById(R.id.bgcolor);
                    mBGColor.setOnClickListener(this);
                    mCopyToClipboard = findViewById(R.id.clipboard);
                    mCopyToClipboard.setOnClickListener(this);
                    mShare = findViewById(R.id.share);
                    mShare.setOnClickListener(this);
                    mSaveAsFile = findViewById(R.id.save_to_file);
                    mSaveAsFile.setOnClickListener(this);
                    mTrashBtn = findViewById(R.id.btnTrash);
                    mTrashBtn.setOnClickListener(this);
                }
                break;
            case R.id.share:
                onShare();
                break;
            // Same flow as onClickSubmit, except that the keyboard is hidden first in modes 0 and
            // 1.
            case R.id.save_btn:
                if (MODE == 0) {
                    imm.hideSoftInputFromWindow(writingText.getWindowToken(), 0);
                    memoValue = writingText.getText().toString();

                    Procedure.fbh.writeNewNote(Const.WRITING, memoValue, null, alarm, alarm_at, bgColor,
                            new OnSuccessListener<DocumentReference>() {
                                @Override
                                public void onSuccess(DocumentReference documentReference) {
                                    String id = documentReference.getId();
                                    documentReference.update("id", id);
                                    Procedure.updateIndex(memoValue, id);
                                    Procedure.toastMsg(activity, R.string.msg_query_ok);
                                    Procedure.openMemoBox(getBaseContext());
                                    finish();
                                }
                            }, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Procedure.toastMsg(activity, R.string.msg_query_fail);
                                }
                            });
                } else {
                    switch (MODE) {
                        case 1:
                            imm.hideSoftInputFromWindow(writingText.getWindowToken(), 0);
                            memoValue = writingText.getText().toString();
                            break;
                        case 2:
                            memoValue = readingText.getText().toString();
                            break;
                    }
                    if (memoValue.length() < 1) {
                        Procedure.toastMsg(this, R.string.msg_not_content);
                    } else {
                        updateWriting(memoValue);
                        Procedure.toastMsg(this, R.string.msg_query_ok);
                        this.finish();
                    }
                }
                break;
            // The hint shows the stored size cut to an integer, with 20 as the default here; for
            // example, 18.5 shows "18".
            case R.id.fontsize:
                LayoutInflater inputSizelayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View inputSizelayout = inputSizelayoutInflater.inflate(R.layout.dialogmenu_fontsize, findViewById(R.id.dialogLayout));
                dialogMenu.setContentView(inputSizelayout);
                dialogMenu.setTitle(R.string.title_sizeChoose);
                dialogMenu.show();

                EditText size = inputSizelayout.findViewById(R.id.size);
                size.setHint(String.valueOf((int)pref.getFloat("textsize", 20)));
                imm.showSoftInputFromInputMethod(size.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED);
                size.requestFocus();

                Button buttonCancel = inputSizelayout.findViewById(R.id.font_cancel);
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogMenu.dismiss();
                    }
                });
                Button buttonConfirmSize = inputSizelayout.findViewById(R.id.confirm);
                buttonConfirmSize.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float value;
                        // Empty input keeps the stored size. Otherwise the text is parsed with
                        // Float.valueOf, which throws NumberFormatException on input that is not a
                        // number.
                        if (size.getText().length() < 1 ) {
                            value = pref.getFloat("textsize", 20);
                        } else {
                            value = Float.valueOf(size.getText().toString());
                        }
                        if (MODE != 2) {
                            writingText.setTextSize(value);
                        } else {
                            readingText.setTextSize(value);
                        }
                        // The size goes to the shared preference, so it applies to every memo
                        // rather than only to this note.
                        pref.edit().putFloat("textsize", value).commit();
                        dialogMenu.dismiss();
                    }
                });
                break;
            case R.id.btnTrash:
                onRemoveToTrash();
                break;
            // Asks for a file name and writes the text as a .txt file under Procedure.GENERIC_DIR.
            case R.id.save_to_file:
                LayoutInflater savefilelayoutInflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                View savefilelayout = savefilelayoutInflater.inflate(R.layout.dialog_inputline, findViewById(R.id.dialogLayout));
                final EditText filename = savefilelayout.findViewById(R.id.inputLine);
                filename.setHint("Filename");

                AlertDialog.Builder saveFileBuilder = new AlertDialog.Builder(this);
                saveFileBuilder.setPositiveButton(getString(R.string.title_confirm),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    String fn;
                                    // An empty name falls back to the current time in
                                    // milliseconds.
                                    if (filename.getText().length() < 1) {
                                        fn = String.valueOf(System.currentTimeMillis());
                                    } else {
                                        fn = filename.getText().toString();
                                    }
                                    String content;
                                    String[] contentLines;
                                    if (MODE < 2) {
                                        content = writingText.getText().toString();
                                        // String.split drops trailing empty strings, and each
                                        // remaining line is followed by newLine; for example,
                                        // "a\n\n" becomes the single line "a" plus one line
                                        // separator.
                                        contentLines = content.split("\n");
                                    } else {
                                        content = readingText.getText().toString();
                                        contentLines = content.split("\n");
                                    }
                                    File f = new File(Procedure.GENERIC_DIR+"/"+fn+".txt");
                                    File outFile = f;
                                    if (f.exists()) {
                                        outFile = new File(Procedure.GENERIC_DIR+"/"+fn+"_"+String.valueOf(System.currentTimeMillis())+".txt");
                                    }
                                    FileWriter fw = new FileWriter(outFile);
                                    BufferedWriter bw = new BufferedWriter(fw);
                                    for (int i=0; i<contentLines.length; i++){
                                        bw.write(contentLines[i]);
                                        bw.newLine();
                                    }
                                    // Closing the BufferedWriter flushes it and also closes the
                                    // FileWriter it wraps.
                                    bw.close();
                                    fw.close();
                                    Procedure.toastMsg(getBaseContext(), "Saved at /quickMemo");
                                } catch (Exception e) {
                                    Procedure.toastMsg(getBaseContext(), "Something wrong :(");
                                }

                            }
                        })
                        .setNegativeButton(getString(R.string.title_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setTitle(getString(R.string.title_savefile))
                        .setView(savefilelayout)
                        .setIcon(android.R.drawable.ic_input_get);

                saveFileBuilder.create().show();
                break;
            case R.id.option_btn:
                onClickMenu();
                break;
            // Reached when readingText has this activity as its click listener, as set in
            // onCreate. It switches to mode 1, puts the cursor at the last touched offset, binds
            // all panel views again and forces the keyboard open.
            case R.id.readingText:
                MODE = 1;
                String value = readingText.getText().toString();
                setContentView(R.layout.writing);
                btnPrev = findViewById(R.id.btnPrev);
                btnNext = findViewById(R.id.btnNext);

                if (Procedure.neighbors[0] == null) {
                    btnPrev.setBackgroundResource(R.drawable.button_prev_inactive);
                    btnPrev.setClickable(false);
                }
                if (Procedure.neighbors[1] == null) {
                    btnNext.setBackgroundResource(R.drawable.button_next_inactive);
                    btnNext.setClickable(false);
                }
                writingText = findViewById(R.id.writingText);
                writingText.setBackgroundColor(optColor);
                writingText.setTextSize(textSize);
                textColorInit(optColor, MODE);
                writingText.setText(value);
                writingText.setSelection(textIndex); //initial cursor position
                writingText.requestFocus();

                mOptionBtn = findViewById(R.id.option_btn);
                mOptionBtn.setOnClickListener(this);

                mOptionLayout 	= findViewById(R.id.show_option_layout);
                mSettingAlarm	= findViewById(R.id.setting_alarm);
                mSettingAlarm.setOnClickListener(this);

                mCancelBtn = findViewById(R.id.cancel_btn);
                mCancelBtn.setOnClickListener(this);

                mSaveBtn = findViewById(R.id.save_btn);
                mSaveBtn.setOnClickListener(this);

                mFontSize = findViewById(R.id.fontsize);
                mFontSize.setOnClickListener(this);
                mBGColor = findViewById(R.id.bgcolor);
                mBGColor.setOnClickListener(this);
                mCopyToClipboard = findViewById(R.id.clipboard);
                mCopyToClipboard.setOnClickListener(this);

                mShare = findViewById(R.id.share);
                mShare.setOnClickListener(this);
                mSaveAsFile = findViewById(R.id.save_to_file);
                mSaveAsFile.setOnClickListener(this);

                mTrashBtn = findViewById(R.id.btnTrash);
                mTrashBtn.setOnClickListener(this);

                //open keyboard
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                break;
        }
    }

    /**
     * Sends plain text through the system chooser. Only modes 1 and 2 add EXTRA_TEXT, so in mode 0
     * the intent goes out without text.
     */
    public void onShare() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        if (MODE == 1) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, writingText.getText().toString());
        } else if (MODE == 2) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, readingText.getText().toString());
        }
        startActivity(Intent.createChooser(sendIntent, "Send To"));
    }

    /**
     * Asks first; on confirm, Procedure.removeData gets the list position and the note, and then
     * the screen closes.
     */
    public void onRemoveToTrash() {
        AlertDialog.Builder diag = new AlertDialog.Builder(this);
        diag.setPositiveButton(getString(R.string.title_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Procedure.removeData(position, note, getBaseContext());
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.title_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setMessage(getString(R.string.msg_delete))
                .setTitle(getString(R.string.title_confirm))
                .setIcon(android.R.drawable.ic_dialog_alert);
        Procedure.vibe(this, 25);
        diag.show();
    }

    /**
     * Touch events reach this listener before the click, so onClick sees the offset of the same
     * tap. Returning false lets the click still be delivered.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.readingText) {
            textIndex = getIndex(readingText, event);
        }
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter on the editor submits. Returning false also lets the EditText
        // process the key.
        if(v.getId() == R.id.writingText && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
            try {
                onClickSubmit(writingText);
            } catch (Exception e) {
                Procedure.stackTrace(e);
            }
        }
        return false;
    }

    /**
     * The menu key toggles the option panel and is reported as handled; other keys, such as
     * volume, are handled as super decides.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super runs first, so its own key handling still applies to the menu key.
        boolean handled = super.onKeyDown(keyCode, event);

        if( event.getKeyCode() == KeyEvent.KEYCODE_MENU )
        {
            onClickMenu();
        }
        return handled || event.getKeyCode() == KeyEvent.KEYCODE_MENU;
    }

    /**
     * Shows or hides the option panel with a slide animation. The keyboard is hidden on opening
     * and forced open on closing, except in mode 2, where there is no editor. mOptionLayout must
     * already be bound for the current layout.
     */
    protected void onClickMenu() {
        if( ! mIsOptionPressed )
        {
            if (MODE != 2) {
                imm.hideSoftInputFromWindow(writingText.getWindowToken(), 0);
            }
            mIsOptionPressed = true;
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.option_in_right);
            mOptionLayout.startAnimation(anim);
            mOptionLayout.setVisibility(View.VISIBLE);
        } else {
            if (MODE != 2) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
            mIsOptionPressed = false;
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.option_out_right);
            mOptionLayout.startAnimation(anim);
            mOptionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a touch point on tv, relative to tv, to a character offset. It removes the padding and
     * adds the scroll. For example, a touch at y=300 with top padding 20 and scrollY 100 looks up
     * vertical position 380. Only x and the adjusted y decide the
     * result; layout must be non-null, so tv has to be laid out already.
     */
    public int getIndex(TextView tv, MotionEvent event){
        int x = (int)event.getX();
        int y = (int)event.getY();
        x -= tv.getTotalPaddingLeft();
        y -= tv.getTotalPaddingTop();
        x += tv.getScrollX();
        y += tv.getScrollY();

        int line = y / tv.getLineHeight();
        int index = y % tv.getLineHeight();

        if(index != 0){
            line = line + 1;
        }

        // getLineForVertical maps the adjusted y to a line, and getOffsetForHorizontal returns the
        // character offset on that line closest to x.
        Layout layout = tv.getLayout();
        return layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
    }

    /**
     * Returns the top of the content view within its parent, in pixels, as getTop reports it.
     */
    public int getContentViewTop() {
        Rect rect = new Rect();
        Window win = getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(rect);

        return win.findViewById(Window.ID_ANDROID_CONTENT).getTop();
    }

    /**
     * where is 0 for the previous note, 1 for the next one, and 2 when only leaving; the where < 2
     * checks keep 2 from calling passTo. Both dialogs are built first, and at most one of them is
     * shown. With the "autoSave" preference on, non-empty text is saved without asking; without
     * it, modes 1 and 2 ask about saving only on a change, and empty text offers deletion.
     */
    public void checkOut(final int where) {

        AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
        saveDialog.setPositiveButton(getString(R.string.answer_saveShort),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Save from the dialog refuses empty text and stays open; otherwise it
                        // updates the note, hops if asked, and finishes.
                        if (MODE < 2) {
                            if (writingText.getText().length() < 1) {
                                Procedure.toastMsg(getApplicationContext(), R.string.msg_not_content);
                            } else {
                                String value = writingText.getText().toString();
                                updateWriting(value);
                                if (where < 2) {
                                    passTo(where);
                                }
                                finish();
                            }
                        } else {
                            if (readingText.getText().length() < 1) {
                                Procedure.toastMsg(getApplicationContext(), R.string.msg_not_content);
                            } else {
                                String value = readingText.getText().toString();
                                updateWriting(value);
                                if (where < 2) {
                                    passTo(where);
                                }
                                finish();
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.answer_ignore),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (where < 2) {
                                    passTo(where);
                                }
                                finish();
                            }
                        })
                .setMessage(getString(R.string.questing_modify))
                .setTitle(getString(R.string.title_caution))
                .setIcon(android.R.drawable.ic_dialog_alert);

        // Shown when the text has been emptied. Delete removes the note; Cancel still hops and
        // finishes without saving the empty text.
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
        deleteDialog.setPositiveButton(getString(R.string.answer_delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Procedure.removeData(position, note, getBaseContext());
                        if (where < 2) {
                            passTo(where);
                        }
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.title_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (where < 2) {
                                    passTo(where);
                                }
                                finish();
                            }
                        })
                .setMessage(getString(R.string.question_delete))
                .setTitle(getString(R.string.title_confirm))
                .setIcon(android.R.drawable.ic_dialog_alert);

        // In mode 0, writeNewNote only starts here and finish runs right away, so its success
        // toast and openMemoBox happen after the screen has closed. Empty text in any mode is not
        // saved.
        if (pref.getBoolean("autoSave", false)) {
            if (MODE == 0) {
                if (writingText.getText().length() > 0) {
                    memoValue = writingText.getText().toString();

                    Procedure.fbh.writeNewNote(Const.WRITING, memoValue, null, alarm, alarm_at, bgColor,
                            new OnSuccessListener<DocumentReference>() {
                                @Override
                                public void onSuccess(DocumentReference documentReference) {
                                    String id = documentReference.getId();
                                    documentReference.update("id", id);
                                    Procedure.updateIndex(memoValue, id);
                                    Procedure.toastMsg(activity, R.string.msg_query_ok);
                                    Procedure.openMemoBox(getBaseContext());
                                }
                            }, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Procedure.toastMsg(activity, R.string.msg_query_fail);
                                }
                            });
                }
            } else if (MODE == 1) {
                if (writingText.getText().length() > 0) {
                    String value = writingText.getText().toString();
                    updateWriting(value);
                    Procedure.toastMsg(this, R.string.msg_query_ok);
                }
                if (where < 2) {
                    passTo(where);
                }
            } else if (MODE == 2) {
                if (readingText.getText().length() > 0) {
                    String value = readingText.getText().toString();
                    updateWriting(value);
                    Procedure.toastMsg(this, R.string.msg_query_ok);
                }
                if (where < 2) {
                    passTo(where);
                }
            }
            finish();
        } else {
            // Without autosave, a new memo is closed and its text is not written.
            if (MODE == 0) {
                finish();
            } else if (MODE == 1) {
                if (writingText.getText().length() < 1) {
                    deleteDialog.show();
                } else {
                    String value = writingText.getText().toString();
                    // For example, a note opened as "abc" and left as "abcd" shows the save
                    // dialog. The Dates are compared by reference, so after onActivityResult has
                    // stored a new Date this counts as a change even when the time is equal.
                    if (!value.equals(initText) || initAlarm != alarm || initAlarmtime != alarm_at) {
                        saveDialog.show();
                    } else {
                        // Nothing changed, so the note goes back to the store as it is before the
                        // hop.
                        Procedure.fbh.updateNote(note);
                        if (where < 2) {
                            passTo(where);
                        }
                        finish();
                    }
                }
            } else if (MODE == 2) {
                if (readingText.getText().length() < 1) {
                    deleteDialog.show();
                } else {
                    String value = readingText.getText().toString();
                    if (!value.equals(initText) || initAlarm != alarm || initAlarmtime != alarm_at) {
                        saveDialog.show();
                    } else {
                        Procedure.fbh.updateNote(note);
                        if (where < 2) {
                            passTo(where);
                        }
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Every exit through back passes through checkOut with 2, so the save or delete decision runs
     * without a hop to a neighbour.
     */
    @Override
    public void onBackPressed() {
        checkOut(2);
    }

    /**
     * Shares the current text the same way as onShare, then leaves the return value to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                if (MODE == 1) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, writingText.getText().toString());
                } else if (MODE == 2) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, readingText.getText().toString());
                }
                startActivity(Intent.createChooser(sendIntent, "Send To"));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
