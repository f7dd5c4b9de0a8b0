// Small working replacement for the pattern lock view (com.eftimoff.patternview), which no
// registry here serves: a 3 by 3 grid of dots joined by touch; when the finger lifts, the
// listener hears of the pattern, named by the dots' numbers (1 to 9) in the order they were joined.
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class PatternView extends View {

    /** Told when a pattern has been drawn. */
    public interface d_2 {
        void a();
    }

    private final ArrayList<Integer> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private d_2 listener;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternDetectedListener(d_2 listener) {
        this.listener = listener;
    }

    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        for (int dot : pattern) {
            if (sb.length() > 0) sb.append('-');
            sb.append(dot + 1);
        }
        return sb.toString();
    }

    /** Clears the drawn pattern. */
    public void c() {
        pattern.clear();
        invalidate();
    }

    private float cellWidth() { return getWidth() / 3f; }
    private float cellHeight() { return getHeight() / 3f; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pattern.clear();
        }
        int col = (int) (event.getX() / cellWidth());
        int row = (int) (event.getY() / cellHeight());
        float dx = event.getX() - (col + 0.5f) * cellWidth();
        float dy = event.getY() - (row + 0.5f) * cellHeight();
        float radius = Math.min(cellWidth(), cellHeight()) / 3f;
        if (col >= 0 && col < 3 && row >= 0 && row < 3 && dx * dx + dy * dy <= radius * radius
                && !pattern.contains(row * 3 + col)) {
            pattern.add(row * 3 + col);
        }
        if (event.getAction() == MotionEvent.ACTION_UP && !pattern.isEmpty() && listener != null) {
            listener.a();
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(cellWidth(), cellHeight()) / 6f;
        for (int i = 0; i < 9; i++) {
            paint.setColor(pattern.contains(i) ? Color.parseColor("#1E88E5") : Color.LTGRAY);
            canvas.drawCircle((i % 3 + 0.5f) * cellWidth(), (i / 3 + 0.5f) * cellHeight(), radius, paint);
        }
    }
}
