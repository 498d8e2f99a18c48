package androidx.core.content.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

/**
 * Stand-in for AndroidX's ResourcesCompat (not served on Maven Central): only the member the app
 * calls, on the framework's own font loading (API 26+).
 */
public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    public static Typeface getFont(Context context, int id) throws Resources.NotFoundException {
        return context.getResources().getFont(id);
    }
}
