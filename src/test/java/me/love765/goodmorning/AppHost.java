/*
 * The start command: runs the app under Robolectric, its host, against the server stand-in.
 *   mvn -q test -Dtest=AppHost [-Dserver] [-Dopen=Activity] [-Dextras=k=v,k=v] [-Ddata=uri] [-Dgiven=file.json]
 *       [-Dportrait=file.png] [-Dlinked]
 * It starts the stand-in (given=file: JSON data handed to it first; portrait=file: the image it
 * serves as the secretary's custom portrait), saves its address as the server when -Dserver is
 * set, links the phone and runs the app's sync when -Dlinked is set, then opens Launcher as a
 * tap on the icon would (or the named
 * activity with the given string extras and data), follows each activity that starts, prints which
 * screen is open with its visible texts and writes a PNG of each under target/screens/.
 *   mvn -q test -Dtest=AppHost -Dwidget=Chat -Dstate=state.json [-Dsize=300x200] [-Dlinked]
 * instead draws that widget (Widgets$<name>) from the stored state the file gives, as the home
 * screen would: its RemoteViews applied at the size in dp with its list rows below it, into
 * target/screens/widget-<name>.png; -Dlinked links the phone and syncs first (the state file, when
 * given, then replaces the synced state).
 */
package me.love765.goodmorning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInServer;
import unnamed.ServerApi;
import unnamed.SyncHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void run() throws Exception {
        StandInServer stand = StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        String given = System.getProperty("given");
        if (given != null) stand.give(new JSONObject(new String(Files.readAllBytes(new File(given).toPath()), "UTF-8")));
        if (System.getProperty("portrait") != null) stand.portrait = Files.readAllBytes(new File(System.getProperty("portrait")).toPath());
        if (System.getProperty("server") != null || System.getProperty("linked") != null) ServerApi.storeServer(app, stand.origin);
        if (System.getProperty("linked") != null) {
            stand.tokens.put("host", "00112233aabbccdd");
            ServerApi.storeToken(app, "host");
            SyncHelper.runSync(app);
        }
        System.out.println("stand-in: " + stand.origin);
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Launcher.class.getName());
        String open = System.getProperty("open");
        if (open != null) {
            next = new Intent().setClassName(app, getClass().getPackage().getName() + "." + open);
            String extras = System.getProperty("extras", "");
            for (String pair : extras.split(",")) if (pair.contains("=")) next.putExtra(pair.split("=", 2)[0], pair.split("=", 2)[1]);
            if (System.getProperty("data") != null) next.setData(Uri.parse(System.getProperty("data")));
        }
        File screens = new File("target/screens");
        screens.mkdirs();
        if (System.getProperty("widget") != null) {
            drawWidget(app, System.getProperty("widget"), screens);
            stand.stop();
            return;
        }
        for (int n = 1; next != null && n <= 12; n++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            settle();
            String name = String.format("%02d-%s", n, type.getSimpleName());
            List<String> texts = new ArrayList<>();
            View root = activity.getWindow().getDecorView();
            collect(root, texts);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
                root = dialog.getWindow().getDecorView();
                collect(root, texts);
            }
            System.out.println("screen " + name + (activity.isFinishing() ? " (finished)" : ""));
            for (String text : texts) System.out.println("  " + text);
            draw(root, new File(screens, name + ".png"));
            next = shadowOf(app).getNextStartedActivity();
        }
        stand.stop();
    }

    static void drawWidget(Application app, String name, File screens) throws Exception {
        if (System.getProperty("state") != null)
            SyncHelper.writeSummary(app, new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("state")).toPath()), "UTF-8")));
        String[] size = System.getProperty("size", "300x200").split("x");
        float density = app.getResources().getDisplayMetrics().density;
        int width = Math.round(Integer.parseInt(size[0]) * density), height = Math.round(Integer.parseInt(size[1]) * density);
        Class<? extends AlarmScheduler> type = Class.forName(AppHost.class.getPackage().getName() + ".Widgets$" + name)
                .asSubclass(AlarmScheduler.class);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(type, R.layout.widget_list);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, Integer.parseInt(size[0]));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, Integer.parseInt(size[0]));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, Integer.parseInt(size[1]));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, Integer.parseInt(size[1]));
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        LinearLayout screen = new LinearLayout(app);
        screen.setOrientation(LinearLayout.VERTICAL);
        FrameLayout host = new FrameLayout(app);
        host.addView(type.getDeclaredConstructor().newInstance().draw(app, id).apply(app, host));
        screen.addView(host, new LinearLayout.LayoutParams(width, height));
        String kind = java.util.Map.of("Briefing", "briefing", "News", "news", "Today", "today", "Week", "week",
                "Checklist", "checklist").get(name);
        if (kind != null) {
            RemoteViewsService.RemoteViewsFactory rows = new ListService() {
                { attachBaseContext(app); }
            }.onGetViewFactory(new Intent().putExtra("kind", kind).putExtra("appWidgetId", id));
            rows.onDataSetChanged();
            // No adapter is bound here, so the empty view is shown only as a home screen would.
            if (rows.getCount() > 0) host.findViewById(R.id.empty).setVisibility(View.GONE);
            for (int i = 0; i < rows.getCount(); i++)
                screen.addView(rows.getViewAt(i).apply(app, screen), new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        collect(screen, texts);
        System.out.println("widget " + name);
        for (String text : texts) System.out.println("  " + text);
        draw(screen, new File(screens, "widget-" + name + ".png"));
    }

    /** Runs what the main looper has while the app's threads finish their work. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) texts.add("[web] " + ((WebView) view).getUrl());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    static void draw(View root, File file) throws Exception {
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        // Views drawn unattached have not run their state's drawable transitions (a ticked check box).
        root.jumpDrawablesToCurrentState();
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
