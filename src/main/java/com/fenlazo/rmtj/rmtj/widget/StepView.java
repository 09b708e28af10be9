/*
 * Draws one filled circle per title, spread evenly across the width and joined by lines, with each
 * title centred below; circles before the step count and the lines into them use the done colour.
 * Circle size follows the text size.
 */
package com.fenlazo.rmtj.rmtj.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 步骤条：一行圆点，每个下面写着步骤名称；到当前步骤为止的用一种颜色，其余用另一种
 */
public class StepView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int doneColor = Color.rgb(0x2E, 0x7D, 0x32);
    private final int todoColor = Color.GRAY;
    private List<String> stepTitles = new ArrayList<>();
    private int step;

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // Titles are 12 scaled pixels; the circle radius is half of this.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        // 2 dp, the width of the joining lines.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setStepTitles(List<String> stepTitles) {
        this.stepTitles = stepTitles;
        invalidate();
    }

    /**
     * A count, not an index: with 4 titles and step 2, circles 0 and 1 take the done colour and 2
     * and 3 grey.
     */
    public void setStep(int step) {
        this.step = step;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = stepTitles.size();
        if (count == 0) {
            return;
        }
        // Each title gets an equal cell with its circle at the centre: width 400 with 4 steps puts
        // centres at 50, 150, 250 and 350.
        float cell = getWidth() / (float) count;
        float radius = paint.getTextSize() / 2;
        float centerY = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            float centerX = cell * i + cell / 2;
            paint.setColor(i < step ? doneColor : todoColor);
            canvas.drawCircle(centerX, centerY, radius, paint);
            if (i > 0) {
                // Runs from the previous circle's right edge to this circle's left edge, in this
                // circle's colour.
                canvas.drawLine(centerX - cell + radius, centerY, centerX - radius, centerY, paint);
            }
            // The baseline sits 1.5 text sizes below the circle's bottom.
            canvas.drawText(stepTitles.get(i), centerX, centerY + radius + paint.getTextSize() * 1.5f, paint);
        }
    }
}
