package com.solvorio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvorio.utils.LockPatternView.Cell;

import java.util.List;

/**
 * Keeps the unlock pattern across restarts, as the cells' indices (row * 3 + column) in order.
 */
public class LockPatternUtils {
	private static final String LOCK_PATTERN = "lock_pattern";

	private final SharedPreferences preferences;

	public LockPatternUtils(Context context) {
		preferences = context.getSharedPreferences(LOCK_PATTERN, Context.MODE_PRIVATE);
	}

	public void saveLockPattern(List<Cell> pattern) {
		preferences.edit().putString(LOCK_PATTERN, patternToString(pattern)).commit();
	}

	public void clearLock() {
		preferences.edit().remove(LOCK_PATTERN).commit();
	}

	/**
	 * Returns 1 when the pattern matches the saved one, 0 when it does not, and -1 when none is
	 * saved.
	 */
	public int checkPattern(List<Cell> pattern) {
		String saved = preferences.getString(LOCK_PATTERN, null);
		if (saved == null) {
			return -1;
		}
		return saved.equals(patternToString(pattern)) ? 1 : 0;
	}

	private static String patternToString(List<Cell> pattern) {
		StringBuilder s = new StringBuilder();
		for (Cell cell : pattern) {
			s.append(cell.getRow() * 3 + cell.getColumn());
		}
		return s.toString();
	}
}
