package com.valrorel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.valrorel.idm.MainActivity;

public class BaseFragment extends Fragment {

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Keeps the created view so child views can be looked up later
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    /**
     * rootView is null until onViewCreated has stored it, so lookups only work after that call.
     */
    public final <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public boolean handleBackPressed() {
        return false;
    }
}
