/*
 * Declares four package-private typed license property constants. Each is built from an id string
 * and initial values whose meaning LicenseProperty defines.
 */
package com.fennerix.customer.impl;

import com.fennerix.license.LicenseProperty;

import java.util.UUID;

class LegacyLicenseProperties {

    public final static LicenseProperty<String> CUSTOMER_NAME =
            new LicenseProperty<String>("customer.name", new String(), "None");

    public final static LicenseProperty<String> CUSTOMER_ID =
            new LicenseProperty<String>("customer.id", new String());

    
    /**
     * The UUID is generated once, when the class is loaded.
     */
    public final static LicenseProperty<UUID> LICENSE_ID =
            new LicenseProperty<UUID>("license.id", UUID.randomUUID());
    
    public final static LicenseProperty<Integer> ELEMENT_CAP =
            new LicenseProperty<Integer>("element.cap", new Integer(1));
    
}
