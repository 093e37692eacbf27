// Stand-in for the LayaAir engine runtime (layaair.game), which no registry serves: only the members this app calls.
// Scripts are not run; they are kept in order for a test or run to read.
package layaair.game.browser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConchJNI {

    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    public static void RunJS(String script) {
        scripts.add(script);
    }
}
