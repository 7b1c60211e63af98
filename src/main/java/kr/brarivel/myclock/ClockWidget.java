/*
 * Renders each clock widget instance from its own per-widget preferences and a stored photo file.
 * render() works out the widget's size in dp, draws the photo crop into a background bitmap and
 * builds RemoteViews: a fixed 3×3 layout grid, or a free layout whose clock and date are moved by
 * padding measured against a locally inflated copy. Lifecycle callbacks redraw instances and pass
 * a flag to WidgetUpdateJob.sync, and onDeleted removes a widget's photo and settings. The square
 * and cover providers reuse this class and differ only in how size() reads their dimensions.
 */
package kr.brarivel.myclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import java.io.File;

public class ClockWidget extends AppWidgetProvider {
    /**
     * Indexed [vertical][horizontal], so both stored indices must be in 0..2.
     */
    private static final int[][] DATE_LAYOUTS =
        {{R.layout.date_00, R.layout.date_01, R.layout.date_02},
         {R.layout.date_10, R.layout.date_11, R.layout.date_12},
         {R.layout.date_20, R.layout.date_21, R.layout.date_22}};

    /**
     * Each widget id gets its own preferences file, so settings for different instances never mix.
     */
    static SharedPreferences prefs(Context context, int widgetId) {
        return context.getSharedPreferences("clock_" + widgetId, Context.MODE_PRIVATE);
    }

    static File photo(Context context, int widgetId) {
        return new File(context.getFilesDir(), "photo_" + widgetId + ".jpg");
    }

