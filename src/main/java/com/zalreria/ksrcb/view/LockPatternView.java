/*
 * Records a pattern drawn on a 3x3 grid. onTouchEvent maps each touch point to a dot through hit,
 * and addCellAt appends each dot not used yet to mPattern and marks it in mSelected. onDraw draws
 * lines between consecutive dots, a trailing line to the finger at mX and mY, then the nine dots
 * in the display mode's colour. Each touch down clears the previous pattern. The listener receives
 * copies of the list, so what it keeps does not change with the view.
 */
package com.zalreria.ksrcb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3x3 grid of dots; the user draws a pattern by dragging through them. The listener hears the
 * start, each dot added, and the finished pattern when the finger lifts.
 */
public class LockPatternView extends View {

    /** One dot of the grid. */
    public static final class Cell {
        /**
         * Built once and shared, so Cell.of returns the same object for the same position and
         * cells can be compared by reference.
         */
        private static final Cell[][] CELLS = new Cell[3][3];
        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    CELLS[i][j] = new Cell(i, j);
                }
            }
        }
        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * row and column must be from 0 to 2; any other value throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    /** Correct: as drawn; Animate: being shown; Wrong: drawn in the error colour. */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final ArrayList<Cell> mPattern = new ArrayList<Cell>();
    /**
     * Mirrors mPattern by position, so checking whether a dot is used needs no search of the list.
     */
    private final boolean[][] mSelected = new boolean[3][3];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener mOnPatternListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private boolean mTactileFeedbackEnabled;
    /**
     * The finger's position for the trailing line; -1 means no finger is down, and onDraw then
     * skips that line.
     */
    private float mX = -1, mY = -1;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mTactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        mPattern.clear();
        for (boolean[] row : mSelected) {
            Arrays.fill(row, false);
        }
        // Resets the mode to Correct, so a pattern shown as Wrong goes back to the normal colour
        // once cleared.
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    private float cellSize() {
        // Cells are square, a third of the smaller inner side: a 300 by 450 view with no padding
        // gives 100 px cells.
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        // For example, with 100 px cells and 10 px left padding, column 2 is centred at 10 + 250 =
        // 260.
        return getPaddingLeft() + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellSize() * (row + 0.5f);
    }

    /** The dot within a third of a cell of (x, y), or null. */
    private Cell hit(float x, float y) {
        // The hit zone is a square reaching a third of a cell to each side. With 100 px cells, a
        // point counts if it lies within 33 px of a centre, so the gaps between dots hit nothing.
        float radius = cellSize() / 3f;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (Math.abs(x - centerX(j)) < radius && Math.abs(y - centerY(i)) < radius) {
                    return Cell.of(i, j);
                }
            }
        }
        return null;
    }

    private void addCellAt(float x, float y) {
        Cell cell = hit(x, y);
        // A dot joins the pattern at most once; passing over it again adds nothing.
        if (cell != null && !mSelected[cell.getRow()][cell.getColumn()]) {
            mSelected[cell.getRow()][cell.getColumn()] = true;
            mPattern.add(cell);
            if (mTactileFeedbackEnabled) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            if (mOnPatternListener != null) {
                // Passes a copy, so the listener's list does not grow as more dots are added.
                mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch starts a new pattern and clears the one shown before.
                clearPattern();
                if (mOnPatternListener != null) {
                    mOnPatternListener.onPatternCleared();
                    mOnPatternListener.onPatternStart();
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Also checks the points batched into this move event, so a fast swipe does not
                // skip a dot between samples.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // A touch that never hit a dot reports no pattern.
                if (!mPattern.isEmpty() && mOnPatternListener != null) {
                    mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                }
                // Removes the trailing line once the finger lifts; the segments between dots stay
                // drawn.
                mX = mY = -1;
                invalidate();
                return true;
            default:
                return true;
        }
        // Stored after down and move events, for the line from the last dot to the finger.
        mX = event.getX();
        mY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = mDisplayMode == DisplayMode.Wrong ? 0xFFE53935 : 0xFF1E88E5;
        float size = cellSize();
        mPaint.setStrokeWidth(size / 12f);
        mPaint.setColor(color);
        for (int k = 1; k < mPattern.size(); k++) {
            Cell a = mPattern.get(k - 1), b = mPattern.get(k);
            canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()), centerX(b.getColumn()), centerY(b.getRow()), mPaint);
        }
        // This line needs at least one dot and a finger that is down.
        if (!mPattern.isEmpty() && mX >= 0) {
            Cell last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), mX, mY, mPaint);
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Selected dots take the pattern's colour and the others are grey.
                mPaint.setColor(mSelected[i][j] ? color : 0xFFBDBDBD);
                canvas.drawCircle(centerX(j), centerY(i), size / 6f, mPaint);
            }
        }
    }
}
