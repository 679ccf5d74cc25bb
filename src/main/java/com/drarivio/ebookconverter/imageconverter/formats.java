package com.drarivio.ebookconverter.imageconverter;

import android.content.Intent;
import android.os.Bundle;

/**
 * A settings screen's configuration: arr_config holds rows of {name, value}. SaveSets writes them
 * with the format's name into an intent's extras; LoadSets reads them back into new rows.
 */
public class formats {

    private static final String EXTRA_FORMAT = "format";
    private static final String EXTRA_NAMES = "names";
    private static final String EXTRA_VALUES = "values";

    public String format;
    public String[][] arr_config;

    public void SaveSets(Intent intent, String format) {
        String[] names = new String[arr_config.length];
        String[] values = new String[arr_config.length];
        for (int i = 0; i < arr_config.length; i++) {
            names[i] = arr_config[i][0];
            values[i] = arr_config[i][1];
        }
        intent.putExtra(EXTRA_FORMAT, format);
        intent.putExtra(EXTRA_NAMES, names);
        intent.putExtra(EXTRA_VALUES, values);
    }

    public void LoadSets(Bundle extras) {
        format = extras.getString(EXTRA_FORMAT);
        String[] names = extras.getStringArray(EXTRA_NAMES);
        String[] values = extras.getStringArray(EXTRA_VALUES);
        arr_config = new String[names.length][];
        for (int i = 0; i < names.length; i++) {
            arr_config[i] = new String[]{names[i], values[i]};
        }
    }
}
