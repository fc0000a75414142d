/*
 * WebView subclass that, while keepVisible is on, drops every window-visibility change except
 * VISIBLE, so the page is never told it went hidden.
 */
package com.weltetor.app;

import android.content.Context;
import android.webkit.WebView;

// WebView que, con keepVisible activo, ignora los avisos de que su ventana
// deja de ser visible, para no suspender lo que está corriendo.
public class KeepAliveWebView extends WebView {
  private boolean keepVisible;

  public KeepAliveWebView(Context context) {
    super(context);
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    // Con keepVisible solo se deja pasar VISIBLE.
    if (keepVisible && visibility != VISIBLE) {
      return;
    }
    super.onWindowVisibilityChanged(visibility);
  }

  void setKeepVisible(boolean on) {
    if (keepVisible == on) return;
    keepVisible = on;
    if (isAttachedToWindow()) {
      // Calls the parent directly with the window's current visibility, so the real state is
      // delivered once when the flag changes.
      super.onWindowVisibilityChanged(getWindowVisibility());
    }
  }
}
