/*
 * Reports the usable bytes on the partition holding file, queried afresh on every invoke call.
 */
package app.anime;

import java.io.File;

public final class UsableSpaceProvider
extends kotlin.jvm.internal.Lambda
implements kotlin.jvm.functions.Function0 {
    public final File file;

    public UsableSpaceProvider(File file) {
        super(0);
        this.file = file;
    }

    @Override
    public final Long invoke() {
        return this.file.getUsableSpace();
    }
}
