/*
 * Captures finger strokes as a signature image. A touch starts a Path that move events extend with
 * smoothed quadratic curves. On finger-up, the path is drawn onto an off-screen bitmap, and onDraw
 * paints that bitmap with the live path over it. The bitmap and its canvas are only created in
 * onSizeChanged, so drawing, clearing and saving need the view to have been laid out. saveToFile
 * writes the bitmap, optionally cropped to the area that differs from backColor plus a margin, as
 * a PNG file.
 */
package com.fenlazo.rmtj.rmtj.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressLint("ClickableViewAccessibility")
public class SignatureView extends View {

    private static final String TAG = SignatureView.class.getSimpleName();

    private Context context;
    private Paint paint;
    private Bitmap bitmap;
    private Canvas canvas;
    private Path path;
    /**
     * Set on the first move event and reset by clear and onSizeChanged, so a tap without movement
     * leaves it false.
     */
    private boolean touched = false;
    private float lastX;
    private float lastY;
    private int strokeWidth = 10;
    private int paintColor = Color.BLACK;
    /**
     * Compared pixel by pixel in cropToContent. setBackColor only changes this field; the bitmap
     * keeps its old fill until clear or a resize.
     */
    private int backColor = Color.TRANSPARENT;

    public SignatureView(Context context) {
        super(context);
        init(context);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // Crops the bitmap to the area that differs from the background, plus a margin
    private Bitmap cropToContent(Bitmap bitmap, int extraMargin) {
        // Scans whole rows and then whole columns, reusing one pixel array per direction and
        // stopping at the first non-background pixel. For example, with content at x 20..30 and y
        // 10..15 and a margin of 5, the crop covers x 15..35 and y 5..20, giving a 21x16 bitmap.
        int imgHeight = bitmap.getHeight();
        int imgWidth = bitmap.getWidth();

        // If every pixel matches backColor, these all stay 0 and the crop becomes the clamped
        // margin square at the top-left.
        int smallX = 0;
        int largeX = 0;
        int smallY = 0;
        int largeY = 0;

        int[] row = new int[imgWidth];

        // first row from the top with content
        boolean breakFlag = false;
        for (int i = 0; i < imgHeight; i++) {
            bitmap.getPixels(row, 0, imgWidth, 0, i, imgWidth, 1);
            for (int j : row) {
                if (j != backColor) {
                    breakFlag = true;
                    smallY = i;
                    break;
                }
            }
            if (breakFlag) {
                break;
            }
        }

        // first row from the bottom with content
        breakFlag = false;
        for (int i = imgHeight - 1; i >= 0; i--) {
            bitmap.getPixels(row, 0, imgWidth, 0, i, imgWidth, 1);

            for (int j : row) {
                if (j != backColor) {
                    breakFlag = true;
                    largeY = i;
                    break;
                }
            }
            if (breakFlag) {
                break;
            }
        }

        // first column from the left with content
        row = new int[imgHeight];
        breakFlag = false;
        for (int i = 0; i < imgWidth; i++) {
            bitmap.getPixels(row, 0, 1, i, 0, 1, imgHeight);
            for (int j : row) {
                if (j != backColor) {
                    breakFlag = true;
                    smallX = i;
                    break;
                }
            }
            if (breakFlag) {
                break;
            }
        }

        // first column from the right with content
        breakFlag = false;
        for (int i = imgWidth - 1; i > 0; i--) {
            bitmap.getPixels(row, 0, 1, i, 0, 1, imgHeight);
            for (int j : row) {
                if (j != backColor) {
                    breakFlag = true;
                    largeX = i;
                    break;
                }
            }
            if (breakFlag) {
                break;
            }
        }

        // A negative margin is treated as 0.
        if (extraMargin < 0) extraMargin = 0;

        smallX = smallX - extraMargin > 0 ? smallX - extraMargin : 0;
        smallY = smallY - extraMargin > 0 ? smallY - extraMargin : 0;
        largeX = largeX + extraMargin > imgWidth - 1 ? imgWidth - 1 : largeX + extraMargin;
        largeY = largeY + extraMargin > imgHeight - 1 ? imgHeight - 1 : largeY + extraMargin;

        // The bounds are inclusive, hence the +1 in both width and height.
        return Bitmap.createBitmap(bitmap, smallX, smallY, largeX - smallX + 1, largeY - smallY + 1);
    }

    private void startStroke(MotionEvent event) {
        // Each new touch starts from an empty path anchored at the touch point.
        path.reset();
        float eventX = event.getX();
        float eventY = event.getY();
        lastX = eventX;
        lastY = eventY;
        path.moveTo(eventX, eventY);
    }

    private void continueStroke(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();

        float tempX = lastX;
        float tempY = lastY;

        float dx = Math.abs(eventX - tempX);
        float dy = Math.abs(eventY - tempY);
        // Moves under 3 px on both axes are skipped without updating lastX/lastY, so small jitter
        // adds up until it crosses the threshold.
        if (dx >= 3 || dy >= 3) {

            // Uses the previous point as the control and the midpoint as the end; for example,
            // last (10,10) and event (20,14) give quadTo(10,10,15,12).
            float cX = (eventX + tempX) / 2;
            float cY = (eventY + tempY) / 2;

            path.quadTo(tempX, tempY, cX, cY);

            lastX = eventX;
            lastY = eventY;
        }
    }

    public Uri saveToFile(String fileName, boolean isCrop, int padding) throws IOException {
        Bitmap retBitmap;
        if (isCrop) {
            retBitmap = cropToContent(bitmap, padding);
        } else {
            retBitmap = bitmap;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        retBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] signatureBytes = outputStream.toByteArray();
        Uri outputUri = null;
        if (signatureBytes != null) {
            File outputFile = new File(fileName);
            // An existing file at the path is deleted and rewritten; write errors propagate as
            // IOException.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            try (OutputStream fileStream = new FileOutputStream(outputFile)) {
                fileStream.write(signatureBytes);
            }
            outputUri = Uri.fromFile(outputFile);
        }
        return outputUri;
    }

