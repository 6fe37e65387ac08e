/*
 * Looks up the web view, the two loading overlays, the toolbar, the URL text and the back image by
 * id in the given layout, and assigns them into the fragment's fields. Each lookup must find a
 * view of the stated type, or it fails with an exception that names the field. No click listeners
 * are attached here.
 */
package com.zennelio.view.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennelio.heishopbrazil.R;

public class EtradeFragment_ViewBinding implements Unbinder {
  private EtradeFragment target;

  /**
   * Binds the {@code @BindView} fields in {@link EtradeFragment}.
   */
  public EtradeFragment_ViewBinding(EtradeFragment target, View source) {
    this.target = target;
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", WebView.class);
    target.loadingOverlay = Utils.findRequiredViewAsType(source, R.id.loading_overlay, "field 'loadingOverlay'", RelativeLayout.class);
    target.loading_layoutOverlay = Utils.findRequiredViewAsType(source, R.id.loading_layout_overlay, "field 'loading_layoutOverlay'", RelativeLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.text_url = Utils.findRequiredViewAsType(source, R.id.text_url, "field 'text_url'", TextView.class);
    target.image_back = Utils.findRequiredViewAsType(source, R.id.image_back, "field 'image_back'", ImageView.class);
  }

  @Override
  public void unbind() {
  }
}
