/*
 * Returns true for every entry whose "kind" is not "routine", including entries with no kind.
 */
package unnamed;

import java.util.function.Function;

import org.json.JSONObject;

public final class NotRoutineFilter implements Function {
    @Override
    public final Object apply(Object obj) {
        return Boolean.valueOf(!"routine".equals(((JSONObject) obj).optString("kind")));
    }
}
