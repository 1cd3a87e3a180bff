/*
 * The device for the README's start command (mvn -Pstart test); not a test, and run by nothing
 * else. It starts the stand-in backend of stubs/backend with its example data, launches the
 * manifest's launcher activity under Robolectric and does the device's part only: it reports the
 * screen's sound loaded and opens each screen the app starts. Then it prints the screen the app
 * reached (activity and visible texts) and draws it into target/screen.png.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        String port = System.getProperty("backend.port");
        Process backend = new ProcessBuilder("python3", "stubs/backend/server.py", port,
                "stubs/backend/example.json").inheritIO().start();
        try {
            for (int i = 0; !listening(Integer.parseInt(port)); i++) {
                if (i == 100)
                    throw new IllegalStateException("the backend did not start");
                Thread.sleep(50);
            }
            Application app = RuntimeEnvironment.getApplication();
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = null;
            while (next != null) {
                screen = open(next);
                next = nextStarted(app);
            }
            System.out.println("Screen: " + screen.getClass().getName());
            printTexts(screen.getWindow().getDecorView());
            View root = screen.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        } finally {
            backend.destroy();
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens a screen as the device does, its sound reported loaded. */
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        for (Field field : type.getDeclaredFields())
            if (field.getType() == SoundPool.class) {
                field.setAccessible(true);
                for (Field sound : Class.forName(type.getPackage().getName() + ".R$raw").getFields())
                    try {
                        shadowOf((SoundPool) field.get(screen)).notifyResourceLoaded(sound.getInt(null), true);
                    } catch (IllegalArgumentException notLoadedByThisScreen) {
                    }
            }
        return screen;
    }

    /** The next screen the app starts within three seconds, or null. */
    private static Intent nextStarted(Application app) throws Exception {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(20);
        }
        return null;
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
