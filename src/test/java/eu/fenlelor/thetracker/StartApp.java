/*
 * Starts the app from its manifest launcher intent on a Robolectric device that has a phone ID and
 * the Play services package. It then prints a one-line summary of the main screen and writes the
 * screen's rendering to a PNG file. Unlike AppTestBase, it grants no permissions and does not
 * enable GPS. The NATIVE graphics mode makes draw produce real pixels, so the saved image shows
 * the laid-out screen.
 */
package eu.fenlelor.thetracker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, from the manifest's launcher activity, prints what the main
 * screen shows and saves a screenshot to target/main-screen.png. Run by name (see README); it is
 * not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // the device: an IMEI, and Google Play services installed
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setDeviceId("356938035643809");
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);

        // The intent is resolved through the package manager from the manifest, so the run follows
        // whichever activity is declared as launcher instead of naming it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The unchecked cast relies on the launcher component being an Activity subclass.
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();

        ToggleButton toggle = activity.findViewById(R.id.toggleButtonLocation);
        TextView message = activity.findViewById(R.id.textViewMessage);
        System.out.println("screen: " + activity.getClass().getSimpleName()
                + ", switch " + (toggle.isChecked() ? "on" : "off") + ", message \"" + message.getText() + "\"");

        // The decor view covers the whole window, and its size is known only after setup has laid
        // it out.
        View screen = activity.getWindow().getDecorView();
        // ARGB_8888 keeps full colour; PNG is lossless, so the quality argument of 100 has no
        // effect.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist, or FileOutputStream throws.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
