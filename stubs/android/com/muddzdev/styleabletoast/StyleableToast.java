package com.muddzdev.styleabletoast;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the StyleableToast library, which the package registry does not serve: it shows
 * the text as a plain Android Toast and leaves the style unapplied.
 */
public class StyleableToast {

    private final Toast mToast;

    private StyleableToast(Toast toast) {
        mToast = toast;
    }

    public static StyleableToast makeText(Context context, String text, int length, int style) {
        return new StyleableToast(Toast.makeText(context, text, length));
    }

    public void show() {
        mToast.show();
    }
}
