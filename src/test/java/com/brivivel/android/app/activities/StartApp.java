package com.brivivel.android.app.activities;

import static com.brivivel.android.app.Screens.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * The README's start command: starts the stand-in server, runs the app against it under
 * Robolectric as a device would, from the launcher to its start screen, prints what the screen
 * shows once the server's config is in place and writes a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server's URL is printed so the run can be followed.
        StandInServer server = StandInServer.startForApp();
        System.out.println("Stand-in server: " + server.baseUrl());
        try {
            // startSettled waits for the server's config before anything is printed.
            show(startSettled());
        } finally {
            // The server is stopped even when the start or the picture fails.
            server.stop();
        }
    }

    private static void show(MainActivity main) throws Exception {
        View screen = main.getWindow().getDecorView();

        System.out.println("Activity: " + main.getClass().getSimpleName());
        System.out.println("Screen: " + content(main).getClass().getSimpleName());
        System.out.println("Action bar title: " + main.getActionBar().getTitle());
        texts(screen).forEach(text -> System.out.println("Text: " + text));

        // The decor view's size, so the picture covers the whole window.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only under the native graphics mode set on the class.
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory; if target/ does not exist, the stream
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless; the quality value of 100 does not change it.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-screen.png");
    }
}
