/*
 * Builds the conversion settings screen from the shared ConverterApp state and writes the user's
 * choices back into it. onCreateView reads the converter type to decide the screen. It either
 * fills the format spinner with a list or fixes the output format and hides the spinner. It also
 * hands the image and resize controls to the app through its setters before calling ViewImageUI.
 * SetDestDir, onStart and onResume keep the destination label and the Convert button in step with
 * the app's destination directory and file list. The app object stays the single owner of that
 * state.
 */
package com.drarivio.ebookconverter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

public class FragmentMain extends Fragment {
	private Button convert;
	private View rootView;
	private Button configureImage;
	private Button resizeButton;
	private CheckBox en_resize;
	public TextView destDir;
	private ConverterApp app;
	private String[] array_spinner;
	@SuppressWarnings("unused")
	private int closeAd = 0;

	/**
	 * Stores the path in the app first, so the value is kept even while no view exists. The label
	 * is redrawn only when the fragment is attached and inflated; otherwise onStart or onResume
	 * later draws it from the app.
	 */
	public void SetDestDir(String SdestDir) {
		app.setSdestDir(SdestDir);

		if (isAdded() && rootView != null) {
			TextView destDir = (TextView) rootView.findViewById(R.id.destDir);
			String save = getString(R.string.save_to);
			destDir.setText(save + SdestDir);
		}
	}

	/**
	 * Returns this same instance and ignores sectionNumber.
	 */
	public FragmentMain newInstance(int sectionNumber) {
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This replaces any app object given earlier through setApp.
		app = (ConverterApp) getActivity().getApplicationContext();
		rootView = inflater.inflate(R.layout.fragment_main, container, false);

		TextView destDir = (TextView) rootView.findViewById(R.id.destDir);

		configureImage = (Button) rootView.findViewById(R.id.configureImage);

		resizeButton = (Button) rootView.findViewById(R.id.configureResize);

		en_resize = (CheckBox) rootView.findViewById(R.id.en_rz);

		convert = (Button) rootView.findViewById(R.id.convert);

		// Convert is enabled only when at least one input file is listed, so an empty list leaves
		// it disabled.
		if (app.getListFiles().size() > 0) {
			convert.setEnabled(true);
		} else {
			convert.setEnabled(false);
		}

		String save = getString(R.string.save_to);

		destDir.setText(save + app.getSdestDir());

		Spinner s = (Spinner) rootView.findViewById(R.id.spinner_format);

		// Registers these controls with the app before the ViewImageUI calls in the branches
		// below.
		app.setConfigureImage((Button) rootView.findViewById(R.id.configureImage));

		app.setResizeButton((Button) rootView.findViewById(R.id.configureResize));

		app.setEn_resize((CheckBox) rootView.findViewById(R.id.en_rz));

		s.setVisibility(View.VISIBLE);

		if (app.getType_converter() != null && app.getType_converter().equals("ebook")) {

			// Fixed format list for the "ebook" type; array_spinner also backs the selection
			// listener below.
			array_spinner = new String[] { "FB2", "AZW3", "LRF", "SNB", "RB", "PDB", "OEB", "MOBI", "LIT", "EPUB" };

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(rootView.getContext(),
					android.R.layout.simple_spinner_item, array_spinner);

			s.setAdapter(adapter);

			if (app.getOutput_format() != null) {
				// Restores the previous choice. getPosition returns -1 for a format that is not in
				// this list, so the spinner then keeps its first item.
				int spinnerPosition = adapter.getPosition(app.getOutput_format());
				if (spinnerPosition >= 0) {
					s.setSelection(spinnerPosition);
				}
			}

			app.ViewImageUI(true);

			// A pro_mode resource of 0 shows the buy button.
			if (getResources().getInteger(R.integer.pro_mode) == 0)
				((Button) rootView.findViewById(R.id.buy)).setVisibility(View.VISIBLE);

		} else if (app.getType_converter() != null && app.getType_converter().equals("vector")) {

			array_spinner = new String[] { "AI", "SVG", "CGM", "WMF", "SK", "SK1", "PDF", "PS", "PLT" };

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(rootView.getContext(),
					android.R.layout.simple_spinner_item, array_spinner);

			s.setAdapter(adapter);

			if (app.getOutput_format() != null) {
				int spinnerPosition = adapter.getPosition(app.getOutput_format());
				if (spinnerPosition >= 0) {
					s.setSelection(spinnerPosition);
				}
			}

			app.ViewImageUI(true);

		} else if (app.getType_converter() != null && app.getType_converter().equals("image")) {

			// Image formats come from the app's image helper, and this is the one branch that
			// passes false to ViewImageUI.
			array_spinner = app.getImg().getFormats();

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(rootView.getContext(),
					android.R.layout.simple_spinner_item, array_spinner);

			s.setAdapter(adapter);

			if (app.getOutput_format() != null) {
				int spinnerPosition = adapter.getPosition(app.getOutput_format());
				if (spinnerPosition >= 0) {
					s.setSelection(spinnerPosition);
				}
			}

			app.ViewImageUI(false);

			if (getResources().getInteger(R.integer.pro_mode) == 0)
				((Button) rootView.findViewById(R.id.buy)).setVisibility(View.VISIBLE);

		} else {
			// The remaining types get a fixed output format and no spinner. "txt", "rtf" and "doc"
			// map to themselves, and any other type gets "pdf". A null type leaves the output
			// format unchanged.
			if (app.getType_converter() != null) {
				switch (app.getType_converter()) {
					case "txt":
						app.setOutput_format("txt");
						break;
					case "rtf":
						app.setOutput_format("rtf");
						break;
					case "doc":
						app.setOutput_format("doc");
						break;
					default:
						app.setOutput_format("pdf");
						if (getResources().getInteger(R.integer.pro_mode) == 0)
							((Button) rootView.findViewById(R.id.buy)).setVisibility(View.VISIBLE);
						break;
				}
			}

			app.ViewImageUI(true);

			s.setVisibility(View.GONE);

			// Hides the spinner's label together with the spinner.
			TextView tpspin = (TextView) rootView.findViewById(R.id.textView1);
			tpspin.setVisibility(View.GONE);
		}

		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position indexes array_spinner, which is the same array the adapter was built
				// from, so the two stay aligned. A spinner also reports its current item once it
				// is laid out, so the shown format is written to the app even if the user never
				// touches it.
				app.setOutput_format(array_spinner[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		return rootView;
	}

	/**
	 * The null check lets callers use this before onCreateView has found the button.
	 */
	public void enableConvert(boolean en) {
		if (convert != null)
			convert.setEnabled(en);
	}

	public void setApp(ConverterApp app) {
		this.app = app;
	}

	public Button getResizeButton() {
		return resizeButton;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Recomputed because the file list may change while the fragment is stopped; onResume
		// repeats the same steps.
		if (app.getListFiles().size() > 0) {
			convert.setEnabled(true);
		} else {
			convert.setEnabled(false);
		}

		if (rootView != null && app != null) {
			TextView destDir = (TextView) rootView.findViewById(R.id.destDir);
			String save = getString(R.string.save_to);
			destDir.setText(save + app.getSdestDir());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (app.getListFiles().size() > 0) {
			convert.setEnabled(true);
		} else {
			convert.setEnabled(false);
		}

		if (rootView != null && app != null) {
			TextView destDir = (TextView) rootView.findViewById(R.id.destDir);
			String save = getString(R.string.save_to);
			destDir.setText(save + app.getSdestDir());
		}
	}
}
