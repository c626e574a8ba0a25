/*
 * Timer task that calls CustomerImpl.checkLicenseStatus at most once per 60 seconds, however often
 * the timer fires.
 */
package com.fennerix.customer.impl;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public class LicenseChecker extends TimerTask {

    private final Logger log = Logger.getLogger(getClass());

    private final CustomerImpl customer;

    /**
     * Static, so one throttle is shared by every LicenseChecker instance.
     */
    private static long lastCheck = 0;

    public LicenseChecker(CustomerImpl customer) {
        this.customer = customer;
    }

    @Override
    public void run() {
        try {
            // Don't do more than once every 60 seconds
            if (System.currentTimeMillis() - lastCheck < 60 * 1000) {
                return;
            }

            // Set before the check, so a check that throws still starts a new 60-second wait.
            lastCheck = System.currentTimeMillis();
            customer.checkLicenseStatus();
        } catch (Exception e) {
            // Catching here keeps an exception from ending the Timer's thread.
            this.log.warn("Failed to check license status", e);
        }
    }

}
