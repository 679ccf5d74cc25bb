/*
 * Renders each conversion result as its source name and a status line. The status comes from
 * state_converter: 0 means queued and 1 means converting. Any other value counts as finished, and
 * the finished text depends on the result's fields.
 */
package com.drarivio.ebookconverter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ListResultAdapter extends ArrayAdapter<Model> {
	private final Activity context;
	private final List<Model> list;
	public ArrayAdapter<Model> adapter;

	public ListResultAdapter(Activity context, List<Model> list) {
		super(context, R.layout.row_list_convert, list);
		this.context = context;
		this.list = list;
	}

	static class ViewHolder {
		protected TextView input;
		protected TextView output;
	}

	@Override
	public View getView(int position, View row_checked, ViewGroup parent) {
		View view = null;

		if (row_checked == null) {
			LayoutInflater inflator = context.getLayoutInflater();
			view = inflator.inflate(R.layout.row_list_result, null);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.input = (TextView) view.findViewById(R.id.input);
			viewHolder.output = (TextView) view.findViewById(R.id.output);
			view.setTag(viewHolder);
		} else {
			view = row_checked;
		}

		ViewHolder holder = (ViewHolder) view.getTag();

		// Either text view may be absent from the layout; its line is then skipped.
		if (holder.input != null) {
			holder.input.setText(context.getString(R.string.source_file) + list.get(position).getName());
		}

		if (holder.output != null) {
			switch (list.get(position).getState_converter()) {
			case 0:
				holder.output.setText(R.string.in_queue);
				break;
			case 1:
				holder.output.setText(R.string.converting);
				break;
			default:
				// Checks run in order: the "not support" id first, then success with the output
				// path, then a lost connection, and finally a generic error.
				if (list.get(position).getId_converter() != null
						&& list.get(position).getId_converter().equals("not support")) {
					String s = context.getString(R.string.not_support);
					holder.output.setText(s);
				} else if (list.get(position).isSuccessConvert()) {
					String s = context.getString(R.string.result_r);
					holder.output.setText(s + list.get(position).getResult_fullname());
				} else if (!list.get(position).isState_connect()) {
					holder.output.setText(R.string.no_internet_conn);
				} else {
					holder.output.setText(R.string.error_converting_please_contact);
				}

				break;
			}
		}

		return view;
	}
}
