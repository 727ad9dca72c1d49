package com.jaldenix.quickmemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/**
 * Widget photo: takes a picture with the camera into STUFFS_DIR/<millis>.jpg and, when the camera
 * returns RESULT_OK, saves it as a category-2 note as Entrance does. It finishes after.
 */
public class PhotoReceiver extends Activity {

    String filename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated while the camera is open, it keeps waiting for that camera's result.
        if (savedInstanceState != null) {
            filename = savedInstanceState.getString("FILENAME");
            return;
        }
        filename = System.currentTimeMillis() + ".jpg";
        Intent shooting = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        shooting.putExtra(MediaStore.EXTRA_OUTPUT, Procedure.getUri(this, new File(Procedure.STUFFS_DIR + "/" + filename)));
        shooting.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(shooting, Const.REQUEST_CAMERA);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("FILENAME", filename);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Const.REQUEST_CAMERA && resultCode == RESULT_OK) {
            MemoRecording.saveMedia(this, Const.SHOTING, R.string.title_memo_photo, filename);
        } else {
            new File(Procedure.STUFFS_DIR + "/" + filename).delete();
            finish();
        }
    }
}
