package com.seldalia.play68appsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/**
 * A game as the tests play it: an activity holding the manager, with the backend stand-in running and
 * every sdkCallback(name, json) that the manager sends to the page recorded.
 */
public class Harness {
    private static final Pattern CALL = Pattern.compile("\\(\\s*'((?:[^'\\\\]|\\\\.)*)', '((?:[^'\\\\]|\\\\.)*)'\\)");
    public final ActivityController<Activity> controller;
    public final Activity activity;
    public final Play68SdkManager manager;
    /** Each callback as {name, json}, in order. */
    public final List<String[]> calls = new ArrayList<>();

    /** A game whose own resources give some string settings other values. */
    public static class SettingsActivity extends Activity {
        static final Map<Integer, String> SETTINGS = new HashMap<>();
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return SETTINGS.containsKey(id) ? SETTINGS.get(id) : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    /** A harness whose game sets the string setting id to value. */
    @SuppressWarnings("unchecked")
    public static Harness withSetting(int id, String value) {
        SettingsActivity.SETTINGS.clear();
        SettingsActivity.SETTINGS.put(id, value);
        return new Harness((ActivityController<Activity>) (ActivityController<?>)
                Robolectric.buildActivity(SettingsActivity.class).setup());
    }

    public Harness() {
        this(Robolectric.buildActivity(Activity.class).setup());
    }

    public Harness(ActivityController<Activity> controller) {
        BackendServer.start();
        this.controller = controller;
        this.activity = controller.get();
        this.manager = new Play68SdkManager(activity, this::record);
        idle();
    }

    private synchronized void record(String script) {
        Matcher m = CALL.matcher(script);
        if (m.find()) {
            calls.add(new String[]{unescape(m.group(1)), unescape(m.group(2))});
        }
    }

    private static String unescape(String s) {
        return s.replace("\\'", "'").replace("\\\\", "\\");
    }

    /** Loads the game page (WebViewManager) while the callbacks are still recorded here. */
    public void loadWebView() {
        manager.loadWebView(this::record);
        idle();
    }

    /** The first view of that type in the tree under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of that type in the activity's content, or null. */
    public static <T extends View> T shown(Activity activity, Class<T> type) {
        return find(activity.findViewById(android.R.id.content), type);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last callback of that name as JSON ({"code":..,"data":..}), or null when none came. */
    public synchronized JSONObject last(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(name)) {
                try {
                    return new JSONObject(calls.get(i)[1]);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Idles the main looper until a callback of that name comes (answers from other threads), at most 5 s. */
    public JSONObject await(String name) {
        for (int i = 0; i < 100; i++) {
            idle();
            JSONObject json = last(name);
            if (json != null) return json;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds (work on other threads), failing after 5 s. */
    public void waitFor(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 100);
            settle(50);
        }
    }

    /** Idles the main looper for a while so that work on other threads can finish. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        idle();
    }
}
