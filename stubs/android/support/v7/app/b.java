package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the minified support AlertDialog, under the name the code uses: its builder b.a hands
 * on to the real appcompat-v7 AlertDialog.Builder.
 */
public class b {
    public static class a extends AlertDialog.Builder {
        public a(Context context, int themeResId) {
            super(context, themeResId);
        }

        public void a(CharSequence title) {
            setTitle(title);
        }

        public void b(CharSequence message) {
            setMessage(message);
        }

        public void b(int iconId) {
            setIcon(iconId);
        }

        public void a(CharSequence text, DialogInterface.OnClickListener listener) {
            setPositiveButton(text, listener);
        }

        public void b(CharSequence text, DialogInterface.OnClickListener listener) {
            setNegativeButton(text, listener);
        }

        public AlertDialog c() {
            return show();
        }
    }
}
