/*
 * Runs Play68SdkManager's device calls in one test against Robolectric's shadows, which record
 * started intents, toasts, the clipboard, pinned shortcuts and vibration. Intents are made
 * resolvable one by one with resolvable(), so the test can show each fallback: openMarket fails
 * with code 2 while nothing resolves, opens the web page once that resolves, and prefers the
 * market URI when it resolves too. It then checks URLs, the QQ group link and its home-page
 * fallback, the clipboard, mail, shortcuts with plain and adaptive icons, vibration, safe insets,
 * and the locale and quit under Japanese qualifiers.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /** Makes an app on the device answer that intent. */
    static void resolvable(Harness h, Intent intent) {
        // DialogsTest uses this as well, to let the support mail resolve.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "com.example.other.Main";
        shadowOf(h.activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static String locales(Play68SdkManager m) {
        // Joins the four locale getters, for example "en en-US en us"; the country comes
        // lower-cased.
        return m.getLocale() + " " + m.getFullLocale() + " " + m.getLanguageCode() + " " + m.getCountryCode();
    }

    private static String started(Harness h) {
        // Takes the next intent from the shadow's queue of started activities, so each call checks
        // one launch in order.
        return shadowOf(h.activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void deviceCalls() {
        Harness h = new Harness();
        Play68SdkManager m = h.manager;
        assertEquals("en en-US en us", locales(m));

        String web = "https://play.google.com/store/apps/details?id=com.example.game";
        m.openMarket("com.example.game");
        // With no store or browser able to handle the link, openMarket answers code 2, shows a
        // toast and starts nothing.
        assertEquals(2, h.last("openMarket").optInt("code"));
        assertEquals("No app store found.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(h.activity).getNextStartedActivity());
        resolvable(h, new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
        m.openMarket("com.example.game");
        assertEquals(web, started(h));
        assertEquals(0, h.last("openMarket").optInt("code"));
        resolvable(h, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game")));
        // Once the market: URI resolves as well, it is chosen over the web page.
        m.openMarket("com.example.game");
        assertEquals("market://details?id=com.example.game", started(h));

        m.openUrl("https://www.example.com/news");
        assertEquals("https://www.example.com/news", started(h));
        m.openHomePage("home");
        assertEquals("https://www.example.com/", started(h));
        assertEquals(0, h.last("home").optInt("code"));
        m.joinQQGroup("qq");
        // Robolectric does not check that intents resolve until checkActivities(true), so the QQ
        // link starts here though no app handles it.
        assertTrue(started(h).startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        assertEquals(0, h.last("qq").optInt("code"));
        shadowOf(h.activity.getApplication()).checkActivities(true); // no QQ app: the home page; intents must resolve
        resolvable(h, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/")));
        // Now the QQ link fails to resolve and the call falls back to the home page, still
        // answering code 0.
        m.joinQQGroup("qq2");
        assertEquals("https://www.example.com/", started(h));
        assertEquals(0, h.last("qq2").optInt("code"));

        m.clipboardText("hello");
        ClipboardManager clipboard = h.activity.getSystemService(ClipboardManager.class);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast shows the copied text followed by a line with the confirmation.
        assertEquals("hello\nCopied.", ShadowToast.getTextOfLatestToast());
        // An empty address only shows a toast.
        m.sendMailTo("", "Hi");
        assertEquals("No mail address.", ShadowToast.getTextOfLatestToast());
        resolvable(h, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:a@example.com")));
        m.sendMailTo("a@example.com", "Hi");
        Intent mail = shadowOf(h.activity).getNextStartedActivity();
        // The mail opens with ACTION_SENDTO, the mailto: URI and the subject as EXTRA_SUBJECT.
        assertEquals(Intent.ACTION_SENDTO + " mailto:a@example.com Hi",
                mail.getAction() + " " + mail.getDataString() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // the host's launcher icon, which Robolectric leaves out of the package manager
        shadowOf(h.activity.getPackageManager()).setApplicationIcon(h.activity.getPackageName(),
                h.activity.getDrawable(R.drawable.app_icon));
        // With a plain drawable icon the shortcut is pinned with the label "Play Game" and an
        // intent for the host activity.
        m.createShortcutAsync();
        assertEquals(0, h.last("createShortcutAsync").optInt("code"));
        List<ShortcutInfo> pinned = h.activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("Play Game", pinned.get(0).getShortLabel().toString());
        assertEquals(h.activity.getClass().getName(), pinned.get(0).getIntent().getComponent().getClassName());
        // an adaptive launcher icon
        Drawable layer = h.activity.getDrawable(R.drawable.app_icon);
        shadowOf(h.activity.getPackageManager()).setApplicationIcon(h.activity.getPackageName(),
                new AdaptiveIconDrawable(layer, layer));
        m.createShortcutAsync();
        // h.calls holds each recorded answer with its name first, so two entries show both
        // shortcut calls answered.
        assertEquals(2, h.calls.stream().filter(call -> call[0].equals("createShortcutAsync")).count());
        assertEquals(0, h.last("createShortcutAsync").optInt("code"));
        m.vibrate("");
        // An empty argument to vibrate gives a 150 ms vibration.
        assertEquals(150, shadowOf(h.activity.getSystemService(Vibrator.class)).getMilliseconds());
        // Both safe insets are 0 on the default test screen.
        assertEquals("0 0", m.getSafeBottom() + " " + m.getSafeTop());

        // The qualifiers apply to Harnesses built afterwards, giving the Japanese locale "ja ja-JP
        // ja jp".
        RuntimeEnvironment.setQualifiers("ja-rJP");
        Harness ja = new Harness();
        assertEquals("ja ja-JP ja jp", locales(ja.manager));
        // quit finishes the host activity.
        ja.manager.quit();
        assertTrue(ja.activity.isFinishing());
    }
}
