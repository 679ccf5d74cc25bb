/*
 * Adapts a list of Model entries to rows of a file browser. Each row shows an icon, a name, a type
 * description with size, and a selection checkbox. Tapping a row calls into FileManager: ".."
 * moves up one level, a directory is browsed into, and a file has its selection toggled. Selection
 * lives on the Model objects. Each recycled row's checkbox tag is pointed at the Model of its
 * current position, so the listeners created once per view always act on the shown entry.
 */
package com.drarivio.ebookconverter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivio.ebookconverter.utils.FileTypeUtils;

import java.io.File;
import java.util.List;

public class ListFileManagerAdapter_new extends ArrayAdapter<Model> {
	private final Activity context;
	private final List<Model> list;

	public final FileManager fm;

	public ListFileManagerAdapter_new(Activity context, List<Model> list, FileManager fm) {
		super(context, R.layout.row_new, list);
		this.context = context;
		this.list = list;
		this.fm = fm;
	}

	static class ViewHolder {
		protected RelativeLayout layout;
		protected TextView text;
		protected ImageView img;
		protected TextView descr;
		protected CheckBox checkbox;
	}

	/**
	 * Listeners are built only for a new view and read their Model from the checkbox tag.
	 * Retagging a recycled view is therefore enough to retarget them.
	 */
	public View getView(int position, View row_checked, ViewGroup parent) {
		View view = null;

		if (row_checked == null) {
			LayoutInflater inflator = context.getLayoutInflater();

			view = inflator.inflate(R.layout.row_new, null);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.layout = (RelativeLayout) view.findViewById(R.id.row_new_layout);
			viewHolder.img = (ImageView) view.findViewById(R.id.item_file_image);
			viewHolder.descr = (TextView) view.findViewById(R.id.item_file_subtitle);
			viewHolder.text = (TextView) view.findViewById(R.id.filename);
			viewHolder.checkbox = (CheckBox) view.findViewById(R.id.check);
			// Also fires when setChecked is called below. The tag is already set by then, so it
			// writes the Model's own value back.
			viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Model element = (Model) viewHolder.checkbox.getTag();
					element.setSelected(buttonView.isChecked());
				}
			});
			view.setTag(viewHolder);
			viewHolder.checkbox.setTag(list.get(position));
			View.OnClickListener onRowClick = new View.OnClickListener() {
				public void onClick(View v) {
					Model element = (Model) viewHolder.checkbox.getTag();

					if (element.getFullName().equals("..")) {
						fm.upOneLevel();
					} else {

						File clickedFile = new File(element.getFullName());

						if (clickedFile != null) {
							if (clickedFile.isDirectory()) {
								fm.browseTo(clickedFile);
							} else {
								boolean ch = viewHolder.checkbox.isChecked();
								// Updates both the Model and the checkbox; the checkbox listener
								// then sets the same value again.
								element.setSelected(!ch);

								viewHolder.checkbox.setChecked(!ch);
							}
						}
					}
				}
			};
			viewHolder.descr.setOnClickListener(onRowClick);
			viewHolder.img.setOnClickListener(onRowClick);
			viewHolder.text.setOnClickListener(onRowClick);
			viewHolder.layout.setOnClickListener(onRowClick);
		} else {
			view = row_checked;
			((ViewHolder) view.getTag()).checkbox.setTag(list.get(position));
		}

		ViewHolder holder = (ViewHolder) view.getTag();

		File currentFile = new File(list.get(position).getFullName());
		FileTypeUtils.FileType fileType = FileTypeUtils.getFileType(currentFile);

		holder.text.setText(list.get(position).getName());
		holder.checkbox.setChecked(list.get(position).isSelected());
		holder.img.setImageResource(fileType.getIcon());

		String s = context.getString(fileType.getDescription());
		// Directories show no size; files show something like "description, 1.5 KB".
		if (fileType != FileTypeUtils.FileType.DIRECTORY) {
			s += ", " + formatFileSize(list.get(position).getFilesize_source());
		}

		holder.descr.setText(s);

		if (list.get(position).isDisabled()) {
			// INVISIBLE keeps the checkbox's space, so rows stay aligned.
			holder.checkbox.setVisibility(View.INVISIBLE);
		} else {
			holder.checkbox.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * Uses 1024-based steps: 1023 gives "1023 B", 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
	 * Formatting uses the default locale, so the decimal separator can be a comma.
	 */
	public static String formatFileSize(long sizeInBytes) {
		if (sizeInBytes < 1024) {
			return String.format("%d B", sizeInBytes);
		} else if (sizeInBytes < 1024 * 1024) {
			return String.format("%.1f KB", (float) sizeInBytes / 1024f);
		} else if (sizeInBytes < 1024 * 1024 * 1024) {
			return String.format("%.1f MB", ((float) sizeInBytes / 1024f) / 1024f);
		} else {
			return String.format("%.1f GB", ((float) sizeInBytes / 1024f) / 1024f / 1024f);
		}
	}
}
