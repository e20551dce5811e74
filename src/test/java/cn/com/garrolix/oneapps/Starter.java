/*
 * Runs one launch of the app under Robolectric. It starts TestEnv's server, builds the launcher
 * activity, then builds each activity the app starts in turn, until no new screen opens for three
 * seconds. After that it walks the last screen's view tree and prints the shown texts and the
 * hints of empty fields. Finally it draws the decor view into a PNG file at the path given by the
 * starter.png property.
 */
package cn.com.garrolix.oneapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a user does: the stand-in server, then the launcher activity under Robolectric, following the
 * screens it opens; prints the screen that shows and its visible texts and saves a screenshot.
 * Run: mvn -o -q test -Dtest=Starter -Dsurefire.failIfNoSpecifiedTests=false [-Dstarter.png=target/starter.png]
 */
@RunWith(RobolectricTestRunner.class)
public class Starter {
    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + TestEnv.startServer());
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's main launcher activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // follow the screens the app opens until none opens for 3 s
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 3000; ) {
            if (intent != null) {
                // The class comes from the intent's component, so only explicit intents are
                // followed. setup() takes the activity through create, start and resume, and
                // visible() attaches its window so the views get laid out with a size.
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
                System.out.println("Screen opened: " + screen.getClass().getSimpleName());
                // Each new screen restarts the quiet window. For example, a screen that opens
                // another after 2 s keeps the loop going until 3 s after the second one opens.
                quietSince = System.currentTimeMillis();
            }
            // Moves the main looper's clock on by 100 ms, which runs posted delays such as screen
            // timers. The real 20 ms sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // Takes the next activity start that the shadow application has recorded, or null if
            // there was none since the last check.
            intent = shadowOf(app).getNextStartedActivity();
        }
        // screen is the last activity built, and the printout and screenshot are taken from it.
        View root = screen.getWindow().getDecorView();
        System.out.println("Showing: " + screen.getClass().getName());
        printTexts(root);
        // Width and height come from the layout done after visible(). A zero size would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The default is target/starter.png. mkdirs is called on the absolute path's parent, so a
        // relative path still gets its folders made.
        File png = new File(System.getProperty("starter.png", "target/starter.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and skips any subtree whose view isShown reports as hidden (that
     * check also covers ancestors). A TextView with text prints its text, and buttons count too,
     * since they extend TextView. An empty EditText prints its hint in brackets, for example "
     * EditText: [Password]".
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println("  " + view.getClass().getSimpleName() + ": [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
