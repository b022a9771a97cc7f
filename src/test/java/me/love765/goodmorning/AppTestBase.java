package me.love765.goodmorning;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;
import unnamed.PairingManager;

/** Runs each test with the server stand-in and the app's own context. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static StandInServer stand;
    Application app;

    @BeforeClass
    public static void startStandIn() throws Exception {
        stand = StandInServer.start();
    }

    @AfterClass
    public static void stopStandIn() {
        stand.stop();
    }

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // A pairing check thread of an earlier test still polls that test's context.
        PairingManager.running.set(false);
        // The framework's clock starts at the epoch; the app's own code reads the real time.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Lets the main looper run, its clock advancing, while the app's threads work, until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** The rows ListService serves for a list widget, applied as the home screen would. */
    List<View> rows(int widgetId, String kind) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(ListService.class)
                .onGetViewFactory(new Intent().putExtra("kind", kind).putExtra("appWidgetId", widgetId));
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) rows.add(factory.getViewAt(i).apply(app, new FrameLayout(app)));
        return rows;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
