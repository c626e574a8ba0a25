package com.fennerix.license.module;

import com.fennerix.license.LicenseType;
import com.fennerix.license.ModuleStatusFlag;

import java.util.Objects;

/**
 * A module that a license grants, with its own dates (milliseconds since 1970, null when open) and
 * billable units.
 */
public class ActiveLicenseModule {

    private final String id;
    private final Long startDate;
    private final Long expiryDate;
    private final long billableUnits;

    public ActiveLicenseModule(String id, Long startDate, Long expiryDate, long billableUnits) {
        this.id = id;
        this.startDate = startDate;
        this.expiryDate = expiryDate;
        this.billableUnits = billableUnits;
    }

    public String getId() {
        return id;
    }

    public Long getStartDate() {
        return startDate;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public long getBillableUnits() {
        return billableUnits;
    }

    /**
     * FAULTY when it ends before it starts, EXPIRED once past its expiry, SOON_EXPIRE within the
     * pre-expiry days of a license of unknown type, else OK. A module without expiry is OK.
     */
    public ModuleStatusFlag getExpiryFlag() {
        if (expiryDate == null) {
            return ModuleStatusFlag.OK;
        }
        long now = System.currentTimeMillis();
        if (startDate != null && startDate > expiryDate) {
            return ModuleStatusFlag.FAULTY;
        }
        if (expiryDate < now) {
            return ModuleStatusFlag.EXPIRED;
        }
        if (expiryDate - now < LicenseType.getPreExpiryDays(null) * 24L * 60 * 60 * 1000) {
            return ModuleStatusFlag.SOON_EXPIRE;
        }
        return ModuleStatusFlag.OK;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, startDate, expiryDate, billableUnits);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ActiveLicenseModule)) {
            return false;
        }
        ActiveLicenseModule o = (ActiveLicenseModule) obj;
        return Objects.equals(id, o.id) && Objects.equals(startDate, o.startDate) &&
                Objects.equals(expiryDate, o.expiryDate) && billableUnits == o.billableUnits;
    }

    /**
     * The text form of a module in a license: "id:startDate:expiryDate:billableUnits".
     */
    @Override
    public String toString() {
        return id + ":" + (startDate == null ? "" : startDate) + ":" + (expiryDate == null ? "" : expiryDate) +
                ":" + billableUnits;
    }
}
