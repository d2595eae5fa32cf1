/*
 * Tests the SDK's dialogs, which share one layout with a title, a message and yes and no buttons,
 * by clicking through them on the latest dialog. The rating prompt leads either to the store or to
 * the feedback dialog, whose copy button fills the clipboard and whose yes button hides when the
 * feedback address is "none"; the support dialog mails support, and the policy dialog either
 * closes or finishes the activity. The second test checks that setLang stores the choice and that
 * it takes effect only in a Harness built afterwards.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldalia.play68appsdk.lib.LangUtils;
import com.seldalia.play68appsdk.lib.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a view in the latest dialog and returns that dialog, so the caller can check whether
     * the click closed it.
     */
    static Dialog click(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        return dialog;
    }

    @Test
    public void dialogs() {
        Harness h = new Harness();
        h.manager.giveMarking();
        assertEquals("Enjoying the game?", text(ShadowDialog.getLatestDialog(), R.id.self_dialog_title));
        assertFalse(click(R.id.self_dialog_no).isShowing()); // "Rate": the store, none here
        // openMarket answers code 2 because no store app resolves in this test.
        assertEquals(2, h.last("openMarket").optInt("code"));
        h.manager.giveMarking();
        assertFalse(click(R.id.self_dialog_yes).isShowing()); // "Not really": the feedback dialog
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertEquals("Feedback", text(feedback, R.id.self_dialog_title));
        // The feedback message ends with the support address, which the no button copies.
        assertEquals("Tell us what to improve: support@example.com", text(feedback, R.id.self_dialog_message));
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.self_dialog_yes).getVisibility());
        click(R.id.self_dialog_no); // copy
        ClipboardManager clipboard = h.activity.getSystemService(ClipboardManager.class);
        assertEquals("support@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A harness whose give_marking_feed_email setting is "none" shows the feedback dialog
        // without its yes button.
        Harness.withSetting(R.string.give_marking_feed_email, "none").manager.feedback();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.self_dialog_yes).getVisibility());

        h.manager.support();
        Dialog support = ShadowDialog.getLatestDialog();
        View yes = support.findViewById(R.id.self_dialog_yes);
        assertSame(yes, ((ViewGroup) yes.getParent()).getChildAt(1)); // flipped: yes stands right
        DeviceTest.resolvable(h, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com")));
        click(R.id.self_dialog_yes);
        Intent mail = shadowOf(h.activity).getNextStartedActivity();
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Support: ", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        h.manager.policy();
        CharSequence message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.self_dialog_message)).getText();
        assertEquals("Please read our terms and privacy policy.", message.toString());
        // Besides its plain text, the message carries two URLSpan links.
        assertEquals(2, ((Spanned) message).getSpans(0, message.length(), URLSpan.class).length);
        // Yes only closes the dialog; no, below, finishes the host activity.
        assertFalse(click(R.id.self_dialog_yes).isShowing());
        assertFalse(h.activity.isFinishing());
        h.manager.policy();
        click(R.id.self_dialog_no);
        assertTrue(h.activity.isFinishing());
    }

    @Test
    public void languageAtNextStart() {
        Harness h = new Harness();
        assertEquals("en", h.manager.getLocale());
        h.manager.setLang("ja");
        assertEquals("Language", text(ShadowDialog.getLatestDialog(), R.id.self_dialog_title));
        click(R.id.self_dialog_yes);
        // Yes stores the code under LangUtils.LANG_KEY and shows a toast, while the running
        // manager keeps its locale.
        assertEquals("ja", Store.sp(h.activity).getString(LangUtils.LANG_KEY, null));
        assertEquals("The language changes at the next start.", ShadowToast.getTextOfLatestToast());
        assertEquals("en", h.manager.getLocale());

        Harness next = new Harness();
        // A new Harness reads the stored code, so the language is now ja.
        assertEquals("ja", next.manager.getLocale());
        next.manager.setLang("xx");
        click(R.id.self_dialog_yes);
        // An unknown code such as "xx" is stored as an empty string.
        assertEquals("", Store.sp(h.activity).getString(LangUtils.LANG_KEY, null));

        Harness back = new Harness();
        // At the next start an empty stored code falls back to en and the key is removed.
        assertEquals("en", back.manager.getLocale());
        assertFalse(Store.sp(h.activity).contains(LangUtils.LANG_KEY));
    }
}
