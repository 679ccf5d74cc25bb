/*
 * Builds a three-page pager from fragments it creates and stores in ConverterApp, and turns clicks
 * on the main page into requests: FileManager to pick files or a destination folder,
 * ConvertIntentService to convert, and the bmp screen for BMP settings. Each request's answer
 * comes back through onActivityResult, which writes the chosen files, folder or settings into
 * ConverterApp and refreshes the pages. Both the update_menu broadcast and the add-files result
 * set Convert's enabled state from whether any file is left in the list.
 */
package com.drarivio.ebookconverter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

import com.drarivio.ebookconverter.imageconverter.bmp;
import com.drarivio.ebookconverter.imageconverter.formats;

import java.util.ArrayList;

/**
 * Launcher: shows FragmentMain, FragmentFiles and FragmentResult as three pages, takes the main
 * page's clicks (android:onClick in fragment_main) and the results of FileManager and bmp.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The application-wide holder of the pages, the file lists, the output format and the image
     * settings that every handler here reads or writes.
     */
    private ConverterApp app;
    private ViewPager pager;

    // ConvertIntentService sends "update_menu" as the file list changes
    private final BroadcastReceiver updateMenu = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Convert stays enabled only while at least one file is left; once the last file is
            // converted the size is 0 and the button is disabled.
            app.getMain().enableConvert(app.getListFiles().size() > 0);
        }
    };

    public static boolean isLargeDevice(Context context) {
        // Keeps only the size bits of screenLayout; the size constants rise from small to xlarge,
        // so both large and xlarge pass the check.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // no restored pages: the pager shows the three fragments the app holds
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        app = (ConverterApp) getApplicationContext();
        app.setMain(new FragmentMain());
        app.setFiles(new FragmentFiles());
        app.setResult(new FragmentResult());
        // pages and titles are indexed alike: position 0 is the main page, 1 the files page, and 2
        // the result page that onConvert switches to.
        final Fragment[] pages = {app.getMain().newInstance(0), app.getFiles().newInstance(1), app.getResult().newInstance(2)};
        final int[] titles = {R.string.page_main, R.string.page_files, R.string.page_result};

        pager = (ViewPager) findViewById(R.id.pager);
        // all three pages stay created, so their views and receivers are there for every update
        pager.setOffscreenPageLimit(pages.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        // Registered only after the pages exist, because onReceive calls app.getMain(); onDestroy
        // unregisters it.
        registerReceiver(updateMenu, new IntentFilter("update_menu"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The feedback dialog is offered again on every resume for as long as the feedback object
        // reports that it should be shown.
        if (app.getFb().isShow()) {
            app.getFb().DialogFeedback(this).show();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateMenu);
        super.onDestroy();
    }

    public void onAddFiles(View v) {
        // FileManager gets a copy of the files already chosen; type 1 picks files, while type 0 in
        // onSelectDestDir picks only a folder.
        startFileManager(1, new ArrayList<>(app.getListFiles()), ConverterApp.RESULT_ADD_FILES);
    }

    public void onSelectDestDir(View v) {
        startFileManager(0, new ArrayList<String>(), ConverterApp.RESULT_SELECT_DEST_DIR);
    }

    private void startFileManager(int type, ArrayList<String> files, int requestCode) {
        Intent intent = new Intent(this, FileManager.class);
        intent.putExtra("Type", type);
        intent.putStringArrayListExtra("list_files", files);
        startActivityForResult(intent, requestCode);
    }

    public void onConvert(View v) {
        // A copy of the list is sent, so later changes to the app's list do not alter this
        // request; the pager then moves to the result page.
        ConvertIntentService.ActionStartConvert(getApplicationContext(), new ArrayList<>(app.getListFiles()), app.getOutput_format());
        pager.setCurrentItem(2);
    }

    // the image flavour's settings screen; BMP is the one output format that has one
    public void onConfigureImage(View v) {
        // Any other format returns here, so for those formats the click does nothing.
        if (!"BMP".equals(app.getOutput_format())) {
            return;
        }
        formats f = new formats();
        // The current BMP rows go out in the intent; the screen's answer comes back under
        // RESULT_CONFIG and replaces them below.
        f.arr_config = app.getImg().getSettings("BMP");
        Intent intent = new Intent(this, bmp.class);
        f.SaveSets(intent, "BMP");
        startActivityForResult(intent, ConverterApp.RESULT_CONFIG);
    }

    public void onEnableResize(View v) {
        app.getImg().setEn_resize(((CheckBox) v).isChecked());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, or one that returns no data, changes nothing; leaving bmp with Back
        // therefore keeps bpp at 24.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == ConverterApp.RESULT_ADD_FILES) {
            for (String s : data.getStringArrayListExtra("list_files")) {
                // Paths already in the list are skipped, so picking a file twice adds it once;
                // each new path goes both into the app's Model list and onto the files page, and
                // the adapter is rebuilt once, after the loop.
                if (!app.getListFiles().contains(s)) {
                    app.getList().add(new Model(s));
                    app.getFiles().add2filelist(s);
                }
            }
            app.getFiles().FileList2Adapter();
            app.getMain().enableConvert(app.getListFiles().size() > 0);
        } else if (requestCode == ConverterApp.RESULT_SELECT_DEST_DIR) {
            app.getMain().SetDestDir(data.getCharSequenceExtra("dir").toString());
        } else if (requestCode == ConverterApp.RESULT_CONFIG) {
            formats f = new formats();
            f.LoadSets(data.getExtras());
            // The rows are stored under the format name the screen returned, not under a fixed
            // BMP.
            app.getImg().setSettings(f.format, f.arr_config);
        }
    }
}
