/*
 * The static block starts the shared server the first time the class is loaded, so any test that
 * touches TestSupport gets it. waitFor advances the app by idling the main looper until a
 * condition holds. next turns a recorded activity start into a built, shown activity. tap and
 * visibleTexts walk the view tree and skip any view that is not shown, along with its children.
 */
package com.lanlerel.wn_snore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlerel.wn_snore.stubs.ServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests and the start command: the server stand-in is running and the app points at
 * it before any app class reads HttpHepler.BASEURL.
 */
public class TestSupport {
    public static final ServerStandIn server;

    static {
        // A static initializer cannot throw a checked exception, so the IOException is wrapped.
        // The class then fails to initialize, and every later use of it fails too.
        try {
            server = ServerStandIn.shared();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds; answers from the server and other threads
     * arrive on it.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock deadline of 20 seconds from the first call.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // The condition is always checked after an idle, even once the deadline has passed, so
            // the wait fails only when that last check is still false.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                // The 10 ms pause lets other threads, such as the server's HTTP handler, post
                // their results to the main looper before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Builds and shows the activity the given one started last, as Android would.
     */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Consumes the recorded intent, so a second call for the same start finds nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from, intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        // The recorded intent is passed on, so its extras reach the new activity; setup takes it
        // through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent);
        return controller.setup().get();
    }

    /**
     * Clicks the shown view with that text, or the nearest ancestor that takes the click, as a
     * user's tap does.
     */
    public static void tap(View root, String text) {
        // Every shown match is collected. The last one with a click listener wins; if none has
        // one, the first match is used and the loop climbs its parents.
        List<View> found = new ArrayList<>();
        find(root, text, found);
        assertTrue("no shown view says " + text, !found.isEmpty());
        View view = found.get(0);
        for (View candidate : found) {
            if (candidate.hasOnClickListeners()) {
                view = candidate;
            }
        }
        // Climbs to the nearest ancestor with a listener, as a tap on a label inside a clickable
        // row reaches the row.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static void find(View view, String text, List<View> found) {
        // The match is exact and case-sensitive on the whole text; a hidden group is not searched,
        // so nothing under it can match.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            found.add(view);
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /**
     * The texts of the shown TextViews (buttons included), in layout order.
     */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty text is shown as its hint in brackets, e.g. an empty field with hint
            // "Phone" gives "[Phone]", and with no hint gives "[null]". Buttons are TextViews, so
            // they are listed too.
            texts.add(text.length() > 0 ? text.toString() : "[" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
