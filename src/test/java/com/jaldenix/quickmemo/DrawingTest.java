/*
 * UI tests for the drawing screens, run signed in. Graphics run in NATIVE mode, so saved Bitmaps
 * hold really rendered pixels that the tests sample. MemoDrawing is reached from Entrance, and the
 * test covers pen colour, width, erase, undo and save with a title. AddDrawing edits an existing
 * picture note reached from ViewImage or built directly. Each saved PNG in Procedure.STUFFS_DIR is
 * checked pixel by pixel and, where a save happened, compared byte for byte with
 * MediaMemoTest.stored.
 */
package com.jaldenix.quickmemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.jaldenix.quickmemo.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
    @Before
    public void setUp() throws Exception {
        AppHost.signedIn();
    }

    /**
     * One down, one move and one up event, all at time 0, give a single straight segment from
     * (x0,y0) to (x1,y1).
     */
    static void stroke(DrawPic draw, float x0, float y0, float x1, float y1) {
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Draws the screen once, as the device does before the user can touch it. */
    static void shown(Activity activity) {
        // Bitmap.createBitmap throws on a zero width or height, so this relies on setup() having
        // laid out the window; the bitmap is thrown away after the draw pass.
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void drawMemo() throws Exception {
        Entrance entrance = Robolectric.buildActivity(Entrance.class).setup().get();
        AppHost.clickLabel(entrance, R.string.label_draw);
        MemoDrawing screen = Robolectric.buildActivity(MemoDrawing.class, shadowOf(entrance).getNextStartedActivity()).setup().get();
        // The drawing view's size is recorded so it can be compared with the saved PNG's
        // dimensions.
        int width = screen.draw.getWidth(), height = screen.draw.getHeight();
        // Saving an empty canvas shows msg_not_draw and no title dialog.
        click(screen, R.id.save_btn);
        assertEquals(screen.getString(R.string.msg_not_draw), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(screen, R.id.choose_line_color);
        AppHost.idle();
        assertNotNull(screen.getFragmentManager().findFragmentByTag("color-picker-dialog"));
        // The picker dialog is only checked for presence; red is then delivered by calling the
        // callback directly.
        screen.onColorSelected(0, Color.RED);
        click(screen, R.id.choose_line_stroke);
        AlertDialog widths = ShadowAlertDialog.getLatestAlertDialog();
        // Width item 6 is chosen and confirmed; the pixel checks below show red 8 px from the
        // stroke's centre line at (80,58) but white 20 px away at (80,70), so this half-width lies
        // between 8 and 20.
        shadowOf(widths).clickOnItem(6);
        widths.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        DrawPic draw = screen.draw;
        stroke(draw, 10, 50, 150, 50);
        click(screen, R.id.erase_btn);
        // Two vertical erase strokes cross the red line at x=30 and x=120.
        stroke(draw, 30, 10, 30, 90);
        stroke(draw, 120, 10, 120, 90);
        // Undo removes only the x=120 erase, so later (120,50) is still red while (30,50) is
        // white.
        click(screen, R.id.undo);
        // The second erase_btn click returns to the pen: the y=150 stroke below is saved in red at
        // (80,158).
        click(screen, R.id.erase_btn);
        stroke(draw, 10, 150, 150, 150);
        // After a second with no touch, the option layout is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.show_option_layout).getVisibility());

        click(screen, R.id.save_btn);
        AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) title.findViewById(R.id.pscript)).setText("sketch");
        title.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save finishes asynchronously, so the test polls until the screen is finishing.
        assertTrue(AppHost.await(screen::isFinishing));

        // The first entry of MediaMemoTest.notes() is the note just saved.
        Note note = MediaMemoTest.notes().get(0);
        assertEquals(Const.DRAWING, note.getCategory());
        assertEquals("sketch", note.getMemotext());
        File png = new File(Procedure.STUFFS_DIR, note.getFilename());
        assertTrue(note.getFilename().endsWith(".png"));
        Bitmap b = BitmapFactory.decodeFile(png.getPath());
        assertEquals(width, b.getWidth());
        assertEquals(height, b.getHeight());
        assertEquals(Color.RED, b.getPixel(80, 58));
        assertEquals(Color.WHITE, b.getPixel(80, 70));
        assertEquals(Color.WHITE, b.getPixel(30, 50));
        assertEquals(Color.RED, b.getPixel(120, 50));
        assertEquals(Color.RED, b.getPixel(80, 158));
        // The local PNG must match the stored copy byte for byte.
        assertArrayEquals(Files.readAllBytes(png.toPath()), MediaMemoTest.stored(note.getFilename()));
        // After saving, the next activity started on the application is MemoBox.
        assertEquals(MemoBox.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawOverPicture() throws Exception {
        // The source picture is 100 by 150 pixels and is held by a DRAWING note under the same
        // file name.
        MediaMemoTest.picture("pic.png", 100, 150);
        MediaMemoTest.put(Const.DRAWING, "pic", "pic.png", 1000);
        ViewImage viewer = Robolectric.buildActivity(ViewImage.class, MediaMemoTest.tapRow(0, 1)).setup().get();
        // The draw button closes the viewer and starts AddDrawing.
        click(viewer, R.id.draw_btn);
        assertTrue(viewer.isFinishing());
        AddDrawing screen = Robolectric.buildActivity(AddDrawing.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        // This draw pass happens before touching, just as on a device.
        shown(screen);
        stroke(screen.draw, 10, 50, 150, 50);
        // Unlike MemoDrawing, saving here finishes immediately with no title dialog, and the
        // picture is written back under its original name.
        click(screen, R.id.save_btn);
        assertTrue(screen.isFinishing());

        File png = new File(Procedure.STUFFS_DIR, "pic.png");
        Bitmap b = BitmapFactory.decodeFile(png.getPath());
        // The saved width follows the drawing view rather than the 100-pixel source.
        assertEquals(screen.draw.getWidth(), b.getWidth());
        // The stroke is black with the default pen, while the pixel away from the stroke keeps the
        // picture's blue.
        assertEquals(Color.BLACK, b.getPixel(80, 50));
        assertEquals(Color.BLUE, b.getPixel(80, 100));
        // Idling lets the asynchronous upload finish before the stored copy is compared.
        AppHost.idle();
        assertArrayEquals(Files.readAllBytes(png.toPath()), MediaMemoTest.stored("pic.png"));
    }

    @Test
    public void addDrawingSavesWhatChanged() throws Exception {
        byte[] image = MediaMemoTest.picture("pic.png", 100, 150);
        Note note = MediaMemoTest.put(Const.DRAWING, "pic", "pic.png", 1000);
        AddDrawing screen = Robolectric.buildActivity(AddDrawing.class,
                new Intent(RuntimeEnvironment.getApplication(), AddDrawing.class).putExtra("NOTE", note)).setup().get();
        // Saving with nothing changed shows msg_not_modify and keeps the screen open.
        click(screen, R.id.save_btn);
        assertEquals(screen.getString(R.string.msg_not_modify), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        click(screen, R.id.setting_alarm);
        Intent alarm = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SettingAlarm.class.getName(), alarm.getComponent().getClassName());
        // An OK result from SettingAlarm carries ALARM=1 and ALARMTIME=5000, and this counts as a
        // change.
        shadowOf(screen).receiveResult(alarm, Activity.RESULT_OK, new Intent().putExtra("ALARM", 1).putExtra("ALARMTIME", 5000L));
        click(screen, R.id.save_btn);
        assertEquals(screen.getString(R.string.msg_query_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        Note saved = MediaMemoTest.notes().get(0);
        assertEquals(1, saved.getAlarm());
        assertEquals(5000L, saved.getAlarm_at().getTime());
        // Only the alarm changed, so the picture file keeps its original bytes and nothing is
        // stored for it.
        assertArrayEquals(image, Files.readAllBytes(new File(Procedure.STUFFS_DIR, "pic.png").toPath()));
        assertNull(MediaMemoTest.stored("pic.png"));
    }

    @Test
    public void addDrawingWithoutThePictureCloses() throws Exception {
        // No gone.jpg is written locally, so AddDrawing cannot load the picture and finishes
        // during setup with msg_fail_load.
        Note note = MediaMemoTest.put(Const.SHOTING, "not downloaded", "gone.jpg", 1000);
        AddDrawing screen = Robolectric.buildActivity(AddDrawing.class,
                new Intent(RuntimeEnvironment.getApplication(), AddDrawing.class).putExtra("NOTE", note)).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.msg_fail_load), ShadowToast.getTextOfLatestToast());
    }
}
