package com.brivivel.android.app.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivel.android.app.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * The README's start command: starts the stand-in server, runs the app against it under
 * Robolectric as a device would, from the launcher to its start screen, prints what the screen
 * shows and writes a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.startForApp();
        System.out.println("Stand-in server: " + server.baseUrl());
        try {
            show(SplashActivityTest.startApp());
        } finally {
            server.stop();
        }
    }

    private static void show(MainActivity main) throws Exception {
        View screen = main.getWindow().getDecorView();

        System.out.println("Activity: " + main.getClass().getSimpleName());
        System.out.println("Screen: " + main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().getSimpleName());
        System.out.println("Action bar title: " + main.getActionBar().getTitle());
        printTexts(screen);

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-screen.png");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