    /**
     * Scales the photo to cover the whole target, then zooms. Offsets from 0 to 1 slide the
     * overflow: 0 aligns the left/top edge and 0.5 centres. Example: a 1000×1000 photo into
     * 500×230 gives scale max(0.5, 0.23) = 0.5, so 500×500, and top = (230 − 500) × 0.5 = −135.
     */
    static void drawPhoto(Canvas canvas, Bitmap photo, int width, int height, float zoom, float offsetX, float offsetY) {
        // Filled first so a missing photo, or an uncovered edge after zoom below 1, still shows a
        // solid colour.
        canvas.drawColor(0xFF173A30);
        if (photo == null) {
            return;
        }
        float scale = Math.max((float) width / photo.getWidth(), (float) height / photo.getHeight());
        scale *= zoom;
        float scaledWidth = photo.getWidth() * scale;
        float scaledHeight = photo.getHeight() * scale;
        float left = (width - scaledWidth) * offsetX;
        float top = (height - scaledHeight) * offsetY;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(photo, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), paint);
    }

    static float timeSize(int widgetWidth, int widgetHeight, boolean twelveHour) {
        // Fits the width and height limits, clamps to 18–62, then shrinks. Example 250×115 dp:
        // min(61.9, 43.3) = 43.3, × 0.8 ≈ 34.6 sp, or ≈ 27.0 in 12-hour mode, which leaves room
        // for the AM/PM marker.
        float fitted = Math.max(18f, Math.min(62f, Math.min((widgetWidth - 24) / 3.65f, (widgetHeight - 12) * 0.42f)));
        return fitted * 0.8f * (twelveHour ? 0.78f : 1f);
    }

    static int creditSize(int widgetWidth) { return widgetWidth < 220 ? 7 : 8; }

    /**
     * Returns {width, height} in dp, read from the launcher's size options.
     */
    static int[] size(Context context, AppWidgetManager manager, int widgetId) {
        Bundle options = manager.getAppWidgetOptions(widgetId);
        boolean landscape = context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
        AppWidgetProviderInfo widget = manager.getAppWidgetInfo(widgetId);
        // A missing provider info yields "", which counts as neither square nor cover.
        String provider = widget == null ? "" : widget.provider.getClassName();
        boolean square = provider.equals(SquareWidget.class.getName());
        boolean cover = provider.equals(CoverWidget.class.getName());
        if (cover) {
            int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 352);
            int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 339);
            // Zero as well as absent values fall back to the cover defaults.
            return new int[] {width > 0 ? width : 352, height > 0 ? height : 339};
        }
        // In landscape the widget is widest and shortest, so max width and min height are used. In
        // portrait it is min width and max height.
        int width = Math.max(110, options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
            : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, square ? 115 : 250));
        int height = Math.max(72, options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
            : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 115));
        return new int[] {width, height};
    }

    // 위젯 비율에 맞춰 긴 변이 500px인 배경 비트맵을 만든다.
    static Bitmap background(Bitmap photo, int widgetWidth, int widgetHeight, float zoom, float x, float y) {
        int size = 500;
        // Example 250×115 dp: width = 500 and height = round(500 × 0.46) = 230.
        int width = Math.round(size * Math.min(1f, (float) widgetWidth / widgetHeight));
        int height = Math.round(size * Math.min(1f, (float) widgetHeight / widgetWidth));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawPhoto(new Canvas(bitmap), photo, width, height, zoom, x, y);
        return bitmap;
    }

    /**
     * Converts dp to px with the display density. For example, 250 dp at density 2.75 gives 688
     * px.
     */
    static int pixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    static float fraction(float value) { return Math.max(0f, Math.min(1f, value)); }

    /**
     * Free-position coordinates are fractions of the widget size. save() only stages the values on
     * the caller's editor, so the caller must still commit or apply it.
     */
    static final class Placement {
        boolean free;
        float clockX, clockY, dateX, dateY;

        Placement(SharedPreferences prefs) {
            free = prefs.getBoolean("freePosition", false);
            clockX = prefs.getFloat("clockX", 0f);
            clockY = prefs.getFloat("clockY", 0f);
            dateX = prefs.getFloat("freeDateX", 0f);
            dateY = prefs.getFloat("freeDateY", 0f);
        }

        Editor save(Editor editor) {
            return editor.putBoolean("freePosition", free)
                .putFloat("clockX", clockX).putFloat("clockY", clockY)
                .putFloat("freeDateX", dateX).putFloat("freeDateY", dateY);
        }
    }

    // 설정값에 따라 위젯의 RemoteViews를 구성한다.
    static RemoteViews buildViews(Context context, SharedPreferences prefs, int widgetWidth, int widgetHeight,
                                  Bitmap photo, Placement placement,
                                  boolean twelveHour, boolean calendar, boolean dark) {
        // Wide widgets (at least 1.4 times as wide as tall) default to column 2, and others
        // default to the centre column.
        int defaultHorizontal = widgetWidth >= widgetHeight * 1.4 ? 2 : 1;
        int horizontal = prefs.getInt("horizontal", defaultHorizontal);
        int vertical = prefs.getInt("vertical", 1);
        RemoteViews views = new RemoteViews(context.getPackageName(),
            placement.free ? R.layout.clock_free : CLOCK_LAYOUTS[vertical][horizontal]);
        views.setImageViewBitmap(R.id.photo, photo);
        // The same pattern goes to both TextClock setters, so the device's 24-hour setting never
        // changes which format is shown.
        String format = twelveHour ? "a h:mm" : "HH:mm";
        views.setCharSequence(R.id.time, "setFormat12Hour", format);
        views.setCharSequence(R.id.time, "setFormat24Hour", format);
        int dateHorizontal = prefs.getInt("dateHorizontal", horizontal);
        int dateVertical = prefs.getInt("dateVertical", vertical);
        // The date stays inside the clock layout only when it shares the clock's cell. Otherwise a
        // separate date layout is placed into date_slot.
        boolean dateDocked = dateHorizontal == horizontal && dateVertical == vertical;
        views.setViewVisibility(R.id.date, calendar && (placement.free || dateDocked) ? View.VISIBLE : View.GONE);
        // 고정 배치에서는 날짜 슬롯을 비운 뒤 필요할 때만 다시 채운다.
        if (!placement.free) views.removeAllViews(R.id.date_slot);
        int textColor = dark ? Color.BLACK : Color.WHITE;
        views.setTextColor(R.id.time, textColor);
        views.setTextColor(R.id.date, textColor);
        // The free layout shows its own date view, so the separate date host is only used in grid
        // mode.
        if (!placement.free && calendar && !dateDocked) {
            RemoteViews dateHost = new RemoteViews(context.getPackageName(),
                DATE_LAYOUTS[dateVertical][dateHorizontal]);
            dateHost.setTextColor(R.id.separate_date, textColor);
            views.addView(R.id.date_slot, dateHost);
        }
        views.setTextColor(R.id.seconds, textColor);
        views.setTextColor(R.id.credit, textColor);
        float timeSize = timeSize(widgetWidth, widgetHeight, twelveHour);
        views.setTextViewTextSize(R.id.time, TypedValue.COMPLEX_UNIT_SP, timeSize);
        // Seconds are drawn at a third of the time size so they scale with it.
        views.setTextViewTextSize(R.id.seconds, TypedValue.COMPLEX_UNIT_SP, timeSize / 3f);
        views.setTextViewTextSize(R.id.credit, TypedValue.COMPLEX_UNIT_SP, creditSize(widgetWidth));
        // The update label is one sp larger than the credit line.
        views.setTextViewTextSize(R.id.widget_update, TypedValue.COMPLEX_UNIT_SP, creditSize(widgetWidth) + 1);
        // 마지막 캐시 버전이 설치본보다 높으면 '업데이트' 라벨 표시.
        String credit = context.getString(R.string.credit);
        boolean updateAvailable = false;
        try {
            PackageInfo current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            credit += "  ·  v" + current.versionName;
            // If the package lookup fails, the credit lacks a version and the update label stays
            // hidden.
            updateAvailable = UpdateCheck.cachedVersion(context) > current.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException ignored) {}
        views.setTextViewText(R.id.credit, credit);
        views.setViewVisibility(R.id.widget_update, updateAvailable ? View.VISIBLE : View.GONE);
        if (placement.free) {
            // 위젯 크기를 dp→px로 환산해 실제 크기로 측정한 뒤, 비율 좌표를 패딩으로 바꾼다.
            int widgetWidthPx = pixels(context, widgetWidth);
            int widgetHeightPx = pixels(context, widgetHeight);
            // A local copy is inflated and measured at the exact widget size in px. Clamping needs
            // the real sizes of the clock and date content.
            View measured = views.apply(context, new FrameLayout(context));
            measured.measure(
                View.MeasureSpec.makeMeasureSpec(widgetWidthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(widgetHeightPx, View.MeasureSpec.EXACTLY));
            int clockLayerHeight = measured.findViewById(R.id.clock_layer).getMeasuredHeight();
            setPosition(views, measured, R.id.clock_layer, R.id.clock_text,
                placement.clockX, placement.clockY, widgetWidthPx, clockLayerHeight);
            // The date layer also uses the clock layer's height as its vertical range.
            setPosition(views, measured, R.id.date_layer, R.id.date,
                placement.dateX, placement.dateY, widgetWidthPx, clockLayerHeight);
        }
        return views;
    }

    private static final int[][] CLOCK_LAYOUTS =
        {{R.layout.clock_00, R.layout.clock_01, R.layout.clock_02},
         {R.layout.clock_10, R.layout.clock_11, R.layout.clock_12},
         {R.layout.clock_20, R.layout.clock_21, R.layout.clock_22}};

    /**
     * Turns fractional coordinates into left/top padding on the layer. Clamping keeps the content
     * inside the widget. Example: x = 0.9, width 700 px, content 200 px wide: left = 630, clamped
     * to 500.
     */
    private static void setPosition(RemoteViews views, View measuredRoot, int layer, int content,
                                    float x, float y, int widgetWidth, int layerHeight) {
        View target = measuredRoot.findViewById(content);
        int left = Math.round(fraction(x) * widgetWidth);
        int top = Math.round(fraction(y) * layerHeight);
        left = Math.min(left, Math.max(0, widgetWidth - target.getMeasuredWidth()));
        top = Math.min(top, Math.max(0, layerHeight - target.getMeasuredHeight()));
        views.setViewPadding(layer, left, top, 0, 0);
    }

    static void render(Context context, AppWidgetManager manager, int widgetId) {
        int[] size = size(context, manager, widgetId);
        SharedPreferences prefs = prefs(context, widgetId);
        float zoom = prefs.getFloat("zoom", 1f);
        float x = prefs.getFloat("x", .5f);
        float y = prefs.getFloat("y", .5f);
        // decodeFile gives null when no photo exists, and background() then draws the plain
        // colour.
        Bitmap original = BitmapFactory.decodeFile(photo(context, widgetId).getPath());
        Bitmap crop = background(original, size[0], size[1], zoom, x, y);
        // The full-size photo is only needed to draw the crop, so it is recycled. The smaller crop
        // is what goes into RemoteViews.
        if (original != null) original.recycle();
        RemoteViews views = buildViews(context, prefs, size[0], size[1], crop, new Placement(prefs),
            prefs.getBoolean("twelve", false), prefs.getBoolean("calendar", true),
            prefs.getBoolean("dark", false));
        // Using the widget id as the request code keeps one widget's settings intent from
        // overwriting another's.
        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, widgetId,
            new Intent(context, Settings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        views.setOnClickPendingIntent(R.id.widget_update, PendingIntent.getActivity(context, widgetId,
            new Intent(context, Settings.class).setAction(UpdateCheck.OPEN_UPDATE),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(widgetId, views);
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) render(context, manager, id);
        // sync is skipped when the update carries no ids.
        if (ids.length > 0) {
            WidgetUpdateJob.sync(context, true);
        }
    }

    @Override public void onReceive(Context context, Intent intent) {
        // super runs first so the standard dispatch to onUpdate, onDeleted and the other callbacks
        // still happens.
        super.onReceive(context, intent);
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // After the app is replaced, every instance of all three providers is redrawn.
            refreshAll(context);
            WidgetUpdateJob.sync(context, true);
        }
    }

    @Override public void onDisabled(Context context) {
        // Called when the last instance of a provider is removed, and passes false to
        // WidgetUpdateJob.sync.
        WidgetUpdateJob.sync(context, false);
    }

    // 모든 위젯 종류의 인스턴스를 다시 그린다.
    static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : new Class<?>[]
                {ClockWidget.class, SquareWidget.class, CoverWidget.class}) {
            for (int id : manager.getAppWidgetIds(new ComponentName(context, provider))) {
                render(context, manager, id);
            }
        }
    }

    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        // Any size change redraws the widget so the crop, text sizes and positions match the new
        // dimensions.
        render(context, manager, id);
    }

    @Override public void onDeleted(Context context, int[] ids) {
        for (int id : ids) {
            // Deletes the per-widget photo and clears its preferences so a reused id starts from
            // defaults.
            photo(context, id).delete();
            prefs(context, id).edit().clear().apply();
        }
    }
}
