/*
 * Runs the app under Robolectric from a plain main method: JUnitCore runs Host, whose single test
 * starts a server at the web service base URL. The test then follows the chain of activities from
 * the launcher and reports the last screen shown, as its text and as a PNG. main turns the JUnit
 * result into the process exit code.
 */
package com.jalderex.bts.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalderex.bts.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.WebServiceStandIn;

/**
 * The start, with Robolectric as the app's host: starts the web service stand-in in-process,
 * starts the launcher activity that the manifest names and each activity it goes on to start,
 * lets the main looper run, then prints the screen's visible text and writes a PNG of it.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        // Failure traces go to standard error, keeping standard output for the screen text.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the run reported no failures.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The visible text of a view and its children, one piece per line; an empty field shows its
     * hint.
     */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        // isShown is true only when this view and all its ancestors are visible, so text inside
        // hidden containers is left out.
        if (view.isShown() && view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = TextUtils.isEmpty(textView.getText()) ? textView.getHint() : textView.getText();
            if (!TextUtils.isEmpty(shown)) {
                text.append(shown).append('\n');
            }
        }
        // The walk is depth-first, a view's own text before its children's, which follows the
        // layout's child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(visibleText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void start() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // The server starts before any activity so that the first requests find it, and the
            // finally block stops it even when the run fails.
            WebServiceStandIn server = WebServiceStandIn.start(context.getString(R.string.web_service_base_url));
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
                // Resolves, for this package, the activity that the manifest registers for the
                // main action and the launcher category.
                intent.setClassName(context, context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
                Activity screen = null;
                // Each pass builds the activity named by the intent; the loop ends when a pass
                // starts no further activity.
                while (intent != null) {
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
                    // An activity that finished during onCreate, as MainActivity does without
                    // cached credentials, is not brought forward, and screen keeps the last
                    // activity that was.
                    if (!controller.get().isFinishing()) {
                        screen = controller.start().postCreate(null).resume().visible().get();
                    }
                    // Running the main looper for 3000 ms gives background tasks time to deliver
                    // results and start the next activity.
                    runLooper(3000);
                    // Returns null once no more started activities are queued, which ends the
                    // loop.
                    intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                show(screen);
            } finally {
                server.stop();
            }
        }

        private static void runLooper(long milliseconds) throws InterruptedException {
            long end = System.currentTimeMillis() + milliseconds;
            while (System.currentTimeMillis() < end) {
                // idle runs whatever is queued on the main looper, and the short sleep lets worker
                // threads post more work before the next pass.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }

        private static void show(Activity activity) throws Exception {
            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            System.out.print(visibleText(screen));

            // The bitmap takes the decor view's laid-out size, so the picture covers the whole
            // window.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the absolute form is what gets
            // printed.
            File file = new File("target/start-screen.png").getAbsoluteFile();
            try (FileOutputStream output = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Picture of the screen: " + file);
        }
    }
}
