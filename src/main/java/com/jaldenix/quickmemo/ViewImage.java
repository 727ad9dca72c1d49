/*
 * Shows one image note and lets the user move to its neighbours, edit its caption, set its alarm,
 * share it, redraw it or trash it. The note and its list position arrive as intent extras. setView
 * builds the local file path, shows the image from a cached copy or after a download, and takes a
 * snapshot of the alarm state. Leaving through prev, next or cancel goes through checkout, which
 * compares the current alarm with that snapshot to decide whether to save silently, ask first or
 * just close; passTo then opens the neighbouring note from Procedure.notes. Edits are written back
 * through Procedure.fbh.updateNote, and the MemoBox adapter is refreshed.
 */
package com.jaldenix.quickmemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FileDownloadTask;
import com.jaldenix.quickmemo.model.Note;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;

public class ViewImage extends Activity implements View.OnClickListener {
    FirebaseAnalytics tracker;    // Tracker
    SharedPreferences pref;
    FrameLayout viewImage;
    ImageView drawshot;
    TextView caption;
    Button btnPrev, btnNext, btnBack, btnAlarm;
    /**
     * id is the note's id. file is the image's path under STUFFS_DIR, built in setView and used
     * both for display and as the source that onShare copies.
     */
    String id, file;
    /**
     * alarm holds the current value and is changed by the alarm screen's result. initAlarm keeps
     * the value read in setView so that checkout can tell whether the alarm changed.
     */
    int alarm, initAlarm;
    Note note;      // Note 객체
    int category;
    /**
     * These pair with alarm and initAlarm in the same way. checkout compares them with
     * Objects.equals, so two null times count as equal.
     */
    Date alarm_at, initAlarm_at;
    /**
     * Index of this note in Procedure.notes, 0 when the extra is absent. passTo steps it by one,
     * and onActivityResult writes the updated note back at this index.
     */
    int position;

    /**
     * Tracks whether the caption overlay is showing, so that one click case can alternate between
     * fading it in and fading it out.
     */
    boolean captionVisible;
    ProgressDialog progDialog;

    private LinearLayout mOptionLayout;
    private LinearLayout mSettingAlarm;
    private LinearLayout mEditCaption;
    private LinearLayout mChooseLineColor;
    private LinearLayout mUndo;
    private LinearLayout mSendKakao;
    private LinearLayout mShare;

    private ImageView mOptionBtn;
    private ImageView mDrawBtn;
    private ImageView mCancelBtn;
    private Button mTrashBtn;
    /**
     * True while the option panel is open. Each click on option_btn flips it, and the other panel
     * actions call performClick on that button to close the panel again.
     */
    private Boolean mIsOptionPressed = false;
    /**
     * This activity used as a listener; setView attaches it to the prev and next buttons only when
     * a neighbour exists.
     */
    View.OnClickListener onClickListener = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** 트래커 */
        QuickMemo application = (QuickMemo) getApplication();
        Procedure.sentry(this);