    public void clear() {
        if (canvas != null) {
            touched = false;
            paint.setColor(paintColor);
            // SRC mode replaces pixels including alpha, so a transparent backColor really erases
            // earlier strokes.
            canvas.drawColor(backColor, PorterDuff.Mode.SRC);
            paint.setColor(paintColor);
            invalidate();
        }
    }

    /**
     * Called by every constructor; the paint picks up the current strokeWidth and paintColor.
     */
    public void init(Context context) {
        this.context = context;
        paint = new Paint(); // 画笔
        path = new Path();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE); // 填充方式
        paint.setStrokeWidth(strokeWidth); // 笔宽
        paint.setColor(paintColor); // 画笔颜色
    }

    public Bitmap getBitMap() {
        setDrawingCacheEnabled(true);
        buildDrawingCache();
        // Copies the cache before disabling it, since disabling it drops the cached image. The
        // copy includes the live path as well as the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(getDrawingCache());
        setDrawingCacheEnabled(false);
        return bitmap;
    }

    public boolean getTouched() {
        return touched;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws the committed strokes first, then the stroke still in progress on top.
        canvas.drawBitmap(bitmap, 0, 0, paint); // 先把原图位图画到画布上
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each resize creates a fresh bitmap, so earlier strokes are dropped.
        bitmap = Bitmap.createBitmap(getWidth(),
                getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(backColor);
        touched = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(event);
                break;
            case MotionEvent.ACTION_MOVE:
                touched = true;
                continueStroke(event);
                break;
            case MotionEvent.ACTION_UP:
                // Commits the finished stroke to the bitmap and empties the path so that onDraw
                // does not draw it twice.
                canvas.drawPath(path, paint);
                path.reset();
                break;
            default:
                break;
        }
        invalidate(); // 刷新view
        return true;
    }

    public void setBackColor(int color) {
        backColor = color;
    }

    public void setPaintColor(int color) {
        paintColor = color;
        paint.setColor(paintColor);
    }

    public void setPaintWidth(int width) {
        // Zero or negative widths fall back to 10.
        if (width <= 0) {
            width = 10;
        }
        strokeWidth = width;
        paint.setStrokeWidth(strokeWidth);
    }
}
