/*
 * Hosts the LayaAir game engine view inside a touch-aware layout and drives loading through two Rx
 * subjects. init must run first: it stores the layout and activity, sends touch-up events to
 * OverlayManager.handleCourseBack, and subscribes to both subjects on the main thread. A URL
 * pushed to the URL subject builds a new RuntimeProxy and GameEngine and adds the engine view to
 * the laya_content panel. A URL pushed to the reload subject resumes that existing engine and
 * passes the URL to LayaBridge.loadUrl. The engine, layout and activity are shared state: loadGame
 * writes them and resumeGame reads them.
 */
package com.evlelor.fly.flow;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import com.evlelor.common.rx.RxSchedulers;
import com.evlelor.fly.R;
import com.evlelor.fly.laya.LayaBridge;
import com.evlelor.fly.ui.view.TouchFrameLayout;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import layaair.game.Market.GameEngine;
import layaair.game.RuntimeProxy;

public class LayaGameLoader {

    private static LayaGameLoader instance;

    /**
     * Lazily creates the shared loader on the first call and returns the same instance afterwards.
     */
    public static LayaGameLoader getInstance() {
        if (instance == null) {
            instance = new LayaGameLoader();
        }

        return instance;
    }

    private GameEngine gameEngine;
    private TouchFrameLayout touchLayout;
    private Activity activity;
    /**
     * A BehaviorSubject replays its latest value to a new subscriber, so a URL pushed before init
     * still reaches loadGame once init subscribes.
     */
    private BehaviorSubject<String> urlSubject = BehaviorSubject.create();
    /**
     * A PublishSubject drops values emitted before anyone subscribes, so reload requests only take
     * effect after init has run.
     */
    private PublishSubject<String> reloadSubject = PublishSubject.create();

    public void init(TouchFrameLayout touchLayout, Activity activity) {
        this.touchLayout = touchLayout;
        this.activity = activity;

        touchLayout.setTouchListener(
                (event -> onTouch(event))
        );

        // Both pipelines switch to the main thread because loading and resuming create and attach
        // Android views.
        urlSubject.observeOn(RxSchedulers.mainThread())
                .subscribe((url) -> loadGame(url));
        reloadSubject.observeOn(RxSchedulers.mainThread())
                .subscribe((url) -> resumeGame(url));
    }

    private static void onTouch(MotionEvent event) {
        // Only the finger-lift is handled, so a tap toggles the course back overlay once rather
        // than once per move event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            OverlayManager.getInstance().handleCourseBack();
        }
    }

    private void loadGame(String url) {
        RuntimeProxy runtimeProxy = new RuntimeProxy(activity);
        gameEngine = new GameEngine(activity);
        gameEngine.game_plugin_set_runtime_proxy(runtimeProxy);
        gameEngine.game_plugin_set_option("localize", "false");
        gameEngine.game_plugin_set_option("gameUrl", url);

        // The view is fetched only after game_plugin_init and is stretched to fill the
        // laya_content panel inside the touch layout.
        gameEngine.game_plugin_init(3);
        // IME_ACTION_DONE gives the engine's text input a Done key on the soft keyboard.
        gameEngine.getEditBox().setImeOptions(EditorInfo.IME_ACTION_DONE);
        View gameView = gameEngine.game_plugin_get_view();

        FrameLayout gamePanel = touchLayout.findViewById(R.id.laya_content);
        gamePanel.addView(gameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Reuses the engine built by loadGame, so a reload only works after at least one first load.
     */
    private void resumeGame(String url) {
        gameEngine.game_plugin_onResume();
        LayaBridge.loadUrl(url);
    }

    public BehaviorSubject<String> getUrlSubject() {
        return urlSubject;
    }

    public PublishSubject<String> getReloadSubject() {
        return reloadSubject;
    }

    public TouchFrameLayout getTouchLayout() {
        return touchLayout;
    }

}
