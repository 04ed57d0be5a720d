/*
 * Renders the launched main screen into a PNG. It reuses MainActivityTest.launch, so the screen
 * comes from the same launcher-intent path the tests use, then draws the decor view onto a canvas
 * backed by an ARGB bitmap.
 */
package com.bribetix.scene.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/** The start: opens the app as the launcher does and writes its screen to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

    @Test
    public void start() throws Exception {
        View screen = MainActivityTest.launch().getWindow().getDecorView();
        // The bitmap takes the decor view's size after launch's setup has laid it out; a zero
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or opening the stream fails.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
