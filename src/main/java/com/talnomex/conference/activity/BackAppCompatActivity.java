package com.talnomex.conference.activity;

import com.jalvito.util.ActionBarUtil;

/**
 * Every activity created with back button should inherit from this class
 * and the default header should be {@link com.jalvito.util.ActionBarUtil.IconType#BACK}.
 *
 */
public class BackAppCompatActivity extends HomeAppCompatActivity {

    @Override
    public ActionBarUtil.IconType getActionBarHomeIconType() {
        return ActionBarUtil.IconType.BACK;
    }
}
