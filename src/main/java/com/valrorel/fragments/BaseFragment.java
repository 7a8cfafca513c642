package com.valrorel.fragments;

import android.os.Bundle;
import android.support.v4.a.i;
import android.view.View;

import com.valrorel.idm.MainActivity;

public class BaseFragment extends i {

    private View rootView;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    // Keeps the created view so child views can be looked up later
    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        rootView = view;
    }

    /**
     * rootView is null until a(View, Bundle) has stored it, so lookups only work after that call.
     */
    public final <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    public MainActivity getMainActivity() {
        return (MainActivity) i();
    }

    public boolean handleBackPressed() {
        return false;
    }
}
