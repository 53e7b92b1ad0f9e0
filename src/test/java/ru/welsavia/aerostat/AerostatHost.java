package ru.welsavia.aerostat;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import loopback.LoopbackServer;
import ru.welsavia.aerostat.player.PodcastPlayerService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric hosts the app, which starts from its launcher activity.
 * This class does the host's part only: it serves the sample show data on loopback, points the
 * Firebase stand-in at it, hands the activity the player service it binds to, lets the list load
 * and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AerostatHost {

    @Test
    public void start() throws Exception {
        try (LoopbackServer server = new LoopbackServer(new File("stubs/server/data"))) {
            System.setProperty("firebase.database.url", server.getBaseUrl());
            Application context = RuntimeEnvironment.getApplication();
            // the system's part: the player service the activity binds to
            PodcastPlayerService service = Robolectric.buildService(PodcastPlayerService.class).create().get();
            shadowOf(context).setComponentNameAndServiceForBindService(
                    new ComponentName(context, PodcastPlayerService.class), service.onBind(new Intent()));
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            RecyclerView list = activity.findViewById(R.id.fr_recycler_view);
            for (int i = 0; i < 500 && list.getChildCount() == 0; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            }
            System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                View item = list.getChildAt(i);
                System.out.println(text(item, R.id.item_show_number) + "  " + text(item, R.id.item_show_title)
                        + "  " + text(item, R.id.item_show_subtitle));
            }
        }
    }

    private static CharSequence text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText();
    }
}
