/*
 * Launches MainActivity with whatever preferences and user the environment already has, idles the
 * main looper, then walks the visible view tree of the window and of the newest showing dialog.
 * Each TextView with content adds one line giving its class name and text. The collected text is
 * printed and written as UTF-8; FileOutputStream throws if the target directory does not exist.
 */
package com.elvivex.veganizeit.application;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test suite): creates ThisApp, launches MainActivity
 * under Robolectric with the stand-ins, and prints the texts of the first screen and of the dialog
 * over it to the console and to target/start-screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        StringBuilder screen = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), screen);
        // getLatestDialog can return a dialog that was already dismissed, so isShowing decides
        // whether it is added.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("== dialog\n");
            texts(dialog.getWindow().getDecorView(), screen);
        }
        System.out.print(screen);
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.txt"))) {
            out.write(screen.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Depth-first walk; a view that is not visible is skipped together with its whole subtree.
     */
    private static void texts(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still show their prompt;
            // a view with neither adds no line.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                screen.append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), screen);
        }
    }
}
