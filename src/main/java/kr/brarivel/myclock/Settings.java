/*
 * Shows one of two screens. With no widget id it shows a home screen that offers update checks,
 * pinning of the two widget shapes and, on Samsung devices, one edit button per cover widget. With
 * a valid id it shows an editor: it loads that widget's preferences, placement, size and stored
 * photo, then puts a scaled live preview above sliders and switches that each call refresh on
 * change. Touches on the preview either pan the photo through the x/y sliders or, after a long
 * press, drag the clock or date. apply saves everything, re-renders the widget and returns
 * RESULT_OK.
 */
package kr.brarivel.myclock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

public class Settings extends Activity {
    /**
     * SELECT_PHOTO is the request code that onActivityResult checks for.
     */
    private static final int GREEN=0xFF173A30, CREAM=0xFFF6F4EC, SELECT_PHOTO=10;
    private int widgetId, width, height;
    private SharedPreferences widgetSettings;
    private ClockWidget.Placement placement;
    /**
     * changedPhoto makes apply write or delete the photo file only when the user picked a new
     * photo or chose the default background.
     */
    private Bitmap image; private boolean changedPhoto, checkingUpdate;

    /**
     * Sets the flag and returns true only when no check is running; later calls return false until
     * finishUpdateCheck clears it.
     */
    boolean startUpdateCheck() { if(checkingUpdate) return false; else checkingUpdate=true; return true; }
    void finishUpdateCheck() { checkingUpdate=false; }
    private FrameLayout preview; private LinearLayout content; private ViewGroup widgetPreview;
    private SeekBar zoom,x,y; private Switch twelve,calendar,dark;
    /**
     * pressed is the clock or date view hit at ACTION_DOWN, or null when the touch missed both;
     * pressedAt times the long press and moving turns true once a drag has begun.
     */
    private View pressed; private long pressedAt; private boolean moving;
    /**
     * touchX/touchY hold the down point in unscaled widget pixels, and touchProgressX/Y hold the
     * slider values at down, so panning is relative to the gesture start.
     */
    private float touchX,touchY,previewScale; private int touchProgressX,touchProgressY;

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The result stays cancelled unless apply replaces it with RESULT_OK.
        widgetId=getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID); setResult(RESULT_CANCELED);
        ScrollView root=new ScrollView(this); root.setBackgroundColor(CREAM);
        // Padding the root by the system insets keeps content clear of the status and navigation
        // bars.
        root.setOnApplyWindowInsetsListener((v,w)->{v.setPadding(w.getSystemWindowInsetLeft(),w.getSystemWindowInsetTop(),w.getSystemWindowInsetRight(),w.getSystemWindowInsetBottom()); return w;});
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); int p=dp(22); content.setPadding(p,p,p,p); root.addView(content); setContentView(root);
        label("나만의시계",30);
        // The update check runs only on a fresh start (savedInstanceState is null), not on
        // recreation. The OPEN_UPDATE action is passed to it as a flag.
        if(widgetId==AppWidgetManager.INVALID_APPWIDGET_ID){home();WidgetUpdateJob.sync(this,false);if(savedInstanceState==null)UpdateCheck.run(this,UpdateCheck.OPEN_UPDATE.equals(getIntent().getAction()));}else editor();
        TextView credit=label(getString(R.string.credit),11);credit.setGravity(Gravity.CENTER);
        try{credit.append("\nv"+getPackageManager().getPackageInfo(getPackageName(),0).versionName);}catch(PackageManager.NameNotFoundException ignored){}
    }

    private void home(){
        if(UpdateCheck.officialPackage(this))button("새 버전 확인",v->UpdateCheck.run(this,true));
        label("홈 화면 빈 곳을 길게 눌러 위젯 메뉴에서 가로형 또는 정사각형을 추가하세요. 추가한 위젯을 누르면 배경과 시계를 편집할 수 있습니다.",16);
        AppWidgetManager manager=AppWidgetManager.getInstance(this);
        if(manager.isRequestPinAppWidgetSupported()){
            button("가로형 추가",v->requestPin(manager,ClockWidget.class));
            button("정사각형 추가",v->requestPin(manager,SquareWidget.class));
        }
        // Each cover widget id gets its own edit button, numbered when there is more than one, and
        // that button reopens this activity on the editor path.
        if(Build.MANUFACTURER.equalsIgnoreCase("samsung")){
            label("커버 화면의 위젯 목록에서 ‘나만의시계 · 커버 화면’을 추가하세요.",14);
            int[] ids=manager.getAppWidgetIds(new ComponentName(this,CoverWidget.class));
            for(int i=0;i<ids.length;i++){
                int id=ids[i];
                button(ids.length==1?"커버 화면 시계 편집":"커버 화면 시계 "+(i+1)+" 편집",v->startActivity(new Intent(this,Settings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,id)));
            }
        }
    }
    private void requestPin(AppWidgetManager manager,Class<?> provider){
        // The toast appears only when the launcher accepted the pin request.
        if(manager.requestPinAppWidget(new ComponentName(this,provider),null,null))Toast.makeText(this,"홈 화면에서 추가를 확인해 주세요.",Toast.LENGTH_SHORT).show();
    }

    private void editor(){
        AppWidgetManager manager=AppWidgetManager.getInstance(this); AppWidgetProviderInfo info=manager.getAppWidgetInfo(widgetId);
        // An unknown id, or a widget owned by another package, ends the activity with the
        // cancelled result.
        if(info==null||!getPackageName().equals(info.provider.getPackageName())){finish();return;}
        // width and height are in dp, since they are later passed through dp(). image is null when
        // no photo file exists or it fails to decode.
        widgetSettings=ClockWidget.prefs(this,widgetId); placement=new ClockWidget.Placement(widgetSettings); int[] size=ClockWidget.size(this,manager,widgetId); width=size[0];height=size[1]; image=BitmapFactory.decodeFile(ClockWidget.photo(this,widgetId).getPath());
        label("위젯 미리보기",17); label("시계 또는 날짜를 길게 누른 채 원하는 위치로 옮기세요.",13);
        preview=new FrameLayout(this);
        // The preview is whichever is narrower: the screen minus a 54 dp margin, or the width that
        // gives a 224 dp tall preview at the widget's aspect ratio. For example, a 320×160 widget
        // asks for 448 dp, so on a 400 dp screen the 346 dp screen limit wins.
        int previewWidth=Math.min(getResources().getDisplayMetrics().widthPixels-dp(54),Math.round(dp(224)*((float)width/height)));
        // The preview is laid out at full widget size and drawn scaled by this ratio.
        previewScale=(float)previewWidth/dp(width);
        LinearLayout.LayoutParams previewParams=new LinearLayout.LayoutParams(previewWidth,Math.round(dp(height)*previewScale)); previewParams.gravity=Gravity.CENTER_HORIZONTAL;
        content.addView(preview,previewParams); preview.setOnTouchListener((v,e)->drag(v,e));
        button("배경 사진 선택",v->selectPhoto()); button("기본 배경으로",v->{image=null;changedPhoto=true;refresh();});
        // The zoom progress is (zoom−1)×50, so a stored 1.5 becomes 25. The x and y fractions from
        // 0 to 1 map to progress 0 to 100.
        zoom=slider("사진 확대",Math.round((widgetSettings.getFloat("zoom",1f)-1f)*50)); x=slider("사진 좌우 위치",Math.round(widgetSettings.getFloat("x",.5f)*100)); y=slider("사진 상하 위치",Math.round(widgetSettings.getFloat("y",.5f)*100));
        twelve=toggle("12시간제 (오전·오후 표시)",widgetSettings.getBoolean("twelve",false)); calendar=toggle("날짜와 요일 표시",widgetSettings.getBoolean("calendar",true)); dark=toggle("검정 글자",widgetSettings.getBoolean("dark",false));
        // The first real refresh happens here, because refresh returns early until dark exists.
        button("위젯에 적용",v->apply(manager)); refresh();
    }

    // A long press on the clock or date moves it; otherwise dragging pans the photo.
    private boolean drag(View panel,MotionEvent event){
        // Touches are ignored until refresh has built the preview.
        if(widgetPreview==null)return false;
        // Dividing by previewScale converts the touch into unscaled widget pixels, the same space
        // bounds() uses.
        int action=event.getActionMasked(); float panelX=event.getX()/previewScale,panelY=event.getY()/previewScale; View target=null;
        if(action==MotionEvent.ACTION_DOWN){
            touchX=panelX;touchY=panelY;touchProgressX=x.getProgress();touchProgressY=y.getProgress();pressedAt=event.getEventTime();moving=false;
            View date=visibleDate(),clock=widgetPreview.findViewById(R.id.clock_text);
            // The date is tested first, so where it overlaps the clock the date wins.
            if(contains(date,panelX,panelY))target=date;else if(contains(clock,panelX,panelY))target=clock;
            // Down is always consumed, and the ScrollView is told not to intercept, so vertical
            // drags don't scroll the page.
            pressed=target; panel.getParent().requestDisallowInterceptTouchEvent(true); return true;
        }
        if(action==MotionEvent.ACTION_MOVE&&pressed!=null){
            // Moves before the long-press timeout do nothing when a view was hit: they neither
            // drag it nor pan the photo.
            if(event.getEventTime()-pressedAt>=ViewConfiguration.getLongPressTimeout()){
                if(!moving)panel.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); moving=true;
                // basis is the view's layout position, with its current translation taken out.
                Rect basis=bounds(pressed); basis.offset(-Math.round(pressed.getTranslationX()),-Math.round(pressed.getTranslationY()));
                View footer=widgetPreview.findViewById(R.id.footer);
                // The translation is the clamped new left minus the layout left. For example, with
                // basis.left 40, a 300 px widget, a 100 px view and a +250 drag, 290 clamps to
                // 200, giving a translation of 160.
                pressed.setTranslationX(clamp(basis.left+panelX-touchX,widgetPreview.getWidth()-basis.width())-basis.left);
                // Vertical movement is limited to the area above the footer.
                pressed.setTranslationY(clamp(basis.top+panelY-touchY,footer.getTop()-basis.height())-basis.top);
            }
        }else if(action==MotionEvent.ACTION_MOVE&&image!=null){
            // The cover scale (the larger ratio, so the photo fills the preview) is multiplied by
            // the zoom factor, which runs from 1 at progress 0 upward.
            float scale=Math.max((float)widgetPreview.getWidth()/image.getWidth(),(float)widgetPreview.getHeight()/image.getHeight())*(zoom.getProgress()/50f+1f);
            float overflowX=image.getWidth()*scale-widgetPreview.getWidth(),overflowY=image.getHeight()*scale-widgetPreview.getHeight();
            // Dragging right lowers x so the photo follows the finger. With 200 px of overflow, a
            // 50 px drag subtracts 25. An axis with almost no overflow is left alone rather than
            // divided by near zero.
            if(overflowX>1f)x.setProgress(touchProgressX-Math.round((panelX-touchX)/overflowX*100f));
            if(overflowY>1f)y.setProgress(touchProgressY-Math.round((panelY-touchY)/overflowY*100f));
        }else if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL){
            // Positions are stored only on UP; CANCEL drops the drag. Either way refresh rebuilds
            // the preview.
            if(moving&&action==MotionEvent.ACTION_UP)rememberPositions();
            if(moving)refresh(); pressed=null;moving=false;panel.getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }
    /**
     * The result is pinned to the range 0 to maximum; a negative maximum yields 0.
     */
    private static float clamp(float value,int maximum){return Math.max(0,Math.min(value,maximum));}
    /**
     * separate_date is used when the current layout has it; otherwise date is.
     */
    private View visibleDate(){View separate=widgetPreview.findViewById(R.id.separate_date);return separate==null?widgetPreview.findViewById(R.id.date):separate;}
    private Rect bounds(View view){
        // This maps the view into widgetPreview coordinates and then adds its translation, so the
        // rect matches where the view is drawn.
        Rect rect=new Rect(0,0,view.getWidth(),view.getHeight());widgetPreview.offsetDescendantRectToMyCoords(view,rect);
        rect.offset(Math.round(view.getTranslationX()),Math.round(view.getTranslationY()));return rect;
    }
    private boolean contains(View view,float x,float y){return view!=null&&view.getVisibility()==View.VISIBLE&&bounds(view).contains((int)x,(int)y);}
    private void rememberPositions(){
        // Heights are measured to the footer top, so the fractions describe the area above it.
        // max(1) avoids dividing by zero before layout.
        Rect clock=bounds(widgetPreview.findViewById(R.id.clock_text));int height=Math.max(1,widgetPreview.findViewById(R.id.footer).getTop());int width=Math.max(1,widgetPreview.getWidth());
        placement.clockX=ClockWidget.fraction(clock.left/(float)width);placement.clockY=ClockWidget.fraction(clock.top/(float)height);
        View date=visibleDate();
        // A hidden date keeps its stored position once placement is free. Before that, it is set
        // just below the clock, aligned to the clock's left.
        if(date!=null&&date.getVisibility()==View.VISIBLE){Rect bounds=bounds(date);placement.dateX=ClockWidget.fraction(bounds.left/(float)width);placement.dateY=ClockWidget.fraction(bounds.top/(float)height);}
        else if(!placement.free){placement.dateX=placement.clockX;placement.dateY=ClockWidget.fraction(clock.bottom/(float)height);}
        placement.free=true;
    }

    private void selectPhoto(){
        Intent pick=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        try{startActivityForResult(pick,SELECT_PHOTO);}catch(ActivityNotFoundException e){Toast.makeText(this,"이 기기에서 사진 선택기를 열 수 없습니다.",Toast.LENGTH_LONG).show();}
    }
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // Other request codes, cancellations and empty results are ignored.
        super.onActivityResult(requestCode,resultCode,data); if(requestCode!=SELECT_PHOTO||resultCode!=RESULT_OK||data==null||data.getData()==null)return;
        try{
            // Downsample so the longer side ends up around 1500 px.
            image=ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(),data.getData()),(d,info,s)->{d.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);int max=Math.max(info.getSize().getWidth(),info.getSize().getHeight());d.setTargetSampleSize(Math.max(1,(max+1499)/1500));});
            // A new photo resets zoom and centres the position. The explicit refresh covers the
            // case where the sliders already held these values.
            changedPhoto=true;zoom.setProgress(0);x.setProgress(50);y.setProgress(50);refresh();
        }catch(IOException|RuntimeException e){Toast.makeText(this,"사진을 열 수 없습니다. 다른 사진을 선택해 주세요.",Toast.LENGTH_LONG).show();}
    }

    private void apply(AppWidgetManager manager){
        if(changedPhoto){
            // AtomicFile writes to a side file and commits only on finishWrite; failWrite discards
            // it, so a failed save keeps the old photo.
            AtomicFile target=new AtomicFile(ClockWidget.photo(this,widgetId));
            // A null image here means the default background was chosen, so the stored photo is
            // removed.
            if(image==null)target.delete();
            else{FileOutputStream stream=null;try{stream=target.startWrite();if(!image.compress(Bitmap.CompressFormat.JPEG,92,stream))throw new IOException();target.finishWrite(stream);}catch(IOException e){target.failWrite(stream);Toast.makeText(this,"사진을 저장하지 못했습니다.",Toast.LENGTH_LONG).show();return;}}
        }
        // These are the inverses of the slider mappings in editor. They run only when any photo
        // write succeeded, since a failure returns before this line.
        placement.save(widgetSettings.edit()).putFloat("zoom",1+zoom.getProgress()/50f).putFloat("x",x.getProgress()/100f).putFloat("y",y.getProgress()/100f).putBoolean("twelve",twelve.isChecked()).putBoolean("calendar",calendar.isChecked()).putBoolean("dark",dark.isChecked()).apply();
        ClockWidget.render(this,manager,widgetId);WidgetUpdateJob.sync(this,true);setResult(RESULT_OK,new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId));finish();
    }

    private void refresh(){
        // refresh is skipped while dark is null, because the controls built earlier trigger it
        // during editor setup.
        if(dark==null)return;Bitmap bitmap=ClockWidget.background(image,width,height,1+zoom.getProgress()/50f,x.getProgress()/100f,y.getProgress()/100f);
        RemoteViews layout=ClockWidget.buildViews(this,widgetSettings,width,height,bitmap,placement,twelve.isChecked(),calendar.isChecked(),dark.isChecked());
        // When the layout id matches the last built one, the existing views are reused. The drag
        // translations are cleared first so the preview shows only what the RemoteViews set.
        if(widgetPreview!=null&&widgetPreview.getId()==R.id.widget&&widgetPreview.getTag()!=null&&widgetPreview.getTag().equals(layout.getLayoutId())){
            widgetPreview.findViewById(R.id.clock_text).setTranslationX(0);widgetPreview.findViewById(R.id.clock_text).setTranslationY(0);
            View date=visibleDate();if(date!=null){date.setTranslationX(0);date.setTranslationY(0);}
            layout.reapply(this,widgetPreview);
        }else{
            // Otherwise the preview is inflated fresh and tagged with its layout id for the next
            // comparison.
            preview.removeAllViews();widgetPreview=(ViewGroup)layout.apply(this,preview);widgetPreview.setTag(layout.getLayoutId());
            // With the pivot at the top-left, the full-size view shrinks into the preview frame
            // from its origin.
            widgetPreview.setPivotX(0);widgetPreview.setPivotY(0);widgetPreview.setScaleX(previewScale);widgetPreview.setScaleY(previewScale);
            preview.addView(widgetPreview,new FrameLayout.LayoutParams(dp(width),dp(height)));
        }
    }

    /**
     * The helpers append to content in call order, so the order of calls in home and editor sets
     * the on-screen order.
     */
    private TextView label(String text,int size){TextView view=new TextView(this);view.setText(text);view.setTextColor(GREEN);view.setTextSize(size);view.setPadding(0,dp(12),0,dp(6));content.addView(view);return view;}
    private void button(String text,View.OnClickListener action){Button button=new Button(this);button.setText(text);button.setAllCaps(false);button.setTextColor(Color.WHITE);button.setBackgroundTintList(ColorStateList.valueOf(GREEN));button.setOnClickListener(action);content.addView(button,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(52)));}
    private SeekBar slider(String description,int progress){
        label(description,14);
        // Every progress change, whether from the user or from code, rebuilds the preview.
        SeekBar bar=new SeekBar(this);bar.setContentDescription(description);bar.setProgress(progress);bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean u){refresh();}public void onStartTrackingTouch(SeekBar b){}public void onStopTrackingTouch(SeekBar b){}});
        content.addView(bar);return bar;
    }
    private Switch toggle(String text,boolean checked){Switch view=new Switch(this);view.setText(text);view.setTextColor(GREEN);view.setChecked(checked);view.setOnCheckedChangeListener((b,c)->refresh());content.addView(view,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48)));return view;}
    /**
     * Converts dp to pixels using the display density, rounded.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
