/*
 * Editable license properties; each value is stored as the raw text that getProperty parses back.
 */
package com.fennerix.license;

import java.util.Map;

public class WritableLicenseProperties extends LicenseProperties {

    public WritableLicenseProperties(Map<?, ?> values) {
        super(values);
    }

    /**
     * A null value removes the property.
     */
    public <T> void setProperty(LicenseProperty<T> property, T value) {
        if (value == null) {
            values.remove(property.getId());
        } else {
            // valueToString gives the text form, so getProperty can read it back.
            values.put(property.getId(), property.valueToString(value));
        }
    }
}
