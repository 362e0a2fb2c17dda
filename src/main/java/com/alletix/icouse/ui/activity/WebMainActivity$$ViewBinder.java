/*
 * Connects five views of the WebMainActivity layout to fields of the target. bind looks up each id
 * in the given source, casts the view to the field's type and stores it. unbind sets the same five
 * fields back to null.
 */
package com.alletix.icouse.ui.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.alletix.icouse.R;

public class WebMainActivity$$ViewBinder<T extends WebMainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent, and the quoted field name goes into that
    // error. Every lookup reuses the one view variable.
    view = finder.findRequiredView(source, R.id.root_layout, "field 'root_layout'");
    target.root_layout = finder.castView(view, R.id.root_layout, "field 'root_layout'");
    view = finder.findRequiredView(source, R.id.webView, "field 'webView'");
    target.webView = finder.castView(view, R.id.webView, "field 'webView'");
    view = finder.findRequiredView(source, R.id.frameLayout, "field 'frameLayout'");
    target.frameLayout = finder.castView(view, R.id.frameLayout, "field 'frameLayout'");
    view = finder.findRequiredView(source, R.id.loading_iv, "field 'loading_iv'");
    target.loading_iv = finder.castView(view, R.id.loading_iv, "field 'loading_iv'");
    view = finder.findRequiredView(source, R.id.loading_layout, "field 'loading_layout'");
    target.loading_layout = finder.castView(view, R.id.loading_layout, "field 'loading_layout'");
  }

  /**
   * Clears the fields so the target no longer holds these views.
   */
  @Override public void unbind(T target) {
    target.root_layout = null;
    target.webView = null;
    target.frameLayout = null;
    target.loading_iv = null;
    target.loading_layout = null;
  }
}
