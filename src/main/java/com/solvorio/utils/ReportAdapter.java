package com.solvorio.utils;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.solvorio.ipreceiver.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One item row per report map: receive_time, description, user_id and g_id.
 */
public class ReportAdapter extends SimpleAdapter {

	public ReportAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		super(context, data, R.layout.item,
				new String[] {"receive_time", "description", "user_id", "g_id"},
				new int[] {R.id.recvTime, R.id.desc, R.id.userId, R.id.groupId});
	}
}
