// Stand-in for androidx.core, which the registries here do not serve: only the member the app
// calls, handed on to the framework.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
