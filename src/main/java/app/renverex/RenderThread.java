/*
 * Runs a drawing loop on its own thread: each pass locks the view's surface canvas, has the view
 * draw a frame, posts it, then sleeps to keep about 30 frames per second. The loop ends only when
 * setRunning(false) is called.
 */
package app.renverex;

import android.graphics.Canvas;

public class RenderThread extends Thread
{
    /**
     * Volatile so that a change made through setRunning on another thread is seen by the loop.
     */
    private volatile boolean running = false;
    private CompassView view = null;
     
    public RenderThread(CompassView view)
    {
        this.view = view;
    }
     
    public void setRunning(boolean run)
    {
        running = run;
    }
     
    @Override
    public void run()
    {
        // Fixed frame time step
        // 1000ms / 30 frames = 33 ms
        // 1000ms / 60 frames = 16.7 ms
        // 1000ms / 144 frames = 6.94 ms
        final int TARGET_FPS = 30;
        final int TICKS_PER_SECOND = 1000;
        // Integer division: 1000 / 30 gives 33 ms per frame.
        final int SKIP_TICKS = TICKS_PER_SECOND / TARGET_FPS;
     
        while (running == true)
        {
            long startTime = System.currentTimeMillis();
        
            // Try to render
            Canvas c = null;
            try
            {
                c = view.getHolder().lockCanvas();
                synchronized (view.getHolder())
                {
                    view.drawFrame(c);
                }
            } 
            finally 
            {
                // Posts only a canvas that was actually locked, and does so even if drawFrame
                // throws.
                if (c != null)
                    view.getHolder().unlockCanvasAndPost(c);
            }
            
            long renderTime = System.currentTimeMillis() - startTime;
            long sleepTime = SKIP_TICKS - renderTime;
            try 
            {
                // Example: 5 ms of drawing sleeps 28 ms, while a 30 ms frame gives 3, below the
                // floor, so it sleeps 10 ms.
                if (sleepTime > 10L)
                    Thread.sleep(sleepTime);
                else
                    Thread.sleep(10L);
            } 
            catch (Exception e) {}            
        }
    }
}
