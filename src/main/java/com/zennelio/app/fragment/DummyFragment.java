/*
 * An empty fragment: it adds no view, state or behaviour to Fragment.
 */
package com.zennelio.app.fragment;

import android.support.v4.app.Fragment;

public class DummyFragment extends Fragment {

    public DummyFragment() {
    }
}
