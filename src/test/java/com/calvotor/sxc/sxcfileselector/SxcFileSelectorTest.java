/*
 * Drives SxcFileSelector through the activity-result path. open starts the picker as the game
 * would and returns the request, and each test answers that request through the activity. Results
 * come back both as bytes held by the selector and as a message to the Unity object Files, whose
 * method is chosen by the result code.
 */
package com.calvotor.sxc.sxcfileselector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calvotor.sxc.sxccommon.SxcActivity;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SxcFileSelectorTest
{
    private SxcActivity activity;
    private SxcFileSelector selector;

    @Before
    public void start()
    {
        // messages is a static list shared by every test, so it is emptied before each one.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(SxcActivity.class).setup().get();
    }

    /** Opens the picker as the game does; gives the request that the picker got. */
    private ShadowActivity.IntentForResult open()
    {
        selector = SxcFileSelector.showFileSelector("Files", "OnPicked", "OnError", "OnCancel", "Pick", "*/*", new String[] { "image/png", "text/plain" });
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void okReadsTheDocumentAndSendsItsPath()
    {
        ShadowActivity.IntentForResult request = open();
        Intent picker = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[] { "image/png", "text/plain" }, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // 3000 bytes with a different last byte, so a read that stopped short or lost the end
        // would fail the array comparison.
        byte[] content = new byte[3000];
        Arrays.fill(content, (byte)'x');
        content[2999] = 'y';
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        // A one-element array lets the anonymous stream record its close, because a captured local
        // must be effectively final.
        final boolean[] closed = { false };
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(content) {
            @Override
            public void close() { closed[0] = true; }
        });
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));

        assertArrayEquals(content, selector.getBinData());
        // The message carries only the URI's path, /document/42, not the whole content URI.
        assertEquals(Arrays.asList("Files.OnPicked(/document/42)"), UnityPlayer.messages);
        assertTrue("the document's stream is closed", closed[0]);
        selector.dispose();
        assertNull(selector.getBinData());
    }

    @Test
    public void cancelAndOtherResultsReachTheirMethods()
    {
        // Each open creates a fresh selector. A cancel goes to OnCancel. RESULT_FIRST_USER, whose
        // value is 1, goes to OnError with that code in the text.
        shadowOf(activity).receiveResult(open().intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(open().intent, Activity.RESULT_FIRST_USER, new Intent());
        assertEquals(Arrays.asList("Files.OnCancel(cancel.)", "Files.OnError(Error SxcFileSelector.onActivityResult. result:1)"), UnityPlayer.messages);
    }
}
