/*
 * Tests HandWriteActivity and SignatureView: a drawn stroke is cropped with a 10-pixel transparent
 * margin, saved as a PNG and its Uri returned; a blank pad can still be saved and drawn on
 * afterwards; and saving with no stroke, or after clearing, shows a toast and keeps the screen
 * open.
 */
package com.fenlazo.rmtj.rmtj.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenlazo.rmtj.rmtj.R;
import com.fenlazo.rmtj.rmtj.util.FileNames;
import com.fenlazo.rmtj.rmtj.widget.SignatureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HandWriteActivityTest {

    /**
     * A single event whose down time and event time are both now, with no meta state.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * One stroke whose points span x 60..160 and y 80..120, so it fits a view wider than 200.
     */
    private static void drawStroke(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 60, 80);
        touch(view, MotionEvent.ACTION_MOVE, 100, 120);
        touch(view, MotionEvent.ACTION_MOVE, 160, 90);
        touch(view, MotionEvent.ACTION_UP, 160, 90);
    }

    @Test
    public void savesTheCroppedStrokeAndReturnsItsUri() throws Exception {
        Activity activity = Robolectric.setupActivity(HandWriteActivity.class);
        View signature = activity.findViewById(R.id.view);
        assertTrue(signature.getWidth() > 200);
        drawStroke(signature);

        activity.findViewById(R.id.save_textview).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri uri = shadowOf(activity).getResultIntent().getData();
        assertEquals(FileNames.SIGNATURE_FILE_NAME, uri.getPath());
        byte[] png = Files.readAllBytes(Paths.get(uri.getPath()));
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Cropping makes the saved image smaller than the view in both directions.
        assertTrue(saved.getWidth() < signature.getWidth() && saved.getHeight() < signature.getHeight());
        // 10 px of empty margin, then the stroke
        for (int i = 0; i < 10; i++) {
            // The mask keeps only alpha: the first 10 pixels of the middle row and of the middle
            // column must be fully transparent.
            assertEquals(Color.TRANSPARENT, saved.getPixel(i, saved.getHeight() / 2) & 0xFF000000);
            assertEquals(Color.TRANSPARENT, saved.getPixel(saved.getWidth() / 2, i) & 0xFF000000);
        }
        // Ink in column 10 and in row 10 shows the stroke begins right after the margin.
        assertTrue(hasInk(saved, 10, true) && hasInk(saved, 10, false));
    }

    /**
     * Scans column line, or row line when column is false, for any pixel with non-zero alpha.
     */
    private static boolean hasInk(Bitmap bitmap, int line, boolean column) {
        int length = column ? bitmap.getHeight() : bitmap.getWidth();
        for (int i = 0; i < length; i++) {
            int pixel = column ? bitmap.getPixel(line, i) : bitmap.getPixel(i, line);
            if (Color.alpha(pixel) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void blankPadCropsWithoutMarginAndSnapshotStaysUsable() throws Exception {
        Activity activity = Robolectric.setupActivity(HandWriteActivity.class);
        SignatureView signature = activity.findViewById(R.id.view);

        // Saving a pad that has no strokes still writes a non-empty file.
        Uri uri = signature.saveToFile(FileNames.SIGNATURE_FILE_NAME, true, 0);
        assertTrue(Files.size(Paths.get(uri.getPath())) > 0);

        drawStroke(signature);
        // The bitmap the view draws on must outlive the save, since drawing continues on it.
        assertFalse(signature.getBitMap().isRecycled());
    }

    @Test
    public void saveWithoutAStrokeAsksForOne() {
        Activity activity = Robolectric.setupActivity(HandWriteActivity.class);
        String noStroke = activity.getString(R.string.no_handle_write);

        activity.findViewById(R.id.save_textview).performClick();
        assertEquals(noStroke, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        drawStroke(activity.findViewById(R.id.view));
        // Clearing after a stroke counts as having no stroke again.
        activity.findViewById(R.id.remove_textview).performClick();
        // Reset so the assert sees a new toast rather than the one from the first save.
        ShadowToast.reset();
        activity.findViewById(R.id.save_textview).performClick();
        assertEquals(noStroke, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
