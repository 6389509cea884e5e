/*
 * Map view backed by a TextureView, running its own looper thread named "ymm-main" and forwarding
 * surface, size and touch events to a MapController. When the surface texture becomes available,
 * the thread is started once and the UI thread spins until its handler exists, then rendering
 * starts. Repaint requests set the shared invalidate flag and post message code 0. doRepaint draws
 * the map and sorted overlays only when that flag is set, then schedules code 0 again. The
 * volatile flags paused, running and surfaceDestroyed are written from surface callbacks and read
 * on the render thread.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import ru.yandex.ad;
import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.Point;

public final class MapTextureView extends TextureView implements TextureView.SurfaceTextureListener, Runnable, MapViewInterface {
    /**
     * Integer message codes waiting for the handler; processDelayedMessages sends them in list
     * order and then empties the list.
     */
    private ArrayList delayedMessages;
    private Handler handler;
    private MapController mMapController;
    private MapView mParentViewGroup;
    private int mHeight;
    private int mWidth;
    private Thread mainThread;
    public boolean mapMoved;
    /**
     * True from construction until a surface is available and again after it is destroyed;
     * doRepaint checks it so it never locks a canvas on a dead surface.
     */
    volatile boolean surfaceDestroyed;
    public Point bufPoint;
    public PointF bufPointF;
    public static final int MSG_NONE = -1;
    public static final int MSG_REPAINT = 0;
    public static final int MSG_QUIT = 1;
    boolean findTownWarningWasShown;
    int notifiedNewsId;
    volatile boolean paused;
    volatile boolean running;
    boolean firstRun;
    /**
     * Dirty flag: set by notifyRepaint or by the tiled surface, cleared when a frame is drawn or
     * the surface is gone.
     */
    boolean invalidate;


    private boolean isInvalidate() {
        return invalidate;
    }

    public void setInvalidate(boolean flag)
    {
        invalidate = flag;
    }

    public MapTextureView(Context context, MapView mapView)
    {
        super(context);
        mWidth = 0;
        mHeight = 0;
        bufPoint = new Point();
        bufPointF = new PointF();
        invalidate = false;
        init(context, mapView);
    }

    public MapTextureView(Context context, AttributeSet attributeset, MapView mapView)
    {
        super(context, attributeset);
        mWidth = 0;
        mHeight = 0;
        bufPoint = new Point();
        bufPointF = new PointF();
        invalidate = false;
        init(context, mapView);
    }

    /**
     * Starts paused with surfaceDestroyed true, so nothing is posted or drawn until
     * onSurfaceTextureAvailable runs. CoreApplication.initOnce is called before the MapController
     * is built.
     */
    private void init(Context context, MapView mapView)
    {
        CoreApplication.initOnce(context, new MapsCoreApplicationParams());
        mParentViewGroup = mapView;
        getResources().getDisplayMetrics();
        mMapController = new MapController(this, mParentViewGroup);
        firstRun = false;
        delayedMessages = new ArrayList();
        setSurfaceTextureListener(this);
        paused = true;
        findTownWarningWasShown = false;
        surfaceDestroyed = true;
        mapMoved = false;
        setFocusableInTouchMode(true);
        setFocusable(true);
        mHeight = 0;
        mWidth = 0;
    }

    public MapController getMapController()
    {
        return mMapController;
    }

    /**
     * If the handler is still null, it waits 250 ms once. The list is cleared either way, so codes
     * queued while no handler exists are dropped; for example, [0, 1] with a null handler after
     * the sleep sends nothing.
     */
    private synchronized void processDelayedMessages()
    {
        if(!delayedMessages.isEmpty())
        {
            if(handler == null)
                try
                {
                    Thread.sleep(250L);
                }
                catch(Exception exception)
                {
                }
            if(handler != null)
            {
                Iterator iterator = delayedMessages.iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    Integer integer = (Integer)iterator.next();
                    handler.sendEmptyMessage(integer.intValue());
                } while(true);
            }
            delayedMessages.clear();
        }
    }

    /**
     * paused is cleared before notifyRepaint because notifyRepaint posts only when not paused.
     */
    private void startAll()
    {
        setFocusable(true);
        setFocusableInTouchMode(true);
        mMapController.startAll();
        paused = false;
        notifyRepaint();
    }

    /**
     * Posts code 1, which equals MSG_QUIT, to the render thread; a failure to post is ignored.
     */
    private void stopAll()
    {
        mMapController.stopAll();
        if(handler != null)
            try
            {
                handler.sendEmptyMessage(1);
            }
            catch(Exception exception)
            {
                return;
            }
    }

    /**
     * invalidate is set even when nothing can be posted, so the next doRepaint still draws.
     * Removing pending code 0 first collapses bursts of requests into one queued message.
     */
    public synchronized void notifyRepaint()
    {
        setInvalidate(true);
        if(!paused && handler != null && running)
        {
            try
            {
                handler.removeMessages(0);
                handler.sendEmptyMessage(0);
            }
            catch(Exception exception)
            {
                return;
            }
        }
    }

    /**
     * The thread is created only while running is false; after doQuit clears it, the next
     * available surface starts a new thread.
     */
    public void onSurfaceTextureAvailable(SurfaceTexture surfacetexture, int i, int j)
    {
        if(!running)
        {
            running = true;
            mainThread = new Thread(this, "ymm-main");
            mainThread.start();
            // wait until the render thread has created its handler
            for(; handler == null; Thread.yield());
        }
        surfaceDestroyed = false;
        processDelayedMessages();
        mMapController.surfaceCreated();
        mMapController.sizeChanged(i, j);
        startAll();
    }

    /**
     * paused is set before stopAll so that later notifyRepaint calls stop posting. Returning true
     * lets TextureView release the SurfaceTexture.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfacetexture)
    {
        surfaceDestroyed = true;
        paused = true;
        mMapController.surfaceDestroyed();
        stopAll();
        return true;
    }

    /**
     * Controller errors during resizing are swallowed after the new size is stored.
     */
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfacetexture, int i, int j)
    {
        try
        {
            mWidth = i;
            mHeight = j;
            mMapController.sizeChanged(i, j);
        }
        catch(Exception exception)
        {
            return;
        }
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surfacetexture)
    {
    }

    public boolean onTouchEvent(MotionEvent motionevent)
    {
        String s = (new StringBuilder()).append("onTouchEvent ").append(motionevent).toString();
        boolean flag = mMapController.onTouchEvent(motionevent);
        return flag;
    }

    public boolean onTrackballEvent(MotionEvent motionevent)
    {
        return mMapController.onTrackballEvent(motionevent);
    }

    /**
     * Runs on "ymm-main": prepares a looper for this thread, creates the handler the UI thread is
     * waiting for, and flushes queued codes. Looper.loop() then blocks until the looper quits.
     */
    public void run()
    {
        Looper.prepare();
        handler = new ad(this);
        processDelayedMessages();
        Looper.loop();
    }

    /**
     * Must run on the render thread, because myLooper() returns the calling thread's looper.
     * Clearing handler and running lets onSurfaceTextureAvailable start a fresh thread.
     */
    public void doQuit() {
        running = false;
        handler = null;
        Looper.myLooper().quit();
    }

    public void doRepaint() {
        long l = System.currentTimeMillis();
        // A true result from the tiled surface marks the view dirty, even without a notifyRepaint
        // call.
        boolean flag = mMapController.getTiledSurface().d();
        if (flag)
            setInvalidate(true);
        long l3 = System.currentTimeMillis();
        String s = (new StringBuilder()).append("drawMap update").append(l3 - l).toString();
        if (surfaceDestroyed)
            setInvalidate(false);
        if (isInvalidate()) {
            setInvalidate(false);
            Canvas canvas = null;
            try {
                canvas = lockCanvas(null);
                if (canvas != null) {
                    long l1 = System.currentTimeMillis();
                    mMapController.drawMap(canvas);
                    long l5 = System.currentTimeMillis();
                    java.lang.String s2 = (new StringBuilder()).append("drawMap ").append(l5 - l1).append(" ").append(canvas.getWidth()).append(" ").append(canvas.getHeight()).toString();
                    long l6 = System.currentTimeMillis();
                    Map map = mMapController.getOverlayManager().prepareDraw();
                    // Overlays are sorted by OverlayItem's natural ordering and drawn in that
                    // order, so later items paint over earlier ones; each is drawn by the IRender
                    // mapped to it.
                    OverlayItem aoverlayitem[] = (OverlayItem[]) map.keySet().toArray(new OverlayItem[0]);
                    Arrays.sort(aoverlayitem);
                    for (OverlayItem overlayitem : aoverlayitem) {
                        ((IRender) map.get(overlayitem)).draw(canvas, overlayitem);
                    }

                    long l7 = System.currentTimeMillis();
                    java.lang.String s3 = (new StringBuilder()).append("drawList ").append(l7 - l6).toString();
                }
            } catch (Throwable throwable) {
            }
            // Unlocking sits outside the try, so a canvas locked before a drawing error is still
            // posted.
            if (canvas != null)
                unlockCanvasAndPost(canvas);
        }
        // Re-posts code 0 after 700 ms, replacing any pending one, so a delayed code 0 stays
        // queued until the handler is cleared.
        if (handler != null) {
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 700L);
        }
    }
}
