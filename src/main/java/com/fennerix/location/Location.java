package com.fennerix.location;

import com.fennerix.vfs.IFolder;

/**
 * A storage area of the product.
 */
public interface Location {

    IFolder getFolder();
}
