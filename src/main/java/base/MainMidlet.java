package base;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Entry point: the splash canvas runs first, and the game loop in Flow starts only after the
 * splash calls startApp again.
 */
public class MainMidlet extends MIDlet {
    private ScreenController screen;

    static MainMidlet instance;  // 自引用，方便外部访问

    // 游戏主循环对象，在独立线程中运行
    private static Flow game;

    // 标记开场 Logo 动画是否已播放完毕
    public static boolean dispGLogo = false;

    // 开场 Logo 界面对象
    public static SplashCanvas splash = null;

    public MainMidlet() {
        instance = this;
        screen = new ScreenController();
    }
    
 // App 被销毁时调用
   
    protected void destroyApp(boolean unconditional) {
        // Clears the screen before notifyDestroyed so nothing is left showing as the app ends.
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed(); // 标记为已销毁
        game = null;
    }
    
 // App 被切入后台时调用

    protected void pauseApp() {
        // startApp shows a running splash again, so it is hidden here.
        if (!dispGLogo && splash != null) {
            splash.hideNotify();
        }
        Flow.paused = true;
        Flow.interrupted = true;
        GameCanvas.stopMusic();
        GameCanvas.clearKeys();
    }
    
 // App 启动或恢复前台时调用
    
    protected void startApp() throws MIDletStateChangeException {
        // 第一次启动游戏（显示 Logo 动画）
        if (!dispGLogo){
            // 若 splash 还未创建，则创建并启动
            if (splash == null) {
                splash = new SplashCanvas();
                splash.start(true, Display.getDisplay(this), this);
            }else {
                // 如果已存在，恢复显示
                splash.showNotify();
            }
            // No game yet: the splash thread sets dispGLogo and calls startApp itself when it
            // finishes.
            return;
        }
        // Logo 播放完毕后：若游戏主循环未创建，则创建并启动
        if (game == null) {
            game = new Flow();
            Display.getDisplay(this).setCurrent(Flow.canvas);
            new Thread(game).start();
        }
        Flow.paused = false;
    }

}
