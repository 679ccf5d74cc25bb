/*
 * Shows the app's list of conversion results and lets the user open, share or delete each finished
 * output file. The list is rebuilt from the app by FileResult2Adapter, which runs on view
 * creation, on onStart and onResume, and on each "fragmentupdater" broadcast. Tapping a successful
 * entry calls ActionResult. In demo mode with an interstitial loaded, ActionResult shows the ad
 * first and opens the dialog only when the ad closes. dialog_filename carries that pending file
 * name until showDialog consumes it, and onStart reopens the dialog if it is still pending.
 */
package com.drarivio.ebookconverter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FragmentResult extends Fragment {
	private ConverterApp app;
	ArrayAdapter<Model> adapter = null;
	private BroadcastReceiver broadCastNewMessage;
	private Activity main = null;
	/**
	 * A filtered copy of the app's result list; list positions and the adapter both refer to this
	 * copy.
	 */
	List<Model> list_result_adapter = new ArrayList<>();
	/**
	 * A non-empty value means a result dialog is still owed to the user.
	 */
	String dialog_filename = "";
	/**
	 * The file that the buttons of the dialog currently shown act on.
	 */
	private String DialogFilename;
	private ListView myList;
	private Handler h;

	public void setH(Handler h) {
		this.h = h;
	}

	/**
	 * A missing output file only refreshes the list and shows no dialog. The ad listener is
	 * replaced on every call, so only the latest file is shown when the ad closes. After that it
	 * starts loading the next ad if none is loading or loaded.
	 */
	public void ActionResult(String filename) {

		File file = new File(filename);

		if (!file.exists())
			FileResult2Adapter();
		else {
			dialog_filename = filename;
			if (app.isDemo() && app.getInterstitial() != null) {
				app.getInterstitial().setAdListener(new AdListener() {

					@Override
					public void onAdClosed() {
						showDialog();
						if (!app.getInterstitial().isLoading() && !app.getInterstitial().isLoaded()) {
							AdRequest adRequest = new AdRequest.Builder().build();
							app.getInterstitial().loadAd(adRequest);
						}

					}
				});

				if (app.getInterstitial().isLoaded()) {
					app.getInterstitial().show();
					// Returns so the dialog is not shown twice; onAdClosed shows it.
					return;
				}
			}

			showDialog();
		}
	}

	public void showDialog() {
		// Without a live activity nothing happens, and dialog_filename stays set for onStart to
		// retry.
		if (getActivity() != null && !getActivity().isFinishing()) {

			DialogFilename = dialog_filename;
			// Cleared so that onStart does not open the same dialog again.
			dialog_filename = "";
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			String s = getString(R.string.result_r) + DialogFilename;

			alert.setMessage(s);

			String share = getString(R.string.share);
			String open = getString(R.string.open);
			String delete = getString(R.string.delete);

			alert.setPositiveButton(open, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					File file = new File(DialogFilename);
					if (file.exists()) {
						MimeTypeMap myMime = MimeTypeMap.getSingleton();
						Intent newIntent = new Intent(Intent.ACTION_VIEW);
						// The MIME type comes from the text after the last dot, so
						// "/sdcard/out/book.epub" gives "epub".
						String mimeType = myMime.getMimeTypeFromExtension(DialogFilename.substring(DialogFilename
								.lastIndexOf(".") + 1, DialogFilename.length()));
						
						Uri fURI;
						// Below API 19 a plain file URI is used; newer versions get a content URI
						// from the FileProvider.
						if(Build.VERSION.SDK_INT < 19) {
							fURI = Uri.fromFile(file);
						} else {
							fURI = FileProvider.getUriForFile(FragmentResult.this.getContext(),
									"com.drarivio.ebookconverterpro.provider", file);
						}

						newIntent.setDataAndType(fURI, mimeType);
						newIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						
						// Checks that some app can handle the intent before starting it, and shows
						// a toast otherwise.
						if (newIntent.resolveActivity(getContext().getPackageManager()) != null){
							startActivity(newIntent);
						} else {
							Toast.makeText(getActivity(), R.string.no_open_file, Toast.LENGTH_LONG).show();
						}

						app.getFb().setView_file(1);
					} else {
						FileResult2Adapter();
					}
				}
			});

			alert.setNegativeButton(share, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					File file = new File(DialogFilename);

					if (file.exists()) {
						Intent share_f = new Intent();
						share_f.setAction(Intent.ACTION_SEND);
						// through the FileProvider, as Open does: a file URI may not leave the app
						Uri uri = FileProvider.getUriForFile(FragmentResult.this.getContext(),
								"com.drarivio.ebookconverterpro.provider", file);
						share_f.putExtra(Intent.EXTRA_STREAM, uri);
						share_f.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						share_f.setType("*/*");

						startActivity(Intent.createChooser(share_f, getString(R.string.send_to)));
					} else {
						FileResult2Adapter();
					}
				}
			});


			alert.setNeutralButton(delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					File file = new File(DialogFilename);

					if (file.exists()) {
						file.delete();
					}

					// The refresh drops a successful entry whose output file no longer exists.
					FileResult2Adapter(); // refresh
				}
			});



			alert.show();
		}

	}

	/**
	 * Logs and returns this same instance; sectionNumber is ignored.
	 */
	public FragmentResult newInstance(int sectionNumber) {
		Log.e("FragmentResult", "newInstance");
		return this;

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
		// long as the fragment.
		broadCastNewMessage = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e("FragmentResult", "BroadcastReceiver onReceive");
				FileResult2Adapter();
			}
		};

		getActivity().registerReceiver(broadCastNewMessage, new IntentFilter("fragmentupdater"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("FragmentResult", "onCreateView");
		app = (ConverterApp) getActivity().getApplicationContext();

		View rootView = inflater.inflate(R.layout.fragment_result, container, false);

		myList = (ListView) rootView.findViewById(android.R.id.list);

		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

				// positions refer to the filtered list shown by the adapter
				if (position < list_result_adapter.size()) {
					// The guard skips positions that the filtered list no longer has.
					Model m = list_result_adapter.get(position);

					if (m.isSuccessConvert())
						ActionResult(m.getResult_fullname());
				}

			}

		});

		FileResult2Adapter();

		return rootView;
	}

	/**
	 * Until onCreateView or setApp assigns app, it is null and the null check makes this do
	 * nothing. Each call copies the app's list and then removes the first successful entry whose
	 * file is missing. The scan stops at that entry, so at most one entry is dropped per call, and
	 * the app's own list is never changed. A new adapter is built every time. The first non-null
	 * activity is cached in main.
	 */
	public void FileResult2Adapter() {
		if (app != null && app.getList_result() != null) {

			list_result_adapter.clear();

			list_result_adapter.addAll(app.getList_result());

			if (list_result_adapter.size() > 0) {

				if (main == null) {
					main = getActivity();
				}

				if (main != null) {
					for (Iterator<Model> iter = list_result_adapter.listIterator(); iter.hasNext();) {
						Model m = iter.next();
						if (m.isSuccessConvert()) {
							File f = new File(m.getResult_fullname());
							if (!f.exists()) {
								iter.remove();
								break;
							}

						}
					}

					adapter = new ListResultAdapter(main, list_result_adapter);

					myList.setAdapter(adapter);

				}

			} else {
				// An empty result list clears the view.
				myList.setAdapter(null);
			}

		}

	}

	public void setApp(ConverterApp app) {
		this.app = app;
	}

	@Override
	public void onStart() {
		Log.e("FragmentResult", "onStart");
		super.onStart();

		FileResult2Adapter();

		// Reopens a dialog that could not be shown earlier, for example because the activity was
		// not available then.
		if (dialog_filename != "")
			showDialog();
	}

	@Override
	public void onResume() {
		Log.e("FragmentResult", "onResume");
		super.onResume();

		FileResult2Adapter();

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		getActivity().unregisterReceiver(broadCastNewMessage);
	}

}
