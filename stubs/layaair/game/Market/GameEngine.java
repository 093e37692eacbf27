// Stand-in for the LayaAir engine runtime (layaair.game), which no registry serves: only the members this app calls.
// It runs no script: its view is an empty FrameLayout holding the engine's hidden edit box.
package layaair.game.Market;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import layaair.game.RuntimeProxy;

public class GameEngine {

    public final Map<String, String> options = new HashMap<>();
    private final Context context;
    private RuntimeProxy runtimeProxy;
    private FrameLayout view;
    private EditText editBox;

    public GameEngine(Context context) {
        this.context = context;
    }

    public void game_plugin_set_runtime_proxy(RuntimeProxy runtimeProxy) {
        this.runtimeProxy = runtimeProxy;
    }

    public void game_plugin_set_option(String key, String value) {
        options.put(key, value);
    }

    // The stand-in downloads nothing, so the thread count is not used.
    public void game_plugin_init(int downloadThreadNum) {
        view = new FrameLayout(context);
        editBox = new EditText(context);
        editBox.setVisibility(View.GONE);
        view.addView(editBox);
    }

    public EditText getEditBox() {
        return editBox;
    }

    public View game_plugin_get_view() {
        return view;
    }

    // No script loop runs in the stand-in, so there is nothing to resume.
    public void game_plugin_onResume() {
    }
}
