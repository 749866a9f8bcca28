/*
 * Screenshot test that walks the first launch on a 360 by 640 dp screen, with native graphics so
 * real pixels are drawn. Each screen is built from the intent the previous one started. Its window
 * is then drawn into a bitmap and written to a file.
 */
package com.belrenor.fluctuate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belrenor.fluctuate.presentation.trackingList.TrackingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android does: the launcher activity, the onboarding a new user meets, then the
 * list after signing in. Each screen is saved as a PNG under target/. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws IOException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launcher = Robolectric.buildActivity(TrackingActivity.class, launch).setup().get();
        // Takes the activity the launcher itself started instead of building OnboardActivity
        // directly.
        Intent onboarding = shadowOf(launcher).getNextStartedActivity();
        Activity onboard = Robolectric.buildActivity(OnboardActivity.class, onboarding).setup().get();
        save(onboard, "target/screen-1-onboarding.png");

        // The click starts the anonymous sign-in; idling the main looper then runs its completion
        // listener, which starts the list.
        onboard.findViewById(R.id.signIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent list = shadowOf(onboard).getNextStartedActivity();
        Activity tracking = Robolectric.buildActivity(TrackingActivity.class, list).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        save(tracking, "target/screen-2-list.png");
    }

    private static void save(Activity activity, String path) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the laid-out decor view, so setup must have measured it first; a
        // width or height of zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + activity.getClass().getSimpleName() + " to " + path);
    }
}
