package com.fennerix.location;

import com.fennerix.vfs.IFolder;
import com.fennerix.vfs.impl.local.LocalResolver;

import java.io.File;

import org.osgi.framework.BundleContext;

/**
 * The persistent area: a local folder named by the framework or system property
 * "fennerix.persistentArea", by default ".fennerix" in the user's home.
 */
public class PersistentArea implements Location {

    public static final String PROPERTY = "fennerix.persistentArea";

    private File dir;

    public void activate(BundleContext context) {
        String path = context.getProperty(PROPERTY);
        dir = path != null && !path.isBlank() ? new File(path) : new File(System.getProperty("user.home"), ".fennerix");
        dir.mkdirs();
    }

    @Override
    public IFolder getFolder() {
        return LocalResolver.resolveFolder(dir);
    }
}
