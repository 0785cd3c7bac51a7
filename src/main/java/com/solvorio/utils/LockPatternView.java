/*
 * Follows one touch gesture across a 3 x 3 grid: a finger down clears the last pattern and starts
 * a new one, each move adds the cell whose dot the finger reaches, and lifting ends the gesture.
 * The ordered cells live in pattern, with drawn marking which cells are taken; clearPattern()
 * resets both together. The listener hears each start, clear, added cell and finished pattern, and
 * every list it gets is a fresh copy. setOnPatternListener must be called before the first touch,
 * since each callback goes straight to onPatternListener. onDraw paints lines between consecutive
 * cells, a trailing line to the finger while drawing, then all nine dots.
 */
package com.solvorio.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 grid of points that the finger joins. The drawn cells reach the listener when the
 * finger lifts.
 */
public class LockPatternView extends View {

	public enum DisplayMode {
		Correct, Wrong
	}

	/**
	 * A fixed grid position with row and column from 0 to 2; the constructor is package-private,
	 * so cells come only from this package.
	 */
	public static class Cell {
		private final int row;
		private final int column;

		Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private final ArrayList<Cell> pattern = new ArrayList<Cell>();
	/**
	 * drawn[row][column] turns true once that cell joins pattern, which keeps any cell from being
	 * added twice.
	 */
	private final boolean[][] drawn = new boolean[3][3];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private DisplayMode displayMode = DisplayMode.Correct;
	private OnPatternListener onPatternListener;
	private boolean inProgress;
	private float fingerX, fingerY;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		onPatternListener = listener;
	}

	public void setDisplayMode(DisplayMode mode) {
		displayMode = mode;
		invalidate();
	}

	public void clearPattern() {
		pattern.clear();
		drawn[0] = new boolean[3];
		drawn[1] = new boolean[3];
		drawn[2] = new boolean[3];
		displayMode = DisplayMode.Correct;
		inProgress = false;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		fingerX = event.getX();
		fingerY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch drops the previous pattern and its Wrong colouring before the first cell
			// is tried.
			clearPattern();
			onPatternListener.onPatternCleared();
			inProgress = true;
			addCellAtFinger();
			break;
		case MotionEvent.ACTION_MOVE:
			if (inProgress) {
				addCellAtFinger();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (inProgress) {
				inProgress = false;
				if (!pattern.isEmpty()) {
					// A lift with no cell hit reports nothing.
					onPatternListener.onPatternDetected(new ArrayList<Cell>(pattern));
				}
			}
			break;
		}
		invalidate();
		// Returning true claims the whole gesture, so the move and up events keep coming here.
		return true;
	}

	/** A cell is hit when the finger is within its dot's reach, 0.35 of a cell from its centre. */
	private void addCellAtFinger() {
		float cellWidth = getWidth() / 3f, cellHeight = getHeight() / 3f;
		// Example: on a 300 x 300 view a finger at (160, 40) gives column 1, row 0. The int cast
		// truncates toward zero, so only a point at least a full cell outside the view fails the
		// range check.
		int column = (int) (fingerX / cellWidth), row = (int) (fingerY / cellHeight);
		if (row < 0 || row > 2 || column < 0 || column > 2 || drawn[row][column]) {
			return;
		}
		float dx = fingerX - (column + 0.5f) * cellWidth, dy = fingerY - (row + 0.5f) * cellHeight;
		// Example: with 100-pixel cells the reach is 35, so the finger must come within 35 px of a
		// centre, and moving through the gaps between dots adds nothing.
		float reach = 0.35f * Math.min(cellWidth, cellHeight);
		if (dx * dx + dy * dy > reach * reach) {
			return;
		}
		// onPatternStart fires on the first accepted cell, not on the finger down.
		if (pattern.isEmpty()) {
			onPatternListener.onPatternStart();
		}
		drawn[row][column] = true;
		pattern.add(new Cell(row, column));
		onPatternListener.onPatternCellAdded(new ArrayList<Cell>(pattern));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / 3f, cellHeight = getHeight() / 3f;
		float radius = 0.15f * Math.min(cellWidth, cellHeight);
		int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(0x2E, 0x7D, 0x32);
		paint.setStrokeWidth(radius / 2);
		paint.setColor(color);
		for (int i = 1; i < pattern.size(); i++) {
			Cell from = pattern.get(i - 1), to = pattern.get(i);
			canvas.drawLine((from.column + 0.5f) * cellWidth, (from.row + 0.5f) * cellHeight,
					(to.column + 0.5f) * cellWidth, (to.row + 0.5f) * cellHeight, paint);
		}
		if (inProgress && !pattern.isEmpty()) {
			Cell last = pattern.get(pattern.size() - 1);
			canvas.drawLine((last.column + 0.5f) * cellWidth, (last.row + 0.5f) * cellHeight,
					fingerX, fingerY, paint);
		}
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				// Dots are drawn last so they sit over the lines; dots not taken stay grey.
				paint.setColor(drawn[row][column] ? color : Color.GRAY);
				canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight, radius, paint);
			}
		}
	}
}
