/*
 * Shows the BMP option screen. Controls for bit depth, row order, quantization and dithering are
 * filled from configuration passed in the launching intent's extras. Save writes the chosen values
 * back and returns them as the activity result. Rows 0 to 3 of arr_config hold bit depth, row
 * order, quantization and dithering, with the value in column 1. Each spinner's position indexes a
 * parallel array of command values, so the label list and the command list must keep the same
 * order.
 */
package com.drarivio.ebookconverter.imageconverter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.drarivio.ebookconverter.ConverterApp;
import com.drarivio.ebookconverter.MainActivity;
import com.drarivio.ebookconverter.R;
import com.google.android.gms.ads.AdView;

public class bmp extends Activity {

    /**
     * Labels and command values share indexes: array_bpp[k] is shown and cmd_bpp[k] is saved.
     */
    public String array_bpp[];
    public String cmd_bpp[];

    public String array_rows[];
    public String cmd_rows[];

    public String array_quant[];

    Button save;
    Button cancel;

    // config
    formats f = null;
    ConverterApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Large devices get landscape and others get portrait, fixed for this screen.
        if (MainActivity.isLargeDevice(getBaseContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // link resources
        app = (ConverterApp) getApplicationContext();

        // load layout
        setContentView(R.layout.bmp);

        // link to button
        save = (Button) findViewById(R.id.convert);
        cancel = (Button) findViewById(R.id.back);


        // The settings are loaded first because every Create call below reads arr_config to choose
        // the initial selection.
        f = new formats();
        // read data
        f.LoadSets(getIntent().getExtras());


        // create bpp
        CreateBPP();
        // create row order
        CreateRows();
        // create quant
        CreateQuant();
        // create dithering
        CreateDither();

        // click button
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        //click button
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Save();
            }
        });
        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView) findViewById(R.id.ad_view);
        adView.loadAd(app.getAdRequest());

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {

        super.onStop();
    }

    public void Save() {
        Spinner s = null;
        int i = 0;
        //checkbox
        CheckBox cb;

        // bpp
        s = findViewById(R.id.spinner_bpp);
        i = s.getSelectedItemPosition();
        // The selected position picks the command value, not the label; for example, position 0
        // stores "320".
        f.arr_config[0][1] = cmd_bpp[i];

        // rows_order
        s = findViewById(R.id.spinner_rows);
        i = s.getSelectedItemPosition();
        f.arr_config[1][1] = cmd_rows[i];

        // quant
        s = findViewById(R.id.spinner_quant);
        i = s.getSelectedItemPosition();
        // Attention!!! Inverse order!!!
        i = 8 - i;
        // The list shows 8 down to 0, so position p stands for 8 - p; position 5 shows "3" and
        // stores "3". The clamp keeps the stored value at 0 or above.
        if (i < 0) {
            i = 0;
        }
        f.arr_config[2][1] = Integer.toString(i);

        // Dithering
        cb = findViewById(R.id.checkBox_dithering);
        if (cb.isChecked()) {
            // Dithering is stored as the exact strings "yes" or "no", which CreateDither compares
            // against.
            f.arr_config[3][1] = "yes";
        } else {
            f.arr_config[3][1] = "no";
        }

        // Return parms of conf
        Intent intent = new Intent();
        // The result intent carries the edited configuration tagged "BMP", and RESULT_OK tells the
        // caller to use it. Cancel finishes without setting a result.
        f.SaveSets(intent, "BMP");
        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * Fills both arrays in step, c for labels and i for commands, and selects the option whose
     * command equals the stored value. With no match, position 0 (32-bit RGBA) is selected; if
     * several matched, the last would win.
     */
    public void CreateBPP() {
        Spinner s = null;
        int select_item = 0;
        int c = 0;
        int i = 0;

        array_bpp = new String[10];
        cmd_bpp = new String[10];

        array_bpp[c] = "32 (True color, RGBA)";
        cmd_bpp[i++] = "320";
        // The comparison uses index c, which still equals the slot just written through i++.
        if (f.arr_config[0][1].equals(cmd_bpp[c])) {
            select_item = c;
        }
        c++;

        array_bpp[c] = "32 (True color, RGB)";
        cmd_bpp[i++] = "32";
        if (f.arr_config[0][1].equals(cmd_bpp[c])) {
            select_item = c;
        }
        c++;

        array_bpp[c] = "24 (True color)";
        cmd_bpp[i++] = "24";
        if (f.arr_config[0][1].equals(cmd_bpp[c])) {
            select_item = c;
        }
        c++;

        array_bpp[c] = "16 (5:5:5:1, RGBA Hi color)";
        cmd_bpp[i++] = "160";
        if (f.arr_config[0][1].equals(cmd_bpp[c])) {
            select_item = c;
        }
        c++;

        array_bpp[c] = "16 (5:5:5:1, RGB Hi color)";
        cmd_bpp[i++] = "16";
        if (f.arr_config[0][1].equals(cmd_bpp[c])) {
            select_item = c;
        }
        c++;

        array_bpp[c] = "16 (5:6:5, RGB Hi color)";
        cmd_bpp[i++] = "16565";
        if (f.arr_config[0][1].equals(cmd_bpp[c])) {
            select_item = c;
        }
        c++;

        array_bpp[c] = "8 (Indexed)";
        cmd_bpp[i++] = "8";
        if (f.arr_config[0][1].equals(cmd_bpp[c])) {
            select_item = c;
        }
        c++;

        array_bpp[c] = "4 (Indexed)";
        cmd_bpp[i++] = "4";
        if (f.arr_config[0][1].equals(cmd_bpp[c])) {
            select_item = c;
        }
        c++;

        array_bpp[c] = "1 (Indexed)";
        cmd_bpp[i++] = "1i";
        if (f.arr_config[0][1].equals(cmd_bpp[c])) {
            select_item = c;
        }
        c++;

        array_bpp[c] = "1 (Mono)";
        cmd_bpp[i++] = "1";
        if (f.arr_config[0][1].equals(cmd_bpp[c])) {
            select_item = c;
        }
        c++;

        s = (Spinner) findViewById(R.id.spinner_bpp);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, array_bpp);
        s.setAdapter(adapter);
        s.setSelection(select_item);
    }

    public void CreateRows() {
        Spinner s = null;
        int select_item = 0;
        int c = 0;
        int i = 0;

        array_rows = new String[2];
        cmd_rows = new String[2];

        // The first option needs no comparison because select_item already defaults to 0, so any
        // stored value other than "top_bottom" selects it.
        array_rows[c] = "Bottom - Top (default)";
        cmd_rows[i++] = "bottom_top";
        c++;

        array_rows[c] = "Top - Bottom";
        cmd_rows[i++] = "top_bottom";
        if (f.arr_config[1][1].equals(cmd_rows[c])) {
            select_item = c;
        }
        c++;


        s = (Spinner) findViewById(R.id.spinner_rows);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, array_rows);
        s.setAdapter(adapter);
        s.setSelection(select_item);
    }

    public void CreateQuant() {
        Spinner s = null;
        int select_item = 0;
        int c = 0;

        array_quant = new String[9];

        array_quant[c++] = "8";
        array_quant[c++] = "7";
        array_quant[c++] = "6";
        array_quant[c++] = "5";
        array_quant[c++] = "4";
        array_quant[c++] = "3";
        array_quant[c++] = "2";
        array_quant[c++] = "1";
        array_quant[c++] = "0";


        // The stored quantization must be a number from 0 to 8; for example, "3" becomes position
        // 8 - 3 = 5, the item labelled "3".
        select_item = Integer.parseInt(f.arr_config[2][1]);
        // Attention!!! Inverse order!!!
        select_item = 8 - select_item;
        s = (Spinner) findViewById(R.id.spinner_quant);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, array_quant);
        s.setAdapter(adapter);
        s.setSelection(select_item);
    }

    public void CreateDither() {
        CheckBox cb;

        cb = (CheckBox) findViewById(R.id.checkBox_dithering);
        // Only the exact string "yes" checks the box; any other value leaves it unchecked.
        if (f.arr_config[3][1].equals("yes")) {
            cb.setChecked(true);
        } else {
            cb.setChecked(false);
        }
    }

}
