package com.drarivio.ebookconverter;

import android.support.v4.app.Fragment;

/**
 * A page that ConverterApp only stores; it has nothing of its own.
 */
public class FragmentWeb extends Fragment {
}
