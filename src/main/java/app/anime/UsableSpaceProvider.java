/*
 * Reports the usable bytes on the partition holding file, queried afresh on every invoke call.
 */
package app.anime;

import java.io.File;

public final class UsableSpaceProvider
extends r3.p_2
implements q3.a_2 {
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
