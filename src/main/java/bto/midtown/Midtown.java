/*
 * Builds the game on the first startApp by loading text, creating the GameController and starting
 * a top-priority game thread; later startApp calls only reset the frame timer. The thread runs
 * until the controller reports it is finished. Each pass tracks canvas visibility to drop into the
 * menu and restart on return, applies any pending phase change with exit and enter hooks, updates,
 * repaints, then sleeps to hold the frame pace.
 */
package bto.midtown;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Midtown extends MIDlet implements Runnable
{

    private long lastFrameTime;
    private GameController game;
    private static Display display;
    private static boolean shown;

    public Midtown()
    {
        lastFrameTime = 0L;
        game = null;
    }

    protected final void startApp()
    {
        // display is static, so only the first start builds the game; a resume after pauseApp
        // takes the else branch.
        if(display == null)
        {
            TextLoader.loadText("/res/strings.txt");
            display = Display.getDisplay(this);
            game = new GameController(display);
            shown = true;
            Thread.currentThread().setPriority(1);
            Thread thread;
            (thread = new Thread(this)).setPriority(10);
            thread.start();
        } else
        {
            game.resetFrameTimer();
        }
    }

    protected final void pauseApp() {}

    protected final void destroyApp(boolean flag)
    {
        notifyDestroyed();
    }

    public final void run()
    {
        SaveData.nextPhase = SaveData.phase;
        while(!game.isFinished())
        {
            try
            {
                if(shown)
                {
                    // While the canvas is hidden, the menu is resumed once and then the loop polls
                    // every half second until the canvas is shown again.
                    if(!game.canvas.isShown())
                    {
                        game.resumeMenu();
                        shown = false;
                    }
                } else
                if(game.canvas.isShown())
                {
                    game.restart();
                    shown = true;
                }
                if(!shown)
                {
                    Thread.sleep(500L);
                    continue;
                }
                if(SaveData.nextPhase != SaveData.phase)
                {
                    game.onPhaseExit();
                    SaveData.phaseStartTime = System.currentTimeMillis();
                    SaveData.phase = SaveData.nextPhase;
                    game.onPhaseEnter();
                }
                game.update();
            }
            catch(Throwable throwable) {}
            try
            {
                game.canvas.repaint();
                // serviceRepaints makes the queued paint finish here, so its cost counts in the
                // frame time measured below.
                game.canvas.serviceRepaints();
            }
            catch(Throwable throwable1) {}
            // keep a frame time of about 66 ms
            long l = Math.max(66L - (System.currentTimeMillis() - lastFrameTime), 0L);
            try
            {
                // Example: 20 ms spent since the last frame gives a 46 ms sleep; 80 ms gives 0.
                Thread.sleep(l);
            }
            catch(InterruptedException interruptedexception) {}
            lastFrameTime = System.currentTimeMillis();
        }

        destroyApp(true);
    }
}
