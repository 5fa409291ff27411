/*
 * Runs the app once outside a device. main starts JUnit with the Screen test on a daemon thread.
 * Screen starts a StubServer, launches MenuActivity under Robolectric, optionally logs in through
 * the real form, then prints the visible texts and, with native graphics, saves a PNG of the
 * screen. The graphics mode is chosen from the CPU architecture before JUnit starts, and the exit
 * code follows the test result.
 */
package com.obrotro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.menu.MenuActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The start command (README "Start"): the stand-in server on 127.0.0.1 and the app under
 * Robolectric, launched like a user launches it. Prints the texts of the screen and, where native
 * graphics load (x86-64), writes it as a PNG. With TC_EMAIL and TC_PASSWORD set it logs in first.
 */
public class StartApp {
    /**
     * The startapp.png system property overrides the path; a relative path resolves against the
     * working directory.
     */
    static final File PICTURE = new File(System.getProperty("startapp.png", "target/start-screen.png"));

    public static void main(String[] args) throws Exception {
        String arch = System.getProperty("os.arch");
        // Only x86-64 gets NATIVE graphics. Any other architecture uses LEGACY, and then no
        // picture is written.
        boolean nativeGraphics = arch.equals("amd64") || arch.equals("x86_64");
        // Set before JUnit starts the Robolectric runner, which reads it.
        System.setProperty("robolectric.graphicsMode", nativeGraphics ? "NATIVE" : "LEGACY");
        // A one-element array, so the lambda can hand back its result.
        Result[] result = new Result[1];
        // Robolectric's main thread is no daemon: run the app on one so the JVM can end
        Thread app = new Thread(() -> result[0] = JUnitCore.runClasses(Screen.class));
        app.setDaemon(true);
        app.start();
        app.join();
        // Each failure prints its stack trace, and the exit code is 0 only when the test passed.
        result[0].getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result[0].wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void show() throws Exception {
            StubServer server = StubServer.start(0);
            KeyValueStorage.getInstance().setDevSettingApiServerURL(server.getUrl());
            System.out.println("Stand-in server: " + server.getUrl());
            // setup drives the activity through create, start and resume, so MenuActivity has
            // already chosen between the form and the menu.
            MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
            String email = System.getenv("TC_EMAIL");
            // btnLogin is absent when a stored token made MenuActivity show the menu, and no login
            // is tried then.
            if (email != null && menu.findViewById(R.id.btnLogin) != null) {
                ((EditText) menu.findViewById(R.id.etUsername)).setText(email);
                ((EditText) menu.findViewById(R.id.etPassword)).setText(System.getenv("TC_PASSWORD"));
                Button login = menu.findViewById(R.id.btnLogin);
                login.performClick();
                long end = System.currentTimeMillis() + 30000;
                // Keeps waiting while the menu hasn't appeared and the button is still disabled,
                // meaning the worker thread hasn't reported yet. A failed login re-enables the
                // button and ends the loop, and 30 s is the limit.
                while (menu.findViewById(R.id.menuList) == null && !login.isEnabled() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            View screen = menu.getWindow().getDecorView();
            System.out.println("---- " + menu.getClass().getSimpleName());
            print(screen);
            System.out.println("----");
            // Only in NATIVE mode: the whole decor view is drawn into a bitmap of its size and
            // saved as a lossless PNG, with parent folders made first.
            if (System.getProperty("robolectric.graphicsMode").equals("NATIVE")) {
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                PICTURE.getAbsoluteFile().getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(PICTURE)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture of the screen: " + PICTURE.getAbsolutePath());
            }
            server.stop();
        }

        /** The visible texts, top to bottom; an empty field shows its hint in brackets. */
        private static void print(View view) {
            // A hidden view skips its children too.
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                boolean hint = text.getText().length() == 0 && text.getHint() != null;
                // An empty field with a hint shows "[hint]". Only a field whose input type is
                // exactly text with the password variation is masked as dots.
                String shown = hint ? "[" + text.getHint() + "]" : text.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ? "••••" : text.getText().toString();
                // Buttons are printed in parentheses, and views with nothing to show are skipped.
                if (shown.length() > 0) System.out.println((view instanceof Button ? "(" + shown + ")" : shown));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
