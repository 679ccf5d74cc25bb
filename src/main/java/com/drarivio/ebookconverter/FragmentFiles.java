/*
 * Shows the application's shared list of chosen files in a ListView, with the data and adapter
 * held on ConverterApp rather than in the fragment. FileList2Adapter rebuilds the adapter from
 * that state. It runs when the view is created, on start and on resume, and whenever a
 * "fragmentfiles" broadcast arrives; the receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.drarivio.ebookconverter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class FragmentFiles extends Fragment {

    private Handler h;
    private ConverterApp app;

    private ListView myList;
    private ListView files;

    /**
     * Returns this same instance; sectionNumber is not used.
     */
    public FragmentFiles newInstance(int sectionNumber) {
        return this;
    }

    public void setH(Handler h){
        this.h = h;
    }

    public void FileList2Adapter(){
        // app is assigned only in onCreateView or setApp while the receiver is registered earlier
        // in onCreate, so the method does nothing until the app, its lists and the activity exist.
        if(app != null && app.getListFiles() != null && app.getList() != null && getActivity() != null) {
            // An empty file list clears the view's adapter rather than showing an empty one.
            if (app.getListFiles().size() > 0) {
                    app.setAdapter(new ListFilesAdapter(getActivity(), app.getList()));
                    myList.setAdapter(app.getAdapter());
            } else
                myList.setAdapter(null);
        }
    }

    @SuppressWarnings("deprecation")
    public void add2filelist(String s) {
        // Duplicate paths are ignored; a new path also gets a "..."-prefixed entry in the cut
        // list, and the view is pointed at app.getLF().
        if (!app.getListFiles().contains(s)) {
            app.getListFiles().add(s);

            app.getListCutFiles().add("..." + s);
            files.setAdapter(app.getLF());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadCastNewMessage = new BroadcastReceiver() {

            // Called when the BroadcastReceiver gets an Intent it's registered to receive

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("FragmentFiles", "BroadcastReceiver onReceive");
                FileList2Adapter();
            }
        };

        getActivity().registerReceiver(broadCastNewMessage, new IntentFilter("fragmentfiles"));

    }
    private BroadcastReceiver broadCastNewMessage;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = ((ConverterApp)(getActivity().getApplicationContext()));
        View rootView = inflater.inflate(R.layout.fragment_files, container, false);

        myList=(ListView) rootView.findViewById(android.R.id.list);
        // files and myList refer to the same ListView.
        files = myList;
        FileList2Adapter();

        return rootView;
    }
    public void setApp(ConverterApp app){
        this.app = app;
    }

    @Override
        public void onStart() {
        super.onStart();
        FileList2Adapter();
        // After the rebuild the shared adapter is told to redraw, covering changes made while the
        // fragment was not visible.
        if(app.getAdapter() != null)
            app.getAdapter().notifyDataSetChanged();
    }
    @Override
    public void onResume() {
        super.onResume();    // Always call the superclass method first
        FileList2Adapter();
        if(app.getAdapter() != null)
            app.getAdapter().notifyDataSetChanged();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(broadCastNewMessage);
    }
}
