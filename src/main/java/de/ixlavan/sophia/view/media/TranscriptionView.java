/*
 * Shows HTML text inside a media widget. configure stores the markup, and createDisplay, called by
 * the MediaWidget base, builds a WebView that loads it. It also wraps that view in a
 * DefaultInputOverride, which getInputOverride hands back.
 */
package de.ixlavan.sophia.view.media;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import de.ixlavan.sophia.widget.DefaultInputOverride;
import de.ixlavan.sophia.widget.MediaWidget;
import de.ixlavan.sophia.widget.PlayerOverlay;

public class TranscriptionView extends MediaWidget {

  private PlayerOverlay.InputOverride inputOverride;

  public static class Config {
    public final String htmlText;

    public Config( String htmlText ) {
      this.htmlText = htmlText;
    }
  }

  private Config config;

  public TranscriptionView( final Context context ) {
    super( context);
  }

  /**
   * Must run before createDisplay, which reads config.htmlText without a null check.
   */
  public void configure( Config config ) {
    this.config = config;
  }

  @Override
  protected View createDisplay() {
    final WebView web = new WebView( getContext() );
    web.setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY );
    web.setScrollbarFadingEnabled( true );
    web.getSettings().setJavaScriptEnabled( true );

    web.loadDataWithBaseURL( "http://localhost/", config.htmlText, "text/html", "utf-8", null );

    // Until createDisplay has run, getInputOverride returns null.
    inputOverride= new DefaultInputOverride( web );
    return web;
  }

  @Override
  protected PlayerOverlay.InputOverride getInputOverride() {
    return inputOverride;
  }
}
