/*
 * Shows the signed-in user's notes from Firestore in a paged ListView, with sorting, a media-type
 * filter, a per-row options dialog (delete, edit title, star) and a text search through a callable
 * cloud function. onCreate reads preferences, builds views and dialogs and resolves the user, then
 * signedUserRun either fetches the first page through retrieve or shows the notes already held in
 * Procedure.notes. retrieve appends each page to that shared list and keeps the cursor lastVisible
 * and the flag more, and scrolling to the last row asks for the next page. The adapter binds rows
 * from the same list and, while binding, brings each note's alarm in line with AlarmManager. The
 * click handlers store note and selectedPosition, and the dialog buttons later act on that stored
 * pair.
 */
package com.jaldenix.quickmemo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.HttpsCallableResult;
import com.jaldenix.quickmemo.model.Note;
import com.jaldenix.quickmemo.model.User;
import com.jaldenix.quickmemo.util.TextAwesome;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for view clicks, list clicks and long clicks, spinner selection
 * and dialog buttons; onClick(View) tells the buttons apart by view id.
 */
public class MemoBox extends AppCompatActivity implements View.OnClickListener
      , AdapterView.OnItemLongClickListener
      , AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener
      , DialogInterface.OnClickListener {

    /**
     * Built on Procedure.db in onCreate and used only for the premium flag in signedUserRun, while
     * note reads and writes go through Procedure.fbh.
     */
    FirebaseHelper fbh = null;
    TextAwesome mSortBtn, mFilterBtn;
    ImageView mSettingBtn;
    ListView list;
    Button search;
    /**
     * Static so this screen and its adapter can be reached from callbacks.
     */
    public static AppCompatActivity memoboxActivity;
    public static MemoboxAdapter mAdapter;
    InputMethodManager imm;
    AlarmManager am;
    SharedPreferences pref;
    /**
     * filterMediaIdx is -1 for no filter or one of the Const media categories, and sortIdx is 0 or
     * 1; both are loaded from preferences in onCreate and passed to every retrieve call.
     */
    int filterMediaIdx, sortIdx;
    Bundle savedInstanceState;
    /**
     * Kept as fields so showList can attach this activity as the list's click and long-click
     * listener.
     */
    AdapterView.OnItemClickListener onItemClickListener = this;
    AdapterView.OnItemLongClickListener onItemLongClickListener = this;
    /**
     * The note chosen by the last row click or options menu; the delete, edit title and star
     * actions all read it.
     */
    Note note = null;
    /**
     * reserved_id comes from the "OPEN_ID" extra and is cleared by getView once that note's row
     * binds; style is the theme name, "DARK" by default or "LIGHT".
     */
    String reserved_id = null, style = null;
    /**
     * Index of note inside Procedure.notes, not inside the adapter's list, so it stays right while
     * search results are shown; -1 until a row is picked.
     */
    int selectedPosition = -1;
    /**
     * under_retrieving is true while a fetch runs and makes onBackPressed do nothing; more starts
     * true, is set false by a short page or a reused list, and gates paging in onScroll.
     */
    boolean isPremium = false, under_retrieving = false, more = true;
    ProgressDialog progDialog;
    AdManager adm;
    Dialog dialogMenu;
    TextView delete, editTitle, markStar;
    Spinner sort, filterMedia, filterLabel;
    View wrapper;
    LayoutInflater inflater;
    AlertDialog.Builder confirmDelete, inputTitle;
    /**
     * Cursor for paging: the last document of the most recent full page, handed to the next query;
     * null makes the query start at the top.
     */
    DocumentSnapshot lastVisible = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Stored before anything else so static code can reach this screen through
        // memoboxActivity.
        memoboxActivity = this;
        Procedure.sentry(this);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        fbh = new FirebaseHelper(Procedure.db);

        this.pref = Procedure.getSharedPreferences(this);
        progDialog = new ProgressDialog(this);

        // A stored value of -1 means no media filter; sort falls back to item 0.
        filterMediaIdx = pref.getInt(Const.PREF_FILTER_MEDIA, -1);
        sortIdx = pref.getInt(Const.PREF_SORT, 0);

        reserved_id = getIntent().getStringExtra("OPEN_ID");
        // Procedure.init runs only while Procedure.initialized is false.
        if(!Procedure.initialized) Procedure.init(this);

        style = pref.getString(Const.PREF_THEME_STYLE, "DARK");
        Procedure.setTheme(this, pref);
        // The premium flag picks the layout without the ad area, and signedUserRun reads it again
        // to skip the AdManager.
        isPremium = pref.getBoolean("is_premium", false);
        setContentView(isPremium ? R.layout.memobox_noad : R.layout.memobox);

        mSortBtn = findViewById(R.id.sort);
        // Under the LIGHT theme the sort and filter buttons are recolored so they stand out
        // against the lighter background.
        if(style.equals("LIGHT")) mSortBtn.setTextColor(Color.parseColor("#CCCCCC"));
        mSortBtn.setOnClickListener(this);

        mFilterBtn = findViewById(R.id.type);
        if(style.equals("LIGHT")) mFilterBtn.setTextColor(Color.parseColor("#CCCCCC"));
        mFilterBtn.setOnClickListener(this);

        mSettingBtn = findViewById(R.id.setting_btn);
        mSettingBtn.setOnClickListener(this);

        search = findViewById(R.id.search); search.setOnClickListener(this);
        list = findViewById(R.id.list);

        inputTitle = new AlertDialog.Builder(this);
        inflater  = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The options menu content is inflated once and reused for every row; its three text views
        // send clicks to onClick(View), which switches on their ids.
        wrapper = inflater.inflate(R.layout.dialogmenu_mbox,
                findViewById(R.id.mboxDialogRoot));
        delete = wrapper.findViewById(R.id.delete); delete.setOnClickListener(this);
        editTitle = wrapper.findViewById(R.id.editTitle);editTitle.setOnClickListener(this);
        markStar = wrapper.findViewById(R.id.markStar); markStar.setOnClickListener(this);

        dialogMenu = new Dialog(this);
        dialogMenu.setContentView(wrapper);
        confirmDelete = new AlertDialog.Builder(this);
        // Confirm hands the stored selectedPosition and note to Procedure.removeData; cancel goes
        // to the empty onClick(DialogInterface, int), so it only closes the dialog.
        confirmDelete.setTitle(R.string.title_caution)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.msg_delete)
                .setPositiveButton(R.string.title_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Procedure.removeData(selectedPosition, note, getApplicationContext());
                    }
                })
                .setNegativeButton(R.string.title_cancel, this);

        // With no cached user id the current FirebaseAuth user is looked up; when nobody is signed
        // in a toast is shown and userId stays null, so onResume then finishes the activity.
        if(Procedure.userId == null) {
            Procedure.user = FirebaseAuth.getInstance().getCurrentUser(); //現在ログイン中のユーザー
            if(Procedure.user == null){
                Procedure.toastMsg(this, R.string.need_signin);
            } else {
                Procedure.userId = Procedure.user.getUid();
                // signedUserRun runs only after the user document loads successfully and is
                // non-null; on failure the list stays empty and no ads are set up.
                Procedure.fbh.getUser(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot ds = task.getResult();
                            if(ds == null) return;
                            Procedure.userData = ds.toObject(User.class);
                            signedUserRun();
                        }
                    }
                });
            }
        } else {
            signedUserRun();
        }
    }

    /**
     * Runs once the user is known: sets up ads for non-premium users, syncs the premium flag to
     * the user document for premium ones, then loads or shows the list.
     */
    protected void signedUserRun() {
        if(!isPremium) {
            LinearLayout ad_wrapper = findViewById(R.id.adWrapper);
            String lang = getResources().getConfiguration().locale.getLanguage();
            String country = getResources().getConfiguration().locale.getCountry();
            adm = new AdManager(this, this, ad_wrapper, lang, country);
        } else {
            try {
                // Writes true when the stored user data says not premium; a null
                // Procedure.userData throws here and takes the catch path, which writes false
                // instead.
                if(!Procedure.userData.isPremium()) fbh.updateUser("premium", true);
            } catch(Exception e) {
                fbh.updateUser("premium", false);
            }
        }
        // Notes already in the shared list are reused without a fetch, and without paging, since
        // the page cursor stays with the screen that loaded them. onBackPressed empties the list,
        // so the next screen reloads it.
        if(Procedure.notes.isEmpty()) retrieve(true, false);
        else {
            // Setting more false stops onScroll from fetching further pages, since no cursor
            // exists for the reused list.
            more = false;
            showList();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        try {
            // The AdManager is destroyed on pause, and onResume calls callAds on the same object;
            // errors are only logged.
            if(!isPremium && adm!=null) adm.destroy();
        } catch(Exception e) {
            Procedure.stackTrace(e);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // A null user id means sign-in never completed, so the screen closes instead of showing an
        // empty list.
        if(Procedure.userId == null) {
            finish();
        } else {
            if (!isPremium) {
                try {
                    // Exceptions from callAds are swallowed so an ad failure does not stop the
                    // screen from resuming.
                    if (adm != null) adm.callAds();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        try {
            // The progress dialog is dismissed here so a dialog still showing is not left attached
            // to a destroyed window.
            if(progDialog.isShowing()) progDialog.dismiss();
            if(!isPremium && adm!=null) adm.destroy();
        } catch(Exception e) {
            Procedure.stackTrace(e);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int idx, long id){
        // Only records the index as selectedPosition; nothing else reads it until a menu action
        // runs.
        selectedPosition = idx;
    }

    public void onNothingSelected(AdapterView<?> adapter) {
    }

    /**
     * Caches the row's child views in the row tag so recycled rows skip findViewById; previewColor
     * keeps the layout's default text color so a row recolored for one note can be reset for the
     * next.
     */
    static class ViewHolder {
        LinearLayout chboxlayout, optionIcon;
        TextView preview, regtime;
        CheckBox eachcheck;
        ImageView category, starIcon, alarmIcon;
        ColorStateList previewColor;
    }

    // 独自Adapterを作成
    class MemoboxAdapter extends BaseAdapter {
        private ArrayList<Note> notes;
        /**
         * Preview text size taken from the "boxtextSize" preference in showList.
         */
        private int btSize;

        public MemoboxAdapter(ArrayList<Note> notes, int btSize) {
            super();
            this.notes = notes;
            this.btSize = btSize;
        }

        @Override
        public int getCount(){
            return notes.size();
        }

        @Override
        public Object getItem(int position){
            // Rows are read through the notes field by onItemClick and onListOptionSelected, never
            // through getItem or getItemId.
            return null;
        }

        @Override
        public long getItemId(int position){
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            //行(row)の再利用
            View rowView = convertView;
            ViewHolder viewHolder;

            // A new row is inflated only when the list has no recycled view to hand back.
            if (rowView == null) {
                //機能拡張したxmlファイルの使用
                rowView = (LayoutInflater.from(MemoBox.this))
                        .inflate(R.layout.memobox_row,parent, false);
                //Row内CheckBoxへの参照
                viewHolder = new ViewHolder();
                viewHolder.alarmIcon = rowView.findViewById(R.id.alarmIcon);
                viewHolder.starIcon = rowView.findViewById(R.id.starIcon);
                viewHolder.optionIcon = rowView.findViewById(R.id.optionIcon);
                viewHolder.category = rowView.findViewById(R.id.categoryIcon);
                viewHolder.preview  = rowView.findViewById(R.id.preview); viewHolder.preview.setTextSize(btSize);
                viewHolder.previewColor = viewHolder.preview.getTextColors();
                viewHolder.regtime  = rowView.findViewById(R.id.regtime);
                viewHolder.chboxlayout = rowView.findViewById(R.id.checkbox_layout);
                viewHolder.eachcheck = rowView.findViewById(R.id.each_check);
                // Above size 19 the date line is capped at 12 so a large preview font does not
                // crowd the row.
                if(btSize > 19) viewHolder.regtime.setTextSize(12.0f);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)rowView.getTag();
            }

            Note note = notes.get(position);
            boolean star = note.getStar();
            int category = note.getCategory();
            String bodytext = note.getMemotext();
            Date created_at = note.getCreated_at();
            int fb_color = note.getColor();
            String id = note.getId();
            // The id is cleared before opening the note, so later rebinds of the same row do not
            // open it again.
            if(reserved_id != null && id.equals(reserved_id)){
                reserved_id = null;
                Procedure.pushmap(position);
                Procedure.intentView(getBaseContext(), note, position);
            }
            // Reset first because a recycled row may still carry the color set for a previous
            // note.
            viewHolder.preview.setTextColor(viewHolder.previewColor);
            switch(category) {
                case Const.WRITING:
                    viewHolder.category.setImageResource(R.drawable.memobox_writing_v2);
                    // Only WRITING notes use their stored color, and 0 counts as no color; black
                    // is skipped under DARK and white under LIGHT, so a note colored black shown
                    // in LIGHT does get black text.
                    if(fb_color!=0){
                        if(style.equals("DARK") && fb_color!=Color.parseColor("#000000")){
                            viewHolder.preview.setTextColor(fb_color);
                        }
                        if(style.equals("LIGHT") && fb_color!=Color.parseColor("#FFFFFF")){
                            viewHolder.preview.setTextColor(fb_color);
                        }
                    }
                    break;
                case Const.DRAWING:
                    viewHolder.category.setImageResource(R.drawable.memobox_drawing_v2); break;
                case Const.SHOTING:
                    viewHolder.category.setImageResource(R.drawable.memobox_photo_v2); break;
                case Const.RECORDING:
                    viewHolder.category.setImageResource(R.drawable.memobox_recording_v2); break;
                case Const.CAMMING:
                    viewHolder.category.setImageResource(R.drawable.memobox_video_v2); break;
            }
            viewHolder.preview.setText(bodytext);
            // A new formatter is made for each bind, using the device's default locale and time
            // zone.
            viewHolder.regtime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(created_at));
            if(style.equals("LIGHT")) viewHolder.regtime.setTextColor(Color.parseColor("#888888"));
            //アラーム設定表示
            if(refreshAlarm(note, viewHolder.preview.getText().toString()).getAlarm() == 1) {
                viewHolder.alarmIcon.setImageResource(R.drawable.opt_clock);
            } else {
                viewHolder.alarmIcon.setImageResource(0);
            }
            //スター設定表示
            if(star) {
                viewHolder.starIcon.setImageResource(R.drawable.opt_starring);
            } else {
                viewHolder.starIcon.setImageResource(0);
            }
            //オプションリストアイコン
            viewHolder.optionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onListOptionSelected(position);
                }
            });

            return rowView;
        }

        /**
         * Points the adapter back at Procedure.notes, which drops any search results, and posts
         * notifyDataSetChanged to the UI thread so it can be called from background callbacks.
         */
        public void updateResults() {
            notes = Procedure.notes;
            runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * The PendingIntent uses id.hashCode() as request code with FLAG_UPDATE_CURRENT, so each
         * note id maps to one broadcast that cancel and set replace. Alarm 0 cancels and clears
         * both dates; a first sighting schedules alarm_at and records it in alarm_setted;
         * otherwise a changed alarm_at is rescheduled and saved, and a time already past is
         * cancelled and cleared.
         */
        private Note refreshAlarm(Note note, String title) {
                //アラーム設定表示
                String id = note.getId();
                final int setted_alarm = note.getAlarm();
                Date setted_alarm_at = note.getAlarm_at();
                PendingIntent sender = PendingIntent.getBroadcast(
                        getApplicationContext(),
                        id.hashCode(),
                        new Intent(getApplicationContext(), NotifyReceiver.class)
                                .putExtra("ID", id)
                                .putExtra("TITLE", title),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // In this branch and the first-schedule branch only the in-memory note changes;
                // updateNote is called only when an alarm is moved or expires.
                if(setted_alarm == 0) {
                    am.cancel(sender);
                    note.setAlarm_at(null);
                    note.setAlarm_setted(null);
                } else if(note.getAlarm_setted() == null) {
                    am.set(AlarmManager.RTC_WAKEUP, setted_alarm_at.getTime(), sender);
                    note.setAlarm_setted(setted_alarm_at);
                } else {
                    //アラーム日時の変更があれば改めて登録する
                    if(!setted_alarm_at.equals(note.getAlarm_setted())) {
                        am.cancel(sender);
                        am.set(AlarmManager.RTC_WAKEUP, setted_alarm_at.getTime(), sender);
                        note.setAlarm_setted(setted_alarm_at);
                        Procedure.fbh.updateNote(note);
                    }
                    //既に過ぎたアラームは解除する
                    if(setted_alarm_at.getTime() < System.currentTimeMillis()) {
                        am.cancel(sender);
                        note.setAlarm(0);
                        note.setAlarm_at(null);
                        note.setAlarm_setted(null);
                        Procedure.fbh.updateNote(note);
                    }
                }
            return note;
        }
    }

    /**
     * Creates the adapter over Procedure.notes and the list's listeners.
     */
    private void showList() {
        // The size preference is stored as a string and parsed here, with "16" as the default.
        mAdapter = new MemoboxAdapter(Procedure.notes,
                Integer.parseInt(pref.getString("boxtextSize", "16")));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(onItemClickListener);
        list.setOnItemLongClickListener(onItemLongClickListener);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last row is on screen; for example 20 loaded notes with rows 12 to
                // 19 visible gives 12 + 8 = 20, so the next page is requested while more is true.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount > 0) {
                    if(more) retrieve(false, true);
                }
            }
        });
    }

    /**
     * is_first empties the list, shows the progress dialog and builds a new adapter when done;
     * refresh tells the existing adapter about appended rows. First loads, sort and filter changes
     * pass (true, false); paging passes (false, true).
     */
    private void retrieve(final boolean is_first, final boolean refresh) {
        under_retrieving = true;
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setMessage(getString(R.string.msg_wait));
        if(is_first) progDialog.show();
        // The shared list is emptied here on the main thread, and the adapter told at once.
        if(is_first) {
            Procedure.notes.clear();
            lastVisible = null;
            if(mAdapter != null) mAdapter.notifyDataSetChanged();
        }

        // The background thread only issues the query; the list and adapter are changed inside the
        // listeners.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Procedure.fbh.retrieve(filterMediaIdx, sortIdx, null, Const.MAX_PER_GET, lastVisible
                            , new OnSuccessListener<QuerySnapshot>() {
                        @Override
                        public void onSuccess(QuerySnapshot documentSnapshots) {
                            // A page shorter than Const.MAX_PER_GET ends paging; a full page
                            // stores its last document as the next cursor, so with a page size of
                            // 20 a reply of 20 moves the cursor and a reply of 7 sets more false.
                            if(documentSnapshots.size() < Const.MAX_PER_GET) {
                                more = false;
                            } else {
                                lastVisible = documentSnapshots.getDocuments()
                                        .get(documentSnapshots.size()-1);
                            }
                        }
                    }
                    ,new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // Each document becomes a Note appended to the shared list in query
                            // order; a failed task appends nothing.
                            if (task.isSuccessful()) for (DocumentSnapshot document : task.getResult()) {
                                Note n = document.toObject(Note.class);
                                // Documents saved without an id get their Firestore document id
                                // written back and set locally, since rows, search hits and alarm
                                // request codes all match notes by id.
                                if(n.getId() == null || n.getId().isEmpty()) {
                                    document.getReference().update("id", document.getId());
                                    n.setId(document.getId());
                                }
                                Procedure.notes.add(n);
                                try {
                                    // Notes with a category above 0 have a media file, which is
                                    // downloaded when it is missing from Procedure.STUFFS_DIR; a
                                    // failure is logged and the loop goes on.
                                    if(n.getCategory() > 0) {
                                        File file = new File(String.format("%s/%s", Procedure.STUFFS_DIR, n.getFilename()));
                                        if(!file.exists()) Procedure.fbh.download(n.getFilename(), null);
                                    }
                                } catch(Exception e) {
                                    Procedure.stackTrace(e);
                                }
                            }
                            // An empty result under a stored media filter resets the filter to -1,
                            // saves it and starts a fresh load; this callback still runs to the
                            // end, so showList and dismiss also happen for the empty pass.
                            if (Procedure.notes.isEmpty() && pref.getInt(Const.PREF_FILTER_MEDIA, -1) > -1) {
                                filterMediaIdx = -1;
                                pref.edit().putInt(Const.PREF_FILTER_MEDIA, filterMediaIdx).commit();
                                retrieve(true, false);
                            }
                            // The first load creates the adapter; later pages only refresh it.
                            if (is_first) showList();
                            if(refresh) MemoBox.mAdapter.updateResults();

                            // Procedure.indexing is called after every completed load until the
                            // INITIALIZED_ELASTICSEARCH preference is true.
                            if (!pref.getBoolean(Const.INITIALIZED_ELASTICSEARCH, false)) {
                                Procedure.indexing(getBaseContext());
                            }
                            progDialog.dismiss();
                            under_retrieving = false;
                        }
                    });
                } catch(Exception e) {
                    Procedure.stackTrace(e);
                    progDialog.dismiss();
                    under_retrieving = false;
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.delete:
                dialogMenu.dismiss();
                confirmDelete.show();
                break;
            case R.id.editTitle:
                dialogMenu.dismiss();
                View titleDialogView = inflater
                        .inflate(R.layout.custom_dialog, findViewById(R.id.dialogLayout));
                final EditText memoTitle = titleDialogView.findViewById(R.id.pscript);
                // A note whose text equals the default photo title shows it only as a hint so the
                // field starts empty; any other text is prefilled for editing.
                if(note.getMemotext().equals(getString(R.string.title_memo_photo))) {
                    memoTitle.setHint(note.getMemotext());
                } else {
                    memoTitle.setText(note.getMemotext());
                }

                // The same builder is reused, so its buttons and view are set again on each open;
                // an empty entry keeps the old title, then the note is saved and the list
                // refreshed.
                inputTitle.setPositiveButton(getString(R.string.title_confirm),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                String title = memoTitle.getText().toString();
                                if(title.length() < 1) title = note.getMemotext();
                                note.setMemotext(title);
                                Procedure.fbh.updateNote(note);
                                mAdapter.updateResults();
                            }
                        })
                        .setNegativeButton(getString(R.string.title_cancel),
                                new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which){
                                    }
                                })
                        .setTitle(getString(R.string.title_editcomment))
                        .setView(titleDialogView)
                        .setIcon(android.R.drawable.ic_input_get);
                inputTitle.create().show();
                break;
            case R.id.markStar:
                dialogMenu.dismiss();
                // Flips the star, saves the note and writes it back at selectedPosition;
                // updateResults then shows the full list again, even if search results were
                // showing.
                if (note.getStar()) {
                    note.setStar(false);
                } else {
                    note.setStar(true);
                }
                Procedure.fbh.updateNote(note);
                Procedure.notes.set(selectedPosition, note);
                mAdapter.updateResults();
                break;
            case R.id.search:
                LayoutInflater inflater
                        = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View searchDialogView = inflater
                        .inflate(R.layout.dialog_inputline, findViewById(R.id.dialogLayout));
                final EditText query = searchDialogView.findViewById(R.id.inputLine);
                query.setHint(getString(R.string.query));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(getString(R.string.title_confirm), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                // Queries shorter than two characters are rejected with a toast;
                                // the keyboard is hidden either way.
                                if (query.getText().length() < 2) {
                                    Procedure.toastMsg(getBaseContext(), getString(R.string.msg_moreChar));
                                } else {
                                    searchResult(query.getText().toString());
                                }
                                imm.hideSoftInputFromWindow(query.getWindowToken(), 0);
                            }
                })
                        .setNegativeButton(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                imm.hideSoftInputFromWindow(query.getWindowToken(), 0);
                            }
                        })
                        .setView(searchDialogView);
                builder.create().show();
                // Forces the soft keyboard open so the query can be typed at once.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                break;
            case R.id.setting_btn:
                startActivity(new Intent(this, Preferences.class)); //設定画面移動
                break;
            case R.id.sort:
                AlertDialog.Builder sortDialog = new AlertDialog.Builder(this);
                sortDialog.setTitle(getResources().getString(R.string.prompt_sort))
                        .setCancelable(true)
                        .setSingleChoiceItems(getResources().getStringArray(R.array.sortby), sortIdx,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        switch(item){
                                            // Only items 0 and 1 change sortIdx; the choice is
                                            // saved before the list reloads from the top.
                                            case 0: sortIdx = 0; break;
                                            case 1: sortIdx = 1; break;
                                        }
                                        pref.edit().putInt(Const.PREF_SORT, sortIdx).commit();
                                        retrieve(true, false);
                                        dialog.dismiss();
                                    }
                                }
                        );
                sortDialog.show();
                break;
            case R.id.type:
                AlertDialog.Builder typeDialog = new AlertDialog.Builder(this);
                typeDialog.setTitle(getResources().getString(R.string.prompt_filterMedia))
                        .setCancelable(true)
                        .setSingleChoiceItems(getResources().getStringArray(R.array.filterMedia), filterMediaIdx+1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        switch(item){
                                            case 0: filterMediaIdx = -1; break;
                                            case 1: filterMediaIdx = Const.WRITING; break;
                                            case 2: filterMediaIdx = Const.DRAWING; break;
                                            case 3: filterMediaIdx = Const.SHOTING; break;
                                            case 4: filterMediaIdx = Const.RECORDING; break;
                                            case 5: filterMediaIdx = Const.CAMMING; break;
                                        }
                                        // Saved before reloading, so the empty-result fallback in
                                        // retrieve sees the new filter.
                                        pref.edit().putInt(Const.PREF_FILTER_MEDIA, filterMediaIdx).commit();
                                        dialog.dismiss();
                                        retrieve(true, false);
                                    }
                                }
                        );
                typeDialog.show();
                break;
        }
    }

    /**
     * Sends method "search", the query and the user id to the "elasticsearch" callable, reads
     * hits.hits from the reply and shows the loaded notes whose id equals a hit's _id, in hit
     * order; notes not yet paged in cannot appear.
     */
    protected void searchResult(final String qtext) {
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setMessage(getString(R.string.msg_wait));
        progDialog.show();
        new Thread(new Runnable() {
            public void run() {
                Map<String, Object> data = new HashMap<>();
                data.put("method", "search");
                data.put("q", qtext);
                data.put("userID", Procedure.userId);
                Procedure.ff
                        .getHttpsCallable("elasticsearch")
                        .call(data)
                        .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                if (task.isSuccessful()) {
                                    try {
                                        // The callable's data is expected to be a map; it is
                                        // wrapped in a JSONObject so the nested hits can be
                                        // walked.
                                        HashMap<String, Object> map = (HashMap<String, Object>)task.getResult().getData();
                                        JSONObject jsonObj = new JSONObject(map);
                                        JSONArray hits = jsonObj.getJSONObject("hits").getJSONArray("hits");
                                        // With no hits a message is shown, and confirming it
                                        // clears the media filter and reloads the full list.
                                        if(hits.length() < 1) {
                                            (new AlertDialog.Builder(MemoBox.this))
                                                    .setMessage(R.string.msg_noResult)
                                                    .setPositiveButton(R.string.title_confirm, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    filterMediaIdx = -1;
                                                                    pref.edit().putInt(Const.PREF_FILTER_MEDIA, filterMediaIdx).commit();
                                                                    retrieve(true, false);
                                                                }
                                                            }
                                                    ).show();
                                        } else {
                                            ArrayList<Note> results = new ArrayList<>();
                                            for(int i=0; i<hits.length(); i++) {
                                                JSONObject hit = hits.getJSONObject(i);
                                                // Each hit scans the whole shared list, so the
                                                // result follows the order of hits rather than the
                                                // list order.
                                                for(Note n:Procedure.notes) {
                                                    if(n.getId().equals(hit.getString("_id"))) {
                                                        results.add(n);
                                                    }
                                                }
                                            }
                                            // Order matters: updateResults resets notes to the
                                            // shared list, then the search results replace it, and
                                            // both posted notifications run after that assignment
                                            // and show the results.
                                            MemoBox.mAdapter.updateResults();
                                            MemoBox.mAdapter.notes = results;
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                        progDialog.dismiss();
                                    } catch (JSONException e) {
                                        Procedure.stackTrace(e);
                                        progDialog.dismiss();
                                    }
                                } else {
                                    Procedure.stackTrace(task.getException());
                                    progDialog.dismiss();
                                }
                            }
                        });
            }
        }).start();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
        // Returning true consumes the long click so onItemClick does not also open the note;
        // onListOptionSelected then replaces selectedPosition with the note's index in
        // Procedure.notes.
        selectedPosition = position;
        onListOptionSelected(position);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // The row is read from the adapter's current list, which may be search results, and its
        // index is translated to the note's place in Procedure.notes before opening it.
        note = mAdapter.notes.get(position);
        selectedPosition = Procedure.notes.indexOf(note);
        Procedure.pushmap(selectedPosition);
        Procedure.intentView(this, note, selectedPosition);
    }

    /**
     * The note of the row shown at pos and its place in Procedure.notes are recorded here, so
     * delete, edit title and star act on the row whose menu opened.
     */
    public void onListOptionSelected(int pos){
        note = mAdapter.notes.get(pos);
        selectedPosition = Procedure.notes.indexOf(note);
        Procedure.vibe(this, 20);
        dialogMenu.setTitle(note.getMemotext());
        dialogMenu.setCanceledOnTouchOutside(true);
        // Title editing is greyed out and not clickable for WRITING notes, and enabled for every
        // other category.
        if(note.getCategory() == Const.WRITING) {
            editTitle.setTextColor(Color.parseColor("#bbbbbb"));
            editTitle.setClickable(false);
        } else {
            editTitle.setTextColor(Color.parseColor("#333333"));
            editTitle.setClickable(true);
        }
        if(note.getStar()) {
            // The star entry reads as mark or unmark depending on the note's current star.
            markStar.setText(R.string.title_unmarkStar);
        } else {
            markStar.setText(R.string.title_markStar);
        }
        dialogMenu.show();
    }

    @Override
    public void onClick(DialogInterface di, int i) {
    }

    @Override
    public void onBackPressed(){
        // Back is ignored while a fetch runs; otherwise the shared list is emptied so the next
        // screen to use it loads fresh data.
        if(under_retrieving) return;
        super.onBackPressed();
        Procedure.notes.clear();
        this.finish();
    }

    /**
     * Calls onCreate again with the savedInstanceState field, which re-reads preferences, theme
     * and layout and reloads or reshows the list; exceptions are only logged.
     */
    public void recreateActivity() {
        try {
            this.onCreate(this.savedInstanceState);
        } catch(Exception e) {
            Procedure.stackTrace(e);
        }
    }
}
