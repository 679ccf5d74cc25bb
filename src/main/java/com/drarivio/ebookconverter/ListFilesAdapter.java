/*
 * Turns the list of Model entries into rows of the row_list_result layout, one per chosen file,
 * showing its name and its source size as formatted by ListFileManagerAdapter_new.formatFileSize.
 */
package com.drarivio.ebookconverter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Files page rows: each chosen file's name and size.
 */
public class ListFilesAdapter extends ArrayAdapter<Model> {

    public ListFilesAdapter(Context context, List<Model> list) {
        super(context, R.layout.row_list_result, list);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row is reused as it is, so both texts must be set again on every call or the
        // row would show the old file.
        View view = row != null ? row
                : LayoutInflater.from(getContext()).inflate(R.layout.row_list_result, parent, false);
        Model m = getItem(position);
        ((TextView) view.findViewById(R.id.input)).setText(m.getName());
        ((TextView) view.findViewById(R.id.output)).setText(ListFileManagerAdapter_new.formatFileSize(m.getFilesize_source()));
        return view;
    }
}
