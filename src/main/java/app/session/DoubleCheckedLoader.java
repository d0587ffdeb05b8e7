/*
 * Returns a cached string or creates it exactly once under contention. The first read happens
 * under the caller's tokenLock. On a miss, the loader's own lock serializes creators, and the
 * value is read again under tokenLock. create runs without tokenLock, and its result is installed
 * through publish under tokenLock. The locks are always taken in the order lock, then tokenLock.
 */
package app.session;

public final class DoubleCheckedLoader {
    public final Object lock = new Object();

    public final String getOrCreate(Object tokenLock, kotlin.jvm.functions.Function0 read, kotlin.jvm.functions.Function0 create, kotlin.jvm.functions.Function1 publish) {
        String str;
        synchronized (tokenLock) {
            str = (String) read.invoke();
        }
        if (str != null) {
            return str;
        }
        synchronized (this.lock) {
            String str2 = null;
            // Rechecks the value because a creator that held the lock before this thread may
            // already have published it.
            synchronized (tokenLock) {
                String str3 = (String) read.invoke();
                if (str3 != null) {
                    str2 = str3;
                }
            }
            if (str2 == null) {
                // create runs outside tokenLock, so readers are not blocked while it works; the
                // value returned is whatever publish returns, not necessarily str4.
                String str4 = (String) create.invoke();
                synchronized (tokenLock) {
                    str2 = (String) publish.invoke(str4);
                }
            }
            str = str2;
        }
        return str;
    }
}
