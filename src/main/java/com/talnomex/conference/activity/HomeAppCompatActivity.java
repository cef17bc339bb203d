/*
 * AppCompat base activity that exposes the layout's searchView as a SearchView and reports
 * IconType.NONE as its action bar home icon type.
 */
package com.talnomex.conference.activity;

import android.support.v7.app.AppCompatActivity;

import com.jalvito.util.ActionBarUtil;
import com.lapism.searchview.SearchView;
import com.talnomex.vr.R;

public class HomeAppCompatActivity extends AppCompatActivity {
    public SearchView getSearchView() {
        return (SearchView) findViewById(R.id.searchView);
    }
    public ActionBarUtil.IconType getActionBarHomeIconType() {
        return ActionBarUtil.IconType.NONE;
    }

}