        tracker = application.getDefaultTracker();
        progDialog = new ProgressDialog(this);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme is applied before setContentView because a theme set after inflation does not
        // restyle views that already exist.
        Procedure.setTheme(this, pref);
        setContentView(R.layout.view_image);
        viewImage = findViewById(R.id.viewImage);
        drawshot = findViewById(R.id.image);
        caption = findViewById(R.id.comment);

        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);
        caption.setVisibility(View.GONE);
        captionVisible = false;
        Intent intent = getIntent();
        // The caller must supply the Serializable extra "NOTE", since note is dereferenced right
        // away and again throughout setView.
        note = (Note) intent.getSerializableExtra("NOTE");
        position = (intent.getIntExtra("POSITION", 0));

        id = note.getId();

        // 데이터 읽기
        setView();

        category = note.getCategory();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When Procedure.userId is null, the activity closes itself each time it returns to the
        // foreground.
        if (Procedure.userId == null) finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The spinner is dismissed here so that it is not left showing after the activity's window
        // goes away. Any error from dismissing it is only passed to Procedure.stackTrace.
        try {
            if (progDialog.isShowing()) {
                progDialog.dismiss();
            }
        } catch (Exception e) {
            Procedure.stackTrace(e);
        }
    }

    private void setView() {
        // The image is stored under STUFFS_DIR by the note's file name. This same path is checked
        // for a cached copy, loaded by Picasso after a download, and copied by onShare.
        file = Procedure.STUFFS_DIR + "/" + note.getFilename();

        // A null entry in Procedure.neighbors, index 0 for prev and index 1 for next, swaps the
        // matching button's background for the inactive drawable and attaches no click listener to
        // it.
        if (Procedure.neighbors[0] == null)
            btnPrev.setBackgroundResource(R.drawable.button_prev_inactive);
        else
            btnPrev.setOnClickListener(onClickListener);

        if (Procedure.neighbors[1] == null)
            btnNext.setBackgroundResource(R.drawable.button_next_inactive);
        else
            btnNext.setOnClickListener(onClickListener);


        // A cached file is shown at once. Otherwise a spinner runs until the download reports
        // back: on success the image is loaded from the same local path, on failure a message
        // is shown.
        if (new File(file).exists()) {
            Picasso.get().load("file://" + file).into(drawshot);
        } else {
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setMessage(getString(R.string.msg_wait));
            progDialog.show();
            Procedure.fbh.download(note.getFilename(), new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot snapshot) {
                    Picasso.get().load("file://" + file).into(drawshot);
                    progDialog.dismiss();
                }
            }, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    progDialog.dismiss();
                    Procedure.toastMsg(ViewImage.this, R.string.msg_fail_load);
                }
            });
        }

        // The alarm values are copied twice. alarm and alarm_at change as the user edits, while
        // initAlarm and initAlarm_at stay as read here so that checkout can compare against them.
        alarm = note.getAlarm();
        alarm_at = note.getAlarm_at();
        initAlarm = alarm;
        initAlarm_at = alarm_at;

        mOptionLayout = findViewById(R.id.show_option_layout);

        mOptionBtn = findViewById(R.id.option_btn);
        mOptionBtn.setOnClickListener(this);

        mDrawBtn = findViewById(R.id.draw_btn);
        mDrawBtn.setOnClickListener(this);

        mCancelBtn = findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(this);

        mTrashBtn = findViewById(R.id.btnTrash);
        mTrashBtn.setOnClickListener(this);

        mSettingAlarm = findViewById(R.id.setting_alarm);
        mSettingAlarm.setOnClickListener(this);

        mEditCaption = findViewById(R.id.edit_caption);
        mEditCaption.setOnClickListener(this);

        mSendKakao = findViewById(R.id.send_kakao);
        mSendKakao.setOnClickListener(this);

        mShare = findViewById(R.id.share);
        mShare.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPrev:
                // This case runs only when setView attached a listener, which it does only for a
                // non-null neighbour. The null check repeats that test and shows a message instead
                // of navigating.
                if (Procedure.neighbors[0] == null) {
                    Procedure.toastMsg(this, R.string.msg_noMorePrev);
                } else {
                    checkout(0);
                }
                break;
            case R.id.btnNext:
                if (Procedure.neighbors[1] == null) {
                    Procedure.toastMsg(this, R.string.msg_noMoreNext);
                } else {
                    checkout(1);
                }
                break;
            case R.id.viewImage:
                // The caption text is reloaded from the note on every toggle, so a caption edited
                // through onEditCaption shows up the next time the caption appears.
                caption.setText(note.getMemotext());
                if (captionVisible) {
                    caption.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                    caption.setVisibility(View.GONE);
                    captionVisible = false;
                } else {

                    caption.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                    caption.setVisibility(View.VISIBLE);
                    captionVisible = true;
                }
                break;
            case R.id.btnTrash:
                onRemoveToTrash();
                break;
            /*
             * 상단 옵션 레이아웃담당
             */
            case R.id.edit_caption:
                // This and the other panel entries can be reached only while the panel is open, so
                // the performClick on option_btn that follows flips mIsOptionPressed back and
                // slides the panel out.
                onEditCaption();
                mOptionBtn.performClick();
                break;
            case R.id.setting_alarm:
                // The chosen alarm comes back through onActivityResult under REQUEST_ALARM.
                startActivityForResult(Procedure.intentAlarm(this, note), Const.REQUEST_ALARM);
                mOptionBtn.performClick();
                break;
            case R.id.option_btn:
                if (!mIsOptionPressed) {
                    // The mSendKakao entry is hidden each time the panel opens while
                    // Procedure.isKakaoInstalled is false. Nothing here makes it visible again.
                    if (!Procedure.isKakaoInstalled) {
                        mSendKakao.setVisibility(View.GONE);
                    }
                    mIsOptionPressed = true;
                    Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.option_in_right);
                    mOptionLayout.startAnimation(in);
                    mOptionLayout.setVisibility(View.VISIBLE);
                } else {
                    mIsOptionPressed = false;
                    Animation out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.option_out_right);
                    mOptionLayout.startAnimation(out);
                    mOptionLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.share:
                onShare();
                mOptionBtn.performClick();
                break;
            case R.id.draw_btn:
                // Drawing hands the same note to AddDrawing and closes this screen without going
                // through checkout, so no alarm prompt appears on this path.
                Intent intent = new Intent(ViewImage.this, AddDrawing.class);
                // Intent에 사용될 변수 패킹
                Bundle bundle = new Bundle();
                bundle.putSerializable("NOTE", note);
                intent.putExtras(bundle);

                startActivity(intent);
                finish();
                break;
            case R.id.cancel_btn:
                // Index 2 tells checkout to save or discard the alarm and then close without
                // opening a neighbour.
                checkout(2);
                break;
        }
    }

    /**
     * Copies the image to a fixed temp.jpg in STUFFS_DIR, overwriting the previous copy, in 4 KB
     * chunks. That copy is what gets shared. A copy error shows a message and nothing is shared.
     */
    public void onShare() {
        int size;
        int bufferSize = 4 * 1024;
        byte[] buffer = new byte[bufferSize];
        File srcFile = new File(file);
        File destFile = new File(Procedure.STUFFS_DIR + Const.TEMPFILE);
        FileInputStream input;
        FileOutputStream output;
        try {
            input = new FileInputStream(srcFile);
            output = new FileOutputStream(destFile, false);
            // read returns the number of bytes it filled, or -1 at the end of the file, so only
            // that many bytes are written. A 10000-byte image is copied as 4096, 4096 and 1808
            // bytes.
            while (true) {
                size = input.read(buffer);
                if (size == -1) break;
                output.write(buffer, 0, size);
            }
            input.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
            Procedure.toastMsg(this, R.string.msg_fail_load);
            return;
        }

        // 기본 함수로 공유하기 시스템 로딩 (이미지첨부)
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/*");

        // The shared stream points at the temp copy, not the note's own file, through
        // Procedure.getUri. The memo text is sent as both the subject and the body.
        i.putExtra(Intent.EXTRA_STREAM, Procedure.getUri(this, destFile));
        i.putExtra(Intent.EXTRA_SUBJECT, note.getMemotext());

        // 내용 넣기
        i.putExtra(Intent.EXTRA_TEXT, note.getMemotext());

        // 공유하기 화면 시작
        startActivity(Intent.createChooser(i, "Send To"));

    }

    public void onEditCaption() {
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = vi.inflate(R.layout.custom_dialog,
                (ViewGroup) findViewById(R.id.dialogLayout));
        final EditText captionInput = dialogView.findViewById(R.id.pscript);
        // When the memo text is still the default photo title, it is offered only as a hint, so
        // the field starts empty instead of holding that title.
        if (note.getMemotext().equals(getString(R.string.title_memo_photo)))
            captionInput.setHint(note.getMemotext());
        else
            captionInput.setText(note.getMemotext());

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setPositiveButton(getString(R.string.title_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String caption;
                        caption = captionInput.getText().toString();
                        // An empty entry keeps the current text. Even then the note is still
                        // written through updateNote, the on-screen caption is set and the MemoBox
                        // list is refreshed, in that order.
                        if (caption.length() < 1) caption = note.getMemotext();
                        note.setMemotext(caption);
                        // 수정된 name을DB에 반영
                        Procedure.fbh.updateNote(note);
                        // 바뀐 다이얼로그 내용 반영
                        ViewImage.this.caption.setText(caption);
                        MemoBox.mAdapter.updateResults();
                    }
                });
        dialog.setNegativeButton(getString(R.string.title_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 취소 버튼 (응답 없음)
                    }
                });
        dialog.setTitle(getString(R.string.title_editcomment));
        dialog.setView(dialogView);
        dialog.setIcon(android.R.drawable.ic_input_get);
        dialog.create().show();
    }

    /**
     * Asks for confirmation with a vibration first. On confirm, Procedure.removeData receives the
     * list position and the note, and then the screen closes. Cancel leaves everything unchanged.
     */
    public void onRemoveToTrash() {
        AlertDialog.Builder del = new AlertDialog.Builder(this);
        del.setPositiveButton(getString(R.string.title_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Procedure.removeData(position, note, getBaseContext());
                        finish();
                    }
                });
        del.setNegativeButton(getString(R.string.title_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 취소 버튼 (응답 없음)
                    }
                });
        del.setMessage(getString(R.string.msg_delete));
        del.setTitle(getString(R.string.title_confirm));
        Procedure.vibe(this, 25L);
        del.show();

    }

    /**
     * where is 0 for the previous note, 1 for the next and 2 for just closing, and only values
     * below 2 reach passTo. Both dialog answers end by leaving: Save first copies alarm and
     * alarm_at into the note and writes it, while Ignore leaves without writing.
     */
    public void checkout(final int where) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setPositiveButton(getString(R.string.answer_saveShort),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        note.setAlarm(alarm);
                        note.setAlarm_at(alarm_at);
                        Procedure.fbh.updateNote(note);
                        if (where < 2) {
                            passTo(where);
                        }
                        finish();
                    }
                });
        dialog.setNegativeButton(getString(R.string.answer_ignore),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (where < 2) {
                            passTo(where);
                        }
                        finish();
                    }
                });
        dialog.setMessage(getString(R.string.msg_alert_alarm));
        dialog.setTitle(getString(R.string.title_confirm));

        dialog.setIcon(android.R.drawable.ic_dialog_alert);

        // There are three outcomes. With the autoSave preference on, the alarm is saved without
        // asking. With the alarm unchanged since setView, the screen simply leaves. Only otherwise
        // is the dialog built above shown. Because onActivityResult never updates initAlarm, an
        // alarm going from 0 to 1 on this screen still counts as a change here.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref.getBoolean("autoSave", false) == true) {
            note.setAlarm(alarm);
            note.setAlarm_at(alarm_at);
            Procedure.fbh.updateNote(note);
            if (where < 2) {
                passTo(where);
            }
            finish();
        } else if (initAlarm == alarm && Objects.equals(initAlarm_at, alarm_at)) {
            if (where < 2) {
                passTo(where);
            }
            finish();
        } else {
            dialog.show();
        }
    }

    /**
     * Opens the note one place before or after position in Procedure.notes, with a slide that
     * matches the direction; position 5 with direction 1 opens index 6. Any other direction does
     * nothing. Callers run this before finish, so the neighbour starts as this screen closes.
     */
    public void passTo(int direction) {
        switch (direction) {
            case 0:
                Procedure.intentView(getBaseContext(), Procedure.notes.get(position - 1), position - 1);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case 1:
                Procedure.intentView(getBaseContext(), Procedure.notes.get(position + 1), position + 1);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK from the alarm screen, the new values are saved at once and the list entry
        // at position is replaced, so the list shows the alarm without waiting for checkout. A
        // missing ALARMTIME gives a Date at time 0.
        switch (requestCode) {
            case Const.REQUEST_ALARM:
                if (resultCode == RESULT_OK) {
                    alarm = data.getIntExtra("ALARM", 0);
                    alarm_at = (new Date(data.getLongExtra("ALARMTIME", 0)));
                    note.setAlarm(alarm);
                    note.setAlarm_at(alarm_at);
                    Procedure.fbh.updateNote(note);
                    Procedure.notes.set(position, note);
                    MemoBox.mAdapter.updateResults();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

}
