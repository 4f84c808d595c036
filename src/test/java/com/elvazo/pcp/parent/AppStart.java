/*
 * Starts the stub server and then the launcher activity as the system would, lets posted and
 * background work run, and prints a flat listing of the visible screen: the activity's views, then
 * each open dialog's views. Only web views, with the URL they last loaded, and text views with
 * text are listed; the one assertion checks the web view's URL.
 */
package com.elvazo.pcp.parent;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvazo.pcp.parent.czsh_h5_parent.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stub server, then the app as Android does (the Application
 * from the manifest, then the launcher activity through create, start and resume) and prints what
 * the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started first, since the activity reaches the server while starting up.
        StubServer.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch).create().start().resume().visible();
        // Fifty rounds of running the main looper and sleeping 20 ms, about one second, so results
        // posted from background threads are handled before the screen is read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        MainActivity activity = controller.get();
        StringBuilder screen = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
        dump(activity.getWindow().getDecorView(), "  ", screen);
        // The list can hold dialogs shown and later dismissed; isShowing keeps only the open ones.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                screen.append("Dialog: ").append(dialog.getClass().getName()).append('\n');
                dump(dialog.getWindow().getDecorView(), "  ", screen);
            }
        }
        System.out.println(screen);
        WebView webView = activity.findViewById(R.id.wvMain);
        assertEquals("https://portal.example", shadowOf(webView).getLastLoadedUrl());
    }

    private static void dump(View view, String indent, StringBuilder out) {
        // Returning before the recursion means a hidden group hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            out.append(indent).append("WebView loading ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent is passed on unchanged, so the listing stays flat at any depth.
                dump(group.getChildAt(i), indent, out);
            }
        }
    }
}
