/*
 * Helpers that play the launcher and the release server for the tests and for Start. launcher()
 * installs the three providers and must run before place(). place() binds an id with exact size
 * options and sends the update broadcast. The update server serves manifests that publish() writes
 * into a folder. The view helpers search a view tree by visible text and click it, then run the
 * main looper. Then the effects of the click can be asserted right away.
 */
package kr.brarivel.myclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.UpdateServer;

/** The launcher's and the release server's part, for the tests and the start. */
final class Host {
    private Host() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A launcher that has the app's three providers and supports pinning. */
    static ShadowAppWidgetManager launcher() {
        // Takes the shadow of the application's manager, so every helper here and the app share
        // one launcher.
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app()));
        launcher.setAllowedToBindAppWidgets(true);
        launcher.setRequestPinAppWidgetSupported(true);
        // Only the three providers are installed, so ids bound to any other component are foreign
        // to the app.
        for (Class<?> provider : new Class<?>[] {ClockWidget.class, SquareWidget.class, CoverWidget.class}) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(app(), provider);
            launcher.addInstalledProvider(info);
        }
        return launcher;
    }

    /** Binds widget id to the provider with these size options and sends the provider the update. */
    static int place(Class<? extends ClockWidget> provider, int id, Bundle options) {
        // Binding stores the options; the update sent right after makes the provider draw at that
        // size.
        AppWidgetManager.getInstance(app()).bindAppWidgetIdIfAllowed(id, new ComponentName(app(), provider), options);
        // Returns the id so that placeEach can gather all the ids in one array.
        send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        return id;
    }

    /** Places one widget of each provider at its default size: ids 1 (wide), 2 (square) and 3 (cover). */
    static int[] placeEach() {
        return new int[] {place(ClockWidget.class, 1, size(250, 115)), place(SquareWidget.class, 2, size(115, 115)),
            place(CoverWidget.class, 3, size(352, 339))};
    }

    /** Starts Settings from the launcher, as a tap on the app's icon does. */
    static Settings launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(new ComponentName(app(), Settings.class));
        return Robolectric.buildActivity(Settings.class, launcher).setup().get();
    }

    static Bundle size(int width, int height) {
        // The min and max values are set the same, so the widget's size is the same in either
        // orientation.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        return options;
    }

    /** Delivers a widget broadcast to a new instance of the provider, as the system does. */
    static void send(Class<? extends ClockWidget> provider, Intent intent) {
        try {
            // A new provider instance per broadcast, as the system creates one. A reflection
            // failure becomes an AssertionError, so the test fails.
            provider.getConstructor().newInstance().onReceive(app(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static HttpsServer serve(Path folder) throws Exception {
        return UpdateServer.start(folder, Path.of("target/update-server.p12"));
    }

    /** Puts release manifests at UpdateCheck's API and static addresses; null leaves one out. */
    static void publish(Path folder, String api, String fallback) throws Exception {
        write(folder.resolve("api/apps/version"), api);
        write(folder.resolve("downloads/myclock-version.json"), fallback);
    }

    static String manifest(int code, String apkUrl) {
        // The version name is "1." plus the code, so manifest(2, ...) is shown as v1.2; schema 1
        // and the app's own package name make the manifest valid.
        return "{\"schema\":1,\"packageName\":\"kr.brarivel.myclock\",\"versionCode\":" + code
            + ",\"versionName\":\"1." + code + "\",\"apkUrl\":\"" + apkUrl + "\",\"notes\":\"시계 글꼴 개선\"}";
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        // Null deletes a file left by an earlier publish, so that address no longer serves a
        // manifest.
        if (text == null) Files.deleteIfExists(file); else Files.writeString(file, text);
    }

    /** Waits for the app's background checks and runs what they posted to the main thread. */
    static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits up to 20 s for each thread whose name starts with "myclock-", then idles the
            // main looper, so callbacks posted by those threads have run.
            if (thread.getName().startsWith("myclock-")) thread.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap photo(View widget) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.photo)).getDrawable()).getBitmap();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only a TextView's own visibility is checked, so visible texts inside a hidden group are
        // still collected; the order is a depth-first walk.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static View find(View view, String text) {
        // Depth-first; the first TextView whose full text matches wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), text).performClick();
        // Runs what the click posted, such as toasts, started activities and a rebuilt preview.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
