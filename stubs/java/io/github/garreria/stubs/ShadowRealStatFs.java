// Stand-in for StatFs, which reports 0 free bytes under Robolectric: here it reports the sizes of
// the real file system that holds the path.
package io.github.garreria.stubs;

import android.os.StatFs;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

@Implements(StatFs.class)
public class ShadowRealStatFs extends ShadowStatFs {
    private File path;

    @Implementation
    @Override
    protected void __constructor__(String path) {
        super.__constructor__(path);
        this.path = new File(path);
    }

    @Implementation
    @Override
    protected void restat(String path) {
        super.restat(path);
        this.path = new File(path);
    }

    @Implementation
    @Override
    protected long getAvailableBytes() {
        return path.getUsableSpace();
    }
}
