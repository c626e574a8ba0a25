/*
 * Lets a license container take its content from edited writable properties, copying the map.
 */
package com.fennerix.license;

import java.util.HashMap;

public class WritableLicenseContainer extends LicenseContainer {

    public WritableLicenseContainer() {
    }

    public void setProperties(WritableLicenseProperties properties) {
        this.properties = new HashMap<>(properties.values);
    }
}
