/*
 * Keeps two executors: one that posts each runnable to a Handler on the main looper, and a g built
 * around the executor given to the constructor. a(Runnable) hands work to that g, and b() returns
 * it.
 */
package androidx.work.impl.utils.b;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.g;

import java.util.concurrent.Executor;

public final class b implements a_2 {

    final Handler a = new Handler(Looper.getMainLooper());

    private final Executor c = new Executor() {
        @Override
        public final void execute(Runnable runnable) {
            a.post(runnable);
        }
    };

    private final g b;

    public b(Executor executor) {

        this.b = new g(executor);
    }

    @Override
    public final Executor a() {
        return c;
    }

    @Override
    public final void a(Runnable runnable) {
        b.execute(runnable);
    }

    @Override
    public final g b() {
        return b;
    }
}
