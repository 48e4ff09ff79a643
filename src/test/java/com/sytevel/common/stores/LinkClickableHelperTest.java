/*
 * Checks that LinkClickableHelper.makeClickable turns the author link in an authors_comment string
 * into one ClickableSpan over the author's name, with no URLSpan left. Clicking that span must
 * hand the link's URI to the listener. The comment is formatted with a user id, a name and a text,
 * and the id is read back from the clicked URI's query.
 */
package com.sytevel.common.stores;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.dorrevex.android.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkClickableHelperTest {

    @Test
    public void authorLinkOfACommentHandsItsUserUriToTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        // Final so the anonymous listener can add the URIs it is given.
        final List<URI> clicked = new ArrayList<URI>();

        // Formatted as CommentsAdapter and VisitOverviewControl do.
        String comment = String.format(context.getString(R.string.authors_comment), 42L, "Ann", "Nice run");
        Spanned text = LinkClickableHelper.makeClickable(comment, new LinkClickableHelper.LinkClickListener() {
            @Override
            public void onLinkClicked(URI uriClicked) {
                clicked.add(uriClicked);
            }
        });

        // The link markup is stripped, leaving the name, a space and the comment text.
        assertEquals("Ann Nice run", text.toString());
        // Only the custom ClickableSpan may remain, so a click reaches the listener and does not
        // open a URL.
        assertEquals(0, text.getSpans(0, text.length(), URLSpan.class).length);
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals("Ann", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());

        // Any view will do as the click target here.
        spans[0].onClick(new TextView(context));

        assertEquals(1, clicked.size());
        // NewsAdapter reads the user id from the query.
        assertEquals(42L, Long.valueOf(clicked.get(0).getQuery()).longValue());
    }
}
