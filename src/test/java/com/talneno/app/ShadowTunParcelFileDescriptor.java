// Stands in for ParcelFileDescriptor.detachFd and adoptFd, which Robolectric lacks: a detached
// number stays open, held here, until a descriptor that adoptFd made from it is closed.
package com.talneno.app;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {
    /** Detached numbers that are still open. */
    public static final Map<Integer, FileDescriptor> detached = new HashMap<>();
    /**
     * Set only on descriptors made by adoptFd; it tells close to close the held descriptor rather
     * than use the parent shadow's close.
     */
    private FileDescriptor adopted;

    @Implementation
    protected int detachFd() {
        FileDescriptor descriptor = getFileDescriptor();
        // Reads the int from FileDescriptor's private fd field; the descriptor stays in the map,
        // so the number stays open while detached.
        int fd = ReflectionHelpers.getField(descriptor, "fd");
        detached.put(fd, descriptor);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        // Removing makes each detached number adoptable once; a second adoptFd of the same number
        // throws.
        FileDescriptor descriptor = detached.remove(fd);
        if (descriptor == null) {
            throw new IllegalArgumentException("not a detached fd: " + fd);
        }
        ParcelFileDescriptor adopted = new ParcelFileDescriptor(descriptor);
        ((ShadowTunParcelFileDescriptor) Shadow.extract(adopted)).adopted = descriptor;
        return adopted;
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        if (adopted == null) {
            super.close();
        } else {
            // Closing a FileInputStream opened on the held descriptor closes the underlying
            // number.
            new FileInputStream(adopted).close();
            adopted = null;
        }
    }
}
