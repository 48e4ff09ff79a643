/*
 * Parses the HTML once and then replaces every URLSpan with a ClickableSpan over the same range
 * and flags. The anonymous span keeps both the original URLSpan, for its address, and the
 * listener. Nothing is shared between calls, and the returned text stays mutable.
 */
package com.sytevel.common.stores;

import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.sytevel.trace.lib.Log;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Turns formatted text with user links, e.g. {@code <a href="user://profile?42">Ann</a> liked},
 * into styled text whose links hand their URI to a listener instead of opening a browser. The
 * TextView showing it needs LinkMovementMethod for the links to take taps.
 */
public class LinkClickableHelper {

    public interface LinkClickListener {
        void onLinkClicked(URI uriClicked);
    }

    /**
     * A null listener gives links that do nothing when tapped. A link whose address is not a
     * valid URI is logged and ignored on tap.
     */
    public static Spanned makeClickable(String text, final LinkClickListener listener) {
        // Null text becomes an empty string, so the result is never null.
        SpannableStringBuilder builder = new SpannableStringBuilder(fromHtml(text == null ? "" : text));

        URLSpan[] urlSpans = builder.getSpans(0, builder.length(), URLSpan.class);
        for (final URLSpan urlSpan : urlSpans) {
            // Start, end and flags are read before removeSpan, because the span's range can no
            // longer be looked up once it is removed.
            int start = builder.getSpanStart(urlSpan);
            int end = builder.getSpanEnd(urlSpan);
            int flags = builder.getSpanFlags(urlSpan);

            // ClickableSpan still draws the range as a link, but tapping it opens nothing by
            // itself.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) {
                        try {
                            // The URI is parsed on every tap, not up front, so a bad address only
                            // fails when it is tapped.
                            listener.onLinkClicked(new URI(urlSpan.getURL()));
                        } catch (URISyntaxException e) {
                            Log.warn("LinkClickableHelper: bad link " + urlSpan.getURL() + ": " + e.getMessage());
                        }
                    }
                }
            };
            // The URL span is replaced, so a tap reaches only the listener.
            builder.removeSpan(urlSpan);
            builder.setSpan(clickableSpan, start, end, flags);
        }

        return builder;
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and later, FROM_HTML_MODE_LEGACY keeps the same parsing as the older
            // single-argument call used below.
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(text);
    }
}
