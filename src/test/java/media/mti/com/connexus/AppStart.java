/*
 * Runs as a manual start-up demo rather than a check: the test asserts nothing and only prints to
 * standard output and writes an image file.
 */
package media.mti.com.connexus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import connexus.stubs.ServiceStub;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README: "Start the app"): starts the service stand-ins of
 * stubs/ on 127.0.0.1, points connexus.server at them, opens MainActivity, prints the texts that
 * the screen shows and writes target/home.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Walks the view tree depth first; a view that is not VISIBLE is skipped together with all its
     * children.
     */
    static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }

    @Test
    public void start() throws Exception {
        // stub.port defaults to 8086 when the property is unset.
        ServiceStub stub = new ServiceStub(Integer.getInteger("stub.port", 8086), Paths.get("stubs/stub-data.txt"));
        stub.Start();
        // The property is set before MainActivity is built, so the app sees the stub's address
        // from the start.
        System.setProperty("connexus.server", stub.Address());
        System.out.println("Service stand-ins at " + stub.Address());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        System.out.println("MainActivity shows:");
        printTexts(root);
        // Sized from the decor view after setup() has run the activity's lifecycle and laid it
        // out.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        // The stub is stopped only if nothing earlier threw.
        stub.Stop();
    }
}
