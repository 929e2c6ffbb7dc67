/*
 * Adapts a list of PurchaseHistory items to rows inflated from the layout passed in, reusing rows
 * the list recycles.
 */
package com.talmeria.o2olr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each PurchaseHistory in the given row layout (remark, total and date).
 */
public class ListAdapter extends ArrayAdapter<PurchaseHistory> {
	/**
	 * This layout id is used for inflation in getView. The superclass also receives it, but its
	 * own getView is replaced here.
	 */
	private final int resource;

	public ListAdapter(Context context, int resource, ArrayList<PurchaseHistory> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused as it is. All three texts are overwritten below, so no text
		// from the previous item stays.
		if (row == null) {
			// With attachToRoot set to false, the ListView attaches the row itself; parent only
			// supplies the layout params.
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		// The layout must contain TextViews with the ids remark, total and date.
		PurchaseHistory item = getItem(position);
		((TextView) row.findViewById(R.id.remark)).setText(item.getRemark());
		((TextView) row.findViewById(R.id.total)).setText(item.getTotal());
		((TextView) row.findViewById(R.id.date)).setText(item.getDate());
		return row;
	}
}
