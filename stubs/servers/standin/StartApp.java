/*
 * The start command (README): plays the installer and the device for the app in Robolectric, with both
 * stand-in servers up. It signs the package and grants the manifest's permissions, reports Wi-Fi as connected, starts the
 * manifest's launcher activity, lets the start page fade and the update check run, then prints the
 * screen's text, the update dialog the app opened, and what the servers received, and writes
 * screenshots under target/. Run: mvn -B test -Dtest=standin.StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        UpdateServer updateServer = UpdateServer.start(30001);
        Collector collector = Collector.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PackageManager pm = app.getPackageManager();
            shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[]{new Signature("0102")};
            shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

            Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
            Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            Intent dialogIntent = null;
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                    && (dialogIntent == null || collector.records().isEmpty() || collector.userInfos().isEmpty()); ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Intent started = shadowOf(app).getNextStartedActivity();
                if (started != null && started.getComponent() != null
                        && !started.getComponent().getClassName().equals(main.getClass().getName())) {
                    dialogIntent = started;
                }
                Thread.sleep(100);
            }

            System.out.println("=== Screen: " + main.getClass().getName());
            printText(main.getWindow().getDecorView());
            screenshot(main, "start-screen.png");
            if (dialogIntent != null) {
                Activity dialog = Robolectric.buildActivity(Class.forName(dialogIntent.getComponent().getClassName())
                        .asSubclass(Activity.class), dialogIntent).setup().get();
                System.out.println("=== Opened by the app: " + dialog.getClass().getName());
                printText(dialog.getWindow().getDecorView());
                screenshot(dialog, "start-update-dialog.png");
            } else {
                System.out.println("=== The app opened no other screen");
            }
            System.out.println("=== Update server received:");
            for (String line : updateServer.received()) {
                System.out.println(line);
            }
            System.out.println("=== Collector received:");
            for (Collector.Received received : collector.received()) {
                System.out.println(received);
            }
        } finally {
            updateServer.stop();
            collector.stop();
        }
    }

    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screenshot: " + file.getPath());
    }
}
