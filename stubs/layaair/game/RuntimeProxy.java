// Stand-in for the LayaAir engine runtime (layaair.game), which no registry serves: only the members this app calls.
package layaair.game;

import android.app.Activity;

public class RuntimeProxy {

    private final Activity activity;

    public RuntimeProxy(Activity activity) {
        this.activity = activity;
    }
}
