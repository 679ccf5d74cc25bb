/*
 * Lets the user browse external storage and hand either a directory or a set of chosen files back
 * to the calling activity. The "Type" extra picks the mode: zero lists only folders and returns
 * the shown path as "dir", while nonzero lists files too and returns "list_files". browseTo lists
 * a folder through fill, which first folds the check state of the current rows into selectedFiles
 * so that choices survive moving between folders. The button returns the result, in demo mode
 * after an interstitial ad when one is loaded.
 */
package com.drarivio.ebookconverter;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileManager extends ListActivity {

	private ConverterApp app;
	
	/**
	 * Paths kept in step with list by fill, including ".." for the parent row.
	 */
	private List<String> directoryEntries = new ArrayList<String>();
	/**
	 * Full paths chosen so far across all visited folders; seeded from the caller's "list_files"
	 * and updated from list by SyncSelectedFiles.
	 */
	private List<String> selectedFiles = new ArrayList<String>();

	private ArrayAdapter<Model> adapter;
	List<Model> list = new ArrayList<Model>();


	private File currentDirectory = new File("/");
	/**
	 * Nonzero means file-selection mode; zero means directory-selection mode.
	 */
	public int all_files = 0;


    private AdView adView = null;
    
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if(MainActivity.isLargeDevice(getBaseContext()))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		app = ((ConverterApp) getApplicationContext());
		
		 setContentView(R.layout.file_manager);
		 
		Bundle extras = getIntent().getExtras();
		      // Without extras the activity stays in directory mode with no preselected files.
		      if(extras != null){
		    	  all_files = extras.getInt("Type");
		    	  
		    	  selectedFiles.clear();
		    	  for(String a:extras.getStringArrayList("list_files"))
		    		  selectedFiles.add(a);
		      }
		   final Button seldir = (Button) findViewById(R.id.button_seldir);
		   if(all_files != 0)
			   seldir.setText(R.string.add);
		   else
			   seldir.setText(R.string.select_directory);
		   
		   browseTo(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
		   
		   seldir.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(app.isDemo()) {
		      	   	// Closes the manager once the ad is dismissed and starts loading the next ad
		      	   	// if none is loading or loaded.
		      	   	app.getInterstitial().setAdListener(new AdListener() {
		    		    @Override
		    		    public void onAdClosed() {
		    		        CloseManager();
		    		        if(! app.getInterstitial().isLoading() && ! app.getInterstitial().isLoaded()) {
			    		        AdRequest adRequest = new AdRequest.Builder().build();
			    		        app.getInterstitial().loadAd(adRequest);
		    		        }

		    		    }
		    		});
		      	   	
		      	   	if (app.getInterstitial().isLoaded()) {
		      	   		app.getInterstitial().show();
		      	   	}else
		      	   		CloseManager();
				} else
					CloseManager();

		      	 } 
		
	   });
	   if(app.isDemo()) {
           adView = (AdView) findViewById(R.id.ad_view);
           adView.loadAd(app.getAdRequest());
       }else{
           // Outside demo mode the ad view is kept in the layout but collapsed to zero height.
           adView = (AdView) findViewById(R.id.ad_view);
           ViewGroup.LayoutParams params = adView.getLayoutParams();
           params.height = 0;
           adView.setLayoutParams(params);
       }
	   
	}
	
	private void CloseManager(){
		Intent intent = new Intent();
		// In file mode, checks on the current page are synced first so that the last folder's
		// choices are included; in directory mode the title, which browseTo sets to the current
		// absolute path, is returned.
		if(all_files != 0) {
			SyncSelectedFiles();
			intent.putStringArrayListExtra("list_files",(ArrayList<String>) selectedFiles);
		}else
			intent.putExtra("dir",((TextView) findViewById(R.id.titleManager)).getText());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public static Model get(String s) {
	    return new Model(s);
	}
	
	public void upOneLevel() {
		// At the filesystem root getParent is null, so nothing happens.
		if(currentDirectory.getParent() != null)
			browseTo(currentDirectory.getParentFile());
	}

	public void browseTo(final File aDirectory) {
		// Non-directories are ignored, leaving the current listing in place.
		if (aDirectory.isDirectory()) {
			currentDirectory = aDirectory;
			TextView titleManager = (TextView) findViewById(R.id.titleManager);
			titleManager.setText(aDirectory.getAbsolutePath());
			fill(aDirectory.listFiles());
		}
	}

	/**
	 * Only rows of the current listing are compared, so selections made in other folders are
	 * untouched; unchecking removes a path and checking adds it once.
	 */
	private void SyncSelectedFiles(){
		for(Model m_:list){
			if(selectedFiles.contains(m_.getFullName()) && !m_.isSelected())
				selectedFiles.remove(m_.getFullName());
			if(m_.isSelected() && !selectedFiles.contains(m_.getFullName()))
				selectedFiles.add(m_.getFullName());
		}
	}
	private void fill(File[] files) {
		SyncSelectedFiles();
		this.directoryEntries.clear();
		this.list.clear();
		boolean disable_up = false;
		
		// In directory mode the ".." row is hidden at the external storage root, keeping browsing
		// inside it.
		if(all_files == 0)
			if(currentDirectory.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
				disable_up = true;
		
		
		if(currentDirectory.getParent() != null && !disable_up) {
			this.directoryEntries.add("..");
			this.list.add(get(".."));
		}

		if (files != null) {
			// Directories sort before files, then names compare ignoring case, so folder "b" comes
			// before file "A.txt".
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File lhs, File rhs) {
					// test if one is a directory but other is not: in that case we want the directory always first
					 if (lhs.isDirectory() != rhs.isDirectory()) {
						  return lhs.isDirectory() ? -1 : 1;
					 }
					// otherwise compare based on name
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			});

			for (File file : files) {
				Model m = get(file.getAbsolutePath());
				if(selectedFiles.contains(m.getFullName()))
					m.setSelected(true);
					// Names starting with a dot are skipped only for directories, so dot-files
					// still appear; plain files are listed only when all_files is nonzero.
					if(!(m.getName().startsWith(".")) || !file.isDirectory()) {
					if (file.isDirectory()){
						list.add(m);
						this.directoryEntries.add(file.getAbsolutePath());
					} else if(all_files != 0){
						list.add(m);
						this.directoryEntries.add(file.getAbsolutePath());
					}
				}	
					
			}
		}

		// A new adapter is built on each fill over the same list instance.
		this.adapter = new ListFileManagerAdapter_new(this, list,this);
		this.setListAdapter(adapter);
	}
	
	BroadcastReceiver mExternalStorageReceiver;
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	
	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}
	
}
