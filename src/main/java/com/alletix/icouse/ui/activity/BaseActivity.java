/*
 * Sets the order every screen is built in. The layout is inflated first so ButterKnife can bind
 * its views. The top bar is added and chanageBar runs next. initView comes last, so subclasses see
 * bound views and the bar. TAG takes the runtime subclass name.
 */
package com.alletix.icouse.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alletix.icouse.utils.TopBarUtils;

import butterknife.ButterKnife;

/**
 * 界面基类：设置布局、绑定控件、加上主题色的顶栏，再交给子类初始化
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected final String TAG = getClass().getSimpleName();
    protected TopBarUtils topBarutils = new TopBarUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        ButterKnife.bind(this);
        topBarutils.addView(this);
        chanageBar();
        initView(savedInstanceState);
    }

    public abstract int getLayoutRes();

    public abstract Activity getActivity();

    public abstract void initView(Bundle savedInstanceState);

    public abstract void chanageBar();
}
