// Stand-in for the LayaAir engine runtime (layaair.game), which no registry serves: only the members this app calls.
// Callbacks are not delivered to a script; each is kept in order as {target, method, value} for a test or run to read.
package layaair.game.browser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExportJavaFunction {

    public static final List<Object[]> calls = new CopyOnWriteArrayList<>();

    public static void CallBackToJS(Object target, String method, Object value) {
        calls.add(new Object[]{target, method, value});
    }
}
