/*
 * Launches the app inside Robolectric and records what a user would see first. It waits for the
 * form store, points the app at the chosen server and drains startup services. It then drops
 * activities queued before launch, so settling starts from the launcher's own screen, and
 * AppDriver follows the chain of activities from there. The final screen and any dialog on top are
 * printed and drawn into one PNG. Native graphics mode makes the drawing produce real pixels.
 */
package za.co.raldevex.android.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import za.co.raldevex.android.forms.ui.BaseActivity;

/**
 * The start example (`mvn -B test -Dtest=AppLaunch`, talking to the server at -Dforms.server=URL,
 * by default the stand-in server at http://127.0.0.1:18080): launches the app from the launcher intent as Android would, runs what it starts,
 * then prints the screen that shows and saves a picture of it as target/app-launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        // The stand-in server's usual address unless -Dforms.server names another: never the default.
        AppDriver.waitForFormStore();
        // Set before runServices, so the services the app queued at startup run against this
        // server.
        FormsApplication.setServerUrl(System.getProperty("forms.server", "http://127.0.0.1:18080"));
        AppDriver.runServices();
        // Activities queued during startup would otherwise be picked up by settle ahead of
        // anything the launcher screen starts.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), BaseActivity.class.getName());
        // Built with the same MAIN/LAUNCHER intent the home screen sends, so code that reads the
        // launch intent sees a real launch.
        Activity screen = Robolectric.buildActivity(BaseActivity.class, launcher).setup().get();
        screen = AppDriver.settle(screen);

        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        Dialog dialog = AppDriver.shownDialog();
        // An AlertDialog keeps its title and message on the shadow. Other dialogs are read from
        // the standard message view if they have one, or else named by class.
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog shown = org.robolectric.Shadows.shadowOf((AlertDialog) dialog);
            System.out.println("Dialog: \"" + shown.getTitle() + "\" " + shown.getMessage());
        } else if (dialog != null) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + (message != null ? message.getText() : dialog.getClass().getSimpleName()));
        }
        File png = new File("target/app-launch.png");
        save(screen.getWindow().getDecorView(), dialog != null ? dialog.getWindow().getDecorView() : null, png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void save(View screen, View dialog, File file) throws Exception {
        // Math.max keeps the bitmap at least 1x1, since a window that was never laid out reports
        // zero size and createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        if (dialog != null) {
            // The dialog gets 90% of the screen width (432 px on a 480 px screen) and at most the
            // screen's height.
            int width = bitmap.getWidth() * 9 / 10;
            dialog.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
            dialog.layout(0, 0, dialog.getMeasuredWidth(), dialog.getMeasuredHeight());
            // A translucent black wash with alpha 0x80 dims the screen behind the dialog.
            canvas.drawColor(0x80000000);
            canvas.save();
            // Centres the dialog: for a 480x800 screen and a 432x300 dialog, the offset is (24,
            // 250).
            canvas.translate((bitmap.getWidth() - width) / 2f, (bitmap.getHeight() - dialog.getMeasuredHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        // Creates target if needed. The mkdirs result is not checked, so a failure shows when the
        // stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
