/*
 * Runs the installation's license and customer service: it loads, checks, stores and publishes the
 * license state, and it holds the module toggles, proxy settings and auth tokens. On activation it
 * reads the proxy and module preferences, loads an encrypted license from a file, decrypts it,
 * works out a LicenseStatus, registers that status as a framework service and schedules a
 * recurring check. The register and toggle methods recompute the status through getLicenseStatus
 * and swap it in through updateLicenseStatus, so the stored container, the status field and the
 * service registration change together. The activeBetas, disabledModules and revealedModules sets
 * are shared state guarded by modulesSyncObject. After deactivate, most public methods throw
 * IllegalStateException.
 */
package com.fennerix.customer.impl;

import com.fennerix.customer.Customer;
import com.fennerix.customer.CustomerUtil;
import com.fennerix.customer.EncryptedLicense;
import com.fennerix.customer.Installation;
import com.fennerix.customer.LegacyModuleMapping;
import com.fennerix.customer.LicenseException;
import com.fennerix.customer.LicenseModuleException;
import com.fennerix.customer.LicenseStatus;
import com.fennerix.customer.LicenseVersion;
import com.fennerix.customer.ProxyCustomer;
import com.fennerix.customer.StateInfo;
import com.fennerix.events.BackendEvent;
import com.fennerix.events.BackendEventLevel;
import com.fennerix.events.BackendEventModule;
import com.fennerix.license.LicenseContainer;
import com.fennerix.license.LicenseProperties;
import com.fennerix.license.LicenseProperty;
import com.fennerix.license.LicenseStatusFlag;
import com.fennerix.license.LicenseType;
import com.fennerix.license.ModuleStatusFlag;
import com.fennerix.license.WritableLicenseContainer;
import com.fennerix.license.WritableLicenseProperties;
import com.fennerix.license.module.ActiveLicenseModule;
import com.fennerix.license.module.LicenseModuleSpec;
import com.fennerix.license.module.LicenseModuleSpecs;
import com.fennerix.license.module.LicenseModuleState;
import com.fennerix.location.Location;
import com.fennerix.location.Locations;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topics;
import com.fennerix.security.AuthProxy;
import com.fennerix.security.ISLSecurity;
import com.fennerix.security.ProxyUtil;
import com.fennerix.setting.FeatureFlags;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.setting.SystemState;
import com.fennerix.vfs.IFile;
import com.fennerix.vfs.IFolder;
import com.fennerix.vfs.VfsUtil;
import com.fennerix.vfs.impl.local.LocalResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * One instance serves four interfaces over the same license state. bind must supply persistentArea
 * before activate runs, because activate reads the license file through getLicenseFile, which
 * dereferences persistentArea.
 */
public class CustomerImpl implements Customer, Installation, StateInfo, ProxyCustomer {

    /**
     * Name of the subfolder of the persistent area that listSecureStorageIds scans.
     */
    public static final String SECSTORE_DIRNAME = "secStore";
    /**
     * Only files ending in this suffix count as secure storage entries, and the suffix is stripped
     * to form the id.
     */
    public static final String SECSTORE_FILE_EXTENSION = ".secprefs";

    /**
     * File name used for the stored license in both the persistent area and the folder in the
     * user's home directory.
     */
    private static final String LICENSE_FILENAME = "license.lic";
    /**
     * Measured in minutes: activate multiplies it by 60000 ms, so 60 gives a first check after
     * 3,600,000 ms (one hour) and one check every hour after that.
     */
    private static long LICENSE_CHECK_INTERVAL = 60L;

    /** Common timer for scheduled license checks */
    private final Timer timer = new Timer(true);

    /** Master license checker */
    private LicenseChecker licenseChecker = null;

    /**
     * The logger is keyed on the runtime class, so a subclass logs under its own name.
     */
    private final Logger log = Logger.getLogger(getClass());

    /** Context to get access to system service */
    private static BundleContext context = null;

    /*
     * Services
     */
    private Location persistentArea = null;

    /** Config preferences */
    private final Preferences preferences = Locations.getConfigPreferences("com.fennerix.customer");

    /**
     * Lock for every read and write of activeBetas, disabledModules and revealedModules, which
     * timer, service and UI threads can reach at the same time.
     */
    private final Object modulesSyncObject = new Object();

    /** Active betas */
    private final Set<String> activeBetas = new HashSet<>();
    
    /** Explicitly hidden modules unveiled */
    private final Set<String> revealedModules = new HashSet<>();

    /** Explicitly disabled modules */
    private final Set<String> disabledModules = new HashSet<>();
    
    /** Current license data */
    private LicenseContainer licenseContainer = null;

    /** Current license status */
    private LicenseStatus licenseStatus = null;

    /**
     * Registration of the current status as a LicenseStatus service. updateLicenseStatus
     * unregisters it before publishing a replacement, so at most one registration exists at a
     * time.
     */
    private ServiceRegistration<LicenseStatus> licenseStatusReg;

    /**
     * Token set by registerToken. getToken returns it only when no non-blank override is set.
     */
    private String token;

    /**
     * Either null or a non-blank value, because overrideToken turns blank input into null.
     */
    private String tokenOverride;

    /**
     * Set once by deactivate and never cleared; the guarded public methods check it first and
     * throw IllegalStateException.
     */
    private boolean deactivated = false;

    static {
        // Runs once when the class loads, before any instance exists, so the proxy and security
        // helpers are ready before activate calls ProxyUtil.
        ProxyUtil.init();
        ISLSecurity.init();
    }

    /**
     * Static, so code outside this component can reach the bundle context. It is null before
     * activate and after deactivate.
     */
    public static BundleContext getContext() {
        return context;
    }

    @Override
    public String getId() {
        // Once the component is deactivated, this throws instead of returning the id of a status
        // that has already been cleared.
        if (deactivated) {
            throw new IllegalStateException("Service is deactivated");
        }
        // Before a status exists the id is null. With a NONE placeholder status it is whatever
        // that empty property set returns.
        if(licenseStatus != null){
            return licenseStatus.getProperty(LicenseProperties.ORGANIZATION_ID);
        }
        return null;
    }

    @Override
    public String getName() {
        if (deactivated) {
            throw new IllegalStateException("Service is deactivated");
        }
        if (licenseStatus != null) {
            return licenseStatus.getProperty(LicenseProperties.ORGANIZATION_NAME);
        }
        return null;
    }

    @Override
    public LicenseStatus getLicenseStatus() {
        if (deactivated) {
            throw new IllegalStateException("Service is deactivated");
        }
        return licenseStatus;
    }

    @Override
    public String getToken() {
        // A non-blank override wins over the registered token. This method does not check the
        // deactivated flag.
        if (tokenOverride != null && !tokenOverride.isBlank()) {
            return tokenOverride;
        }
        return token;
    }

    @Override
    public EncryptedLicense getEncryptedLicense() {
        if (deactivated) {
            throw new IllegalStateException("Service is deactivated");
        }
        IFile licenseFile = null;
        // An IOException while looking up the file is treated the same as a missing file, so the
        // method then returns null.
        try {
            licenseFile = getLicenseFile(false);
        } catch (IOException e) {
            // Safe to ignore
        }
        if (licenseFile == null) {
            return null;
        }
        EncryptedLicense enc = null;
        // If the read fails, the failure is logged and null is returned instead of an exception
        // being thrown.
        try (InputStream is = licenseFile.read()) {
            enc = EncryptedLicense.read(is);
        } catch (IOException e) {
            log.warn("Failed to read license file: " + licenseFile, e);
        }
        return enc;
    }

    @Override
    public String getHeartbeatUrl() {
        // In dev mode the lookup uses the property built by copy with the dev heartbeat property.
        // Either way, getProperty resolves it as framework override, then license value, then
        // default.
        if (SystemState.isDevMode()) {
            return getProperty(LicenseProperties.HEARTBEAT_URL.copy(LicenseProperties.DEV_HEARTBEAT_URL));
        } else {
            return getProperty(LicenseProperties.HEARTBEAT_URL);
        }
    }

    @Override
    public String getUpdateUrl() {
        // A URL in the program settings takes priority over any URL carried in the license.
        String p = ProgramSettings.instance().get(ProgramSettings.UPDATE_URL);
        if (p != null) {
            return p;
        }
        return getProperty(LicenseProperties.UPDATE_URL);
    }

    @Override
    public String getGraphLogStoreUrl() {
        return getProperty(LicenseProperties.GRAPHLOGSTORE_URL);
    }

    @Override
    public String getVSyncUrl() {
        return getProperty(LicenseProperties.VSYNC_URL);
    }

    @Override
    public String getBuUpdates() {
        return ProgramSettings.instance().get(ProgramSettings.LICENSING_BU_UPDATES);
    }

    @Override
    public String getLibiUrl() {
        if (SystemState.isDevMode()) {
            return getProperty(LicenseProperties.LIBI_URL.copy(LicenseProperties.DEV_LIBI_URL));
        } else {
            return getProperty(LicenseProperties.LIBI_URL);
        }
    }

    @Override
    public LicenseStatus checkLicenseStatus() {
        if (deactivated) {
            throw new IllegalStateException("Service is deactivated");
        }
        // The status is recomputed from the stored container because the active betas or disabled
        // modules may have changed since the last computation, even when the license itself has
        // not.
        LicenseStatus status = getLicenseStatus(licenseContainer);
        // Nothing is swapped, logged or re-registered unless the new status differs by equals. The
        // freshly computed object is returned in either case.
        if (!Objects.equals(status, licenseStatus)) {
            BackendEvent.store(BackendEventLevel.INFO, BackendEventModule.license,
                    "licenseStatusChanged", toProps(status));
            log.warn("License status changed to: " + status + " (from: " + licenseStatus + ")");
            updateLicenseStatus(licenseContainer, status);
        }
        return status;
    }

    @Override
    public void registerToken(String token) {
        // Registering the same value again does nothing. Only a real change is logged, and a
        // non-blank token is logged in masked form.
        if (!Objects.equals(this.token, token)) {
            this.token = token;
            if (token == null || token.isBlank()) {
                log.debug("Auth token unregistered");
            } else {
                log.debug("Auth token registered: " + maskToken(token));
            }
        }
    }

    @Override
    public void overrideToken(String token) {
        // Blank or null input clears the override, which hands getToken back to the registered
        // token.
        tokenOverride = token == null || token.isBlank() ? null : token;
        if (tokenOverride == null) {
            log.debug("Auth token override unregistered");
        } else {
            log.debug("Auth token override registered: " + maskToken(token));
        }
    }

    /**
     * Keeps roughly the first 1/20 and the last 1/40 of the token. A 100-character token gives its
     * first 5 characters, "...", and its last 2; a 10-character token gives just "...", because
     * both lengths round down to 0.
     */
    private String maskToken(String token) {
        if (token == null || token.isBlank()) {
            return token;
        }
        int len = token.length();
        return token.substring(0, len/20) + "..." + token.substring(len-len/40);
    }

    @Override
    public LicenseStatus registerLicense(EncryptedLicense license) throws LicenseException {
        if (deactivated) {
            throw new IllegalStateException("Service is deactivated");
        }
        LicenseContainer license_new;
        try {
            // A null license means the caller wants the license removed. The new container is then
            // null, and its status is the NONE placeholder.
            license_new = license == null ? null : LicenseHelper.decryptLicense(license);
        } catch (LicenseException e) {
            log.error("Failed to decrypt license, bytes:" + license.getEncryptedData().length +
                    " > " + Base64.encodeBase64String(license.getEncryptedData()), e);
            throw e;
        }
        LicenseStatus status = getLicenseStatus(license_new);
        // Validation happens before anything touches disk, so a rejected license leaves both the
        // stored file and the current state unchanged. The license is rejected if any of these
        // five flags is set: long expired, wrong machine, wrong installation, faulty or none.
        if (license_new != null && (LicenseStatusFlag.LONG_EXPIRED.isSet(status.getStatusFlags()) ||
                LicenseStatusFlag.WRONG_MACHINE.isSet(status.getStatusFlags()) ||
                LicenseStatusFlag.WRONG_INSTALLATION.isSet(status.getStatusFlags()) ||
                LicenseStatusFlag.FAULTY.isSet(status.getStatusFlags()) ||
                LicenseStatusFlag.NONE.isSet(status.getStatusFlags()))) {
            BackendEvent.store(BackendEventLevel.WARN, BackendEventModule.license,
                    "licenseRejected",toProps(status));
            throw new LicenseException("Invalid license", status);
        }
        if (license != null) {
            try {
                // The file is created if it does not exist yet, and the raw encrypted bytes are
                // written to it. activate and getEncryptedLicense read those same bytes back.
                OutputStream os = getLicenseFile(true).write();
                try {
                    os.write(license.getEncryptedData());
                    os.flush();
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                throw new LicenseException("Failed to store registered license to disk", e);
            }
        } else {
            try {
                // On removal, only an existing file is deleted; if there is no file, nothing
                // happens.
                IFile f = getLicenseFile(false);
                if (f != null) {
                    f.delete();
                }
            } catch (IOException e) {
                throw new LicenseException("Failed to remove prior license on disk", e);
            }
        }
        if (license_new != null) {
            BackendEvent.store(BackendEventLevel.INFO, BackendEventModule.license,
                    "licenseRegistered", toProps(status));
        } else {
            // The removal event carries the properties of the old status, because the new status
            // is the empty NONE placeholder.
            BackendEvent.store(BackendEventLevel.INFO, BackendEventModule.license,
                    "licenseRemoved", toProps(licenseStatus));
        }
        // In-memory state changes only after the disk write or delete has succeeded. If storage
        // fails, a LicenseException is thrown and the old license stays active.
        updateLicenseStatus(license_new, status);
        if (license_new != null) {
            // Asks the application for an immediate heartbeat so the change is reported without
            // waiting for the next interval.
            Messaging.post(Topics.APPLICATION_CMD_HEARTBEAT,
                    Topics.APPLICATION_CMD_HEARTBEAT_REASON, "Registered license");
        } else {
            Messaging.post(Topics.APPLICATION_CMD_HEARTBEAT,
                    Topics.APPLICATION_CMD_HEARTBEAT_REASON, "Deregistered license");
        }
        return status;
    }

    @Override
    public LicenseStatus registerProxyLicense(EncryptedLicense license) throws LicenseException {
        if (deactivated) {
            throw new IllegalStateException("Service is deactivated");
        }
        LicenseContainer license_new;
        try {
            license_new = license == null ? null : LicenseHelper.decryptLicense(license);
        } catch (LicenseException e) {
            log.error("Failed to decrypt license, bytes:" + license.getEncryptedData().length +
                    " > " + Base64.encodeBase64String(license.getEncryptedData()), e);
            throw e;
        }
        LicenseStatus status = getLicenseStatus(license_new);
        // Stricter than a plain decrypt but looser than registerLicense: only faulty or empty
        // statuses are rejected, so a license that is expired or bound to another machine is still
        // accepted here.
        if (license_new != null && (LicenseStatusFlag.FAULTY.isSet(status.getStatusFlags()) ||
                LicenseStatusFlag.NONE.isSet(status.getStatusFlags()))) {
            BackendEvent.store(BackendEventLevel.WARN, BackendEventModule.license,
                    "licenseRejected",toProps(status));
            throw new LicenseException("Invalid license", status);
        }
        // Nothing is written to disk, so this license lasts only until it is replaced or the
        // component is deactivated. activate reads only the license file.
        updateLicenseStatus(license_new, status);
        if (license_new != null) {
            Messaging.post(Topics.APPLICATION_CMD_HEARTBEAT,
                    Topics.APPLICATION_CMD_HEARTBEAT_REASON, "Registered license");
        } else {
            Messaging.post(Topics.APPLICATION_CMD_HEARTBEAT,
                    Topics.APPLICATION_CMD_HEARTBEAT_REASON, "Deregistered license");
        }
        return status;
    }

    /**
     * Builds the property map attached to backend license events. Every set flag is joined with
     * "|" in enum order; for example, two set flags A and B give "A|B".
     */
    private Map<String, Object> toProps(LicenseStatus status) {
        Map<String, Object> props = new HashMap<>();
        String statusVal = "";
        for (LicenseStatusFlag f : LicenseStatusFlag.values()) {
            if(f.isSet(status.getStatusFlags())) {
                statusVal += (statusVal.isEmpty() ? "" : "|") + f.toString();
            }
        }
        props.put("licenceStatus", statusVal);
        LicenseType val = status.getProperty(LicenseProperties.LICENSE_TYPE);
        if (val != null) {
            props.put("licenceType", val.toString());
        }
        Long l = status.getProperty(LicenseProperties.LICENSE_EXPIRY_DATE);
        if (l != null) {
            props.put("licenceExpiryDate", new Date(l));
        }
        UUID id = status.getProperty(LicenseProperties.LICENSE_INSTANCE_ID);
        if (id != null) {
            props.put("licenseInstanceId", id);
        }
        return props;
    }

    @Override
    public Collection<String> listSecureStorageIds() {
        if (deactivated) {
            throw new IllegalStateException("Service is deactivated");
        }
        Collection<String> ids = new ArrayList<>();
        // Ids come from file names: "abc.secprefs" yields "abc", and files with other endings are
        // skipped. If the folder is missing, the result is an empty list.
        IFolder secStore = persistentArea.getFolder().getFolder(SECSTORE_DIRNAME);
        if (secStore != null) {
            for (IFile f : secStore.listFiles()) {
                if (f.getName().endsWith(SECSTORE_FILE_EXTENSION)) {
                    ids.add(f.getName().substring(0, f.getName().length() - SECSTORE_FILE_EXTENSION.length()));
                }
            }
        }
        return ids;
    }

    @Override
    public String canToggleModule(String id) {
        // Returns null when the module may be toggled, and a reason otherwise. It runs the same
        // checks as activateModule, but reports a message instead of throwing.
        if (licenseStatus == null || LicenseStatusFlag.NONE.isSet(licenseStatus.getStatusFlags()) ||
                LicenseStatusFlag.FAULTY.isSet(licenseStatus.getStatusFlags())) {
            return "Faulty license";
        }
        if (Objects.equals(LicenseModuleSpecs.LEGACY.getId(), id)) {
            return "Legacy module cannot be toggled";
        }
        if (Objects.equals(LicenseModuleSpecs.LIMITED.getId(), id)) {
            return "Limited module cannot be toggled";
        }
        boolean expired = false;
        if (licenseStatus != null) {
            Set<ActiveLicenseModule> modules = licenseStatus.getLicensedModules();
            if (modules != null) {
                // The loop does not stop at the first match, so if several entries share the id,
                // the last one's expiry flag decides the result.
                for (ActiveLicenseModule m : modules) {
                    if (m.getId().equals(id)) {
                        expired = m.getExpiryFlag() == ModuleStatusFlag.EXPIRED;
                    }
                }
            }
        }
        if (expired) {
            return "Module has expired";
        }
        boolean purchased = false;
        if (licenseStatus.getLicensedModules() != null) {
            for (ActiveLicenseModule m : licenseStatus.getLicensedModules()) {
                if (Objects.equals(m.getId(), id)) {
                    purchased = true;
                }
            }
        }
        // A module can be toggled only if it is licensed or its spec is in BETA state.
        if (!Objects.equals(LicenseModuleSpecs.fromId(id).getState(), 
                LicenseModuleState.BETA) && !purchased) {
            return "Module must be licensed or BETA";
        }
        return null;
    }

    @Override
    public Set<LicenseModuleSpec> getAvailableLicenseModuleSpecs() {
        // A LinkedHashSet keeps the order of LicenseModuleSpecs.ALL for the visible modules,
        // followed by revealed and active hidden modules in the order they are added.
        Set<LicenseModuleSpec> available = new LinkedHashSet<>();

        // Add all permanently visible modules
        available.addAll(LicenseModuleSpecs.ALL);
        // Hidden specs are taken out first and come back only through the two steps below.
        available.removeAll(LicenseModuleSpecs.HIDDEN);

        // Add revealed hidden modules
        synchronized (modulesSyncObject) {
            if (revealedModules != null && !revealedModules.isEmpty()) {
                for (String id : revealedModules) {
                    for (LicenseModuleSpec s : LicenseModuleSpecs.HIDDEN) {
                        if (s.getId().equals(id)) {
                            available.add(s);
                        }
                    }
                }
            }
        }

        // Add hidden modules that are active
        for (LicenseModuleSpec s : LicenseModuleSpecs.HIDDEN) {
            if (available.contains(s)) {
                continue;
            }
            boolean found = false;
            Set<ActiveLicenseModule> active = licenseStatus.getActiveModules() != null ?
                    licenseStatus.getActiveModules() :
                    new HashSet<>();
            for (ActiveLicenseModule m : active) {
                if (Objects.equals(s.getId(), m.getId())) {
                    found = true;
                    break;
                }
            }
            if (found) {
                available.add(s);
            }
        }

        return available;
    }

    @Override
    public boolean showHiddenModule(String moduleId, boolean show) {
        // Find hidden module
        LicenseModuleSpec unveil = null;
        // Only ids found in the hidden set can be shown or hidden; any other id returns false
        // without any change.
        for (LicenseModuleSpec s : LicenseModuleSpecs.HIDDEN) {
            if (s.getId().equals(moduleId)) {
                unveil = s;
                break;
            }
        }
        boolean changed = false;
        if (unveil != null) {
            // Beta gets turned off when hidden
            if (!show && Objects.equals(unveil.getState(), LicenseModuleState.BETA)) {
                try {
                    activateModule(moduleId, false, null);
                } catch (Exception e) {
                    // Safe to ignore
                    log.error("Failed to deactivate beta while hiding module: " + moduleId, e);
                }
            }

            // Reveal or hide module
            synchronized (modulesSyncObject) {
                if (show) {
                    // The return value of add or remove tells whether the set actually changed, so
                    // repeating a call does not write preferences again.
                    changed = revealedModules.add(moduleId);
                } else {
                    changed = revealedModules.remove(moduleId);
                }
            }

            if (changed) {
                log.debug("Hidden module " + unveil.getId() + " was " + (show ? "revealed." : "hidden"));
                saveRevealedModules();
            }
        }
        return changed;
    }

    @Override
    public boolean activateModule(String moduleId, boolean enable, String actor) throws LicenseModuleException {

        // These checks match canToggleModule, but each failure throws with the same reason text
        // instead of returning it.
        if (licenseStatus == null || LicenseStatusFlag.NONE.isSet(licenseStatus.getStatusFlags()) ||
                LicenseStatusFlag.FAULTY.isSet(licenseStatus.getStatusFlags())) {
            throw new LicenseModuleException("Faulty license");
        }

        if (Objects.equals(LicenseModuleSpecs.LEGACY.getId(), moduleId)) {
            throw new LicenseModuleException("Legacy module cannot be toggled");
        }
        if (Objects.equals(LicenseModuleSpecs.LIMITED.getId(), moduleId)) {
            throw new LicenseModuleException("Limited module cannot be toggled");
        }

        LicenseModuleSpec spec = LicenseModuleSpecs.fromId(moduleId);
        if (spec == null) {
            throw new LicenseModuleException("Module not found");
        }

        Set<ActiveLicenseModule> licensedModules = licenseStatus.getLicensedModules() != null ?
                licenseStatus.getLicensedModules() :
                new HashSet<>();

        boolean beta = Objects.equals(spec.getState(), LicenseModuleState.BETA);

        boolean licensed = false;
        boolean expired = false;
        // The expiry flag is taken from the last licensed entry with this id, as in
        // canToggleModule.
        for (ActiveLicenseModule l : licensedModules) {
            if (Objects.equals(l.getId(), spec.getId())) {
                licensed = true;
                expired = l.getExpiryFlag() == ModuleStatusFlag.EXPIRED;
            }
        }

        if (expired) {
            throw new LicenseModuleException("Module is expired");
        }

        if (!beta && !licensed) {
            throw new LicenseModuleException("Not a licensed or BETA module");
        }

        // The active set from before the change is captured so the change message can carry both
        // the old and the new active modules.
        Set<ActiveLicenseModule> old = licenseStatus.getActiveModules() != null ?
                licenseStatus.getActiveModules() :
                new HashSet<>();

        boolean changedModules = false;
        boolean changedBetas = false;

        // For a licensed module, enabling takes it out of the disabled set. Disabling adds it
        // there and also drops it from the betas, so it cannot come back as a beta.
        if (licensed) {
            synchronized (modulesSyncObject) {
                if (enable) {
                    changedModules |= disabledModules.remove(moduleId);
                } else {
                    changedModules |= disabledModules.add(moduleId);
                    changedBetas |= activeBetas.remove(moduleId);
                }
            }
        } else {
            // For an unlicensed BETA module, the activeBetas set controls whether it is on.
            // Enabling also removes any disabled entry that would hide it.
            if (beta) {
                synchronized (modulesSyncObject) {
                    if (enable) {
                        changedBetas |= activeBetas.add(moduleId);
                        changedModules |= disabledModules.remove(moduleId);
                    } else {
                        changedBetas |= activeBetas.remove(moduleId);
                    }
                }
            }
        }

        // Only the betas are written to preferences. The disabled set changes only in memory here.
        if (changedBetas) {
            try {
                saveActiveBetas();
            } catch (BackingStoreException e) {
                throw new LicenseModuleException("Failed to update preferences for active beta modules", e);
            }
        }

        if (changedBetas || changedModules) {
            if (enable) {
                BackendEvent.info(BackendEventModule.license, "enableModule",
                        "licenseModule", moduleId);
            } else {
                BackendEvent.info(BackendEventModule.license, "disableModule",
                        "licenseModule", moduleId);
            }

            // The status is recomputed from the updated sets before the message is posted, so
            // getLicenseStatus() below already shows the toggle.
            checkLicenseStatus();

            Messaging.post(Topics.LICENSE_EVENT_ACTIVE_MODULES_CHANGED,
                    Topics.LICENSE_EVENT_ACTIVE_MODULES_CHANGED_ACTOR, actor,
                    Topics.LICENSE_EVENT_ACTIVE_MODULES_CHANGED_MODULES_OLD, old,
                    Topics.LICENSE_EVENT_ACTIVE_MODULES_CHANGED_MODULES, getLicenseStatus().getActiveModules());
        }

        // Returns true only when one of the sets actually changed. Repeating the same request
        // returns false and posts nothing.
        return changedBetas || changedModules;
    }

    @Override
    public String getMachineID() {
        return SystemState.getMachineId();
    }

    @Override
    public String getMachineName() {
        return SystemState.getMachineName();
    }

    @Override
    public Proxy getProxy() {
        return ProxyUtil.getProxy();
    }

    @Override
    public void setProxy(Proxy proxy) {
        if (deactivated) {
            throw new IllegalStateException("Service is deactivated");
        }
        // The proxy takes effect in memory first. If it cannot be saved to preferences, it stays
        // applied for this session and the connectivity message is still posted.
        ProxyUtil.setProxy(proxy);
        try {
            if (proxy != null) {
                ProxyUtil.storeProxy(proxy, preferences);
            } else {
                ProxyUtil.removeProxy(preferences);
            }
        } catch (BackingStoreException e) {
            log.error("Failed to store proxy settings: " + proxy, e);
        }
        Messaging.post(Topics.BACKEND_EVENT_CONNECTIVITY_PROXY_CONFIGURED);
    }

    @Override
    public Proxy getSystemProxy() {
        if (deactivated) {
            throw new IllegalStateException("Service is deactivated");
        }
        return ProxyUtil.getDefaultSystemProxy();
    }

    @Override
    public String getSourceName() {
        return "customer";
    }

    @Override
    public Map<String, Object> getProperties() {
        // Gathers a snapshot of the license, machine, proxy and token state under this component's
        // source name. The license keys appear only while a status exists.
        Map<String, Object> props = new HashMap<>();

        // Values from license
        if (licenseStatus != null) {
            props.put("licenseVersion", licenseStatus.getVersion().toString());
            if (licenseStatus.getGracePeriodEnd() != null) {
                props.put("licenseGraceEnd", licenseStatus.getGracePeriodEnd());
            }
            String val = licenseStatus.getProperty(LicenseProperties.ORGANIZATION_ID);
            if (val != null) {
                props.put("organizationId", val);
            }
            val = licenseStatus.getProperty(LicenseProperties.ORGANIZATION_NAME);
            if (val != null) {
                props.put("organizationName", val);
            }
            UUID id = licenseStatus.getProperty(LicenseProperties.LICENSE_INSTANCE_ID);
            if (id != null) {
                props.put("licenseInstanceId", id.toString());
            }
            LicenseType licenseType = licenseStatus.getProperty(LicenseProperties.LICENSE_TYPE);
            if (licenseType != null) {
                props.put("licenseType", licenseType);
            }
            Long expiryDate = licenseStatus.getProperty(LicenseProperties.LICENSE_EXPIRY_DATE);
            if (expiryDate != null) {
                props.put("licenseExpiryTime", new Date(expiryDate));
            }
            // Set flags are joined with "|" in enum order. The key is left out when no flag is
            // set.
            val = "";
            for (LicenseStatusFlag f : LicenseStatusFlag.values()) {
                if (f.isSet(licenseStatus.getStatusFlags())) {
                    val += (val.isEmpty() ? "" : "|") + f.toString();
                }
            }
            if (val != null && !val.isEmpty()) {
                props.put("licenseStatus", val);
            }
            if (licenseType != null) {
                props.put("licensePreExpiryDays", LicenseType.getPreExpiryDays(licenseType));
                props.put("licensePostExpiryDays", LicenseType.getPostExpiryDays(licenseType));
            }
            val = "";
            // These ids come from a HashSet, so their order in the joined string is not fixed.
            for (ActiveLicenseModule m : getActiveBetas()) {
                val += (val.isEmpty() ? "" : "|") + m.getId();
            }
            if (!val.isEmpty()) {
                props.put("licenseActiveBetas", val);
            }
            val = "";
            for (String m : getDisabledModules()) {
                val += (val.isEmpty() ? "" : "|") + m;
            }
            if (!val.isEmpty()) {
                props.put("disabledModules", val);
            }
            val = licenseStatus.getProperty(LicenseProperties.GENERATOR_ENV);
            if (val != null && !val.isEmpty()) {
                props.put("licenseGeneratorEnv", val);
            }
        }

        // Values from db/os
        props.put("machineName", SystemState.getMachineName());
        props.put("machineId", SystemState.getMachineId());

        // Other values
        Proxy p = getProxy();
        if (p != null) {
            // An AuthProxy is reported only when it is enabled. Any other proxy type is always
            // reported when present.
            if (p instanceof AuthProxy) {
                if (((AuthProxy)p).getEnabled()) { 
                    props.put("webProxy", p.toString());
                }
            } else {
                props.put("webProxy", p.toString());
            }

        }
        if (token != null) {
            props.put("token", token);
        }
        props.put("heartbeatInterval", ProgramSettings.instance().get(ProgramSettings.HEARTBEAT_INTERVAL));

        return props;
    }

    protected void activate(BundleContext context) {

        // The context is set first because updateLicenseStatus, called at the end of this method,
        // registers the status service through it.
        CustomerImpl.context = context;

        // Proxy
        try {
            AuthProxy p = ProxyUtil.readProxy(preferences);
            ProxyUtil.setProxy(p);
            if (p != null) {
                log.debug("Configured proxy: " + p + " (enabled: " + p.getEnabled() + 
                        ") (authenabled: " + p.getAuthEnabled() + ")");
            }
        } catch (BackingStoreException e) {
            log.error("Failed to read proxy preferences", e);
        }
        try {
            Proxy p = ProxyUtil.getDefaultSystemProxy();
            if (p != null) {
                log.debug("System proxy: " + p);
            }
            // The system proxy is used only when no proxy has ever been saved to preferences. A
            // saved proxy from the step above, even a disabled one, is not overridden.
            if (ProxyUtil.proxyIsNeverConfigured(preferences) && p != null) {
                ProxyUtil.setProxy(p);
                log.debug("Using system proxy since proxy has not been configured before");
            }
        } catch (BackingStoreException e) {
            log.error("Failed handling system proxy settings", e);
        }

        // Revealed modules load before active betas. Because showHiddenModule is called here with
        // show set to true, it never reaches activateModule, which would need a license status.
        try {
            loadRevealedModules();
        } catch (BackingStoreException e) {
            log.error("Failed loading active beta modules preferences", e);
        }
        try {
            loadActiveBetas();
        } catch (BackingStoreException e) {
            log.error("Failed loading active beta modules preferences", e);
        }

        // Load prior license
        EncryptedLicense licFromFile = null;
        // The license is searched for in this order: a file named by the licenseFile system
        // property, then the file in the persistent area, then a one-time copy from a folder in
        // the user's home directory.
        String propFile = System.getProperty("licenseFile");
        if (propFile != null) {
            File f = new File(propFile);
            if (f.exists()) {
                try {
                    licFromFile = EncryptedLicense.read(f);
                } catch (IOException e) {
                    log.warn("Failed to read license file", e);
                }
            }
        }
        if (licFromFile == null) {
            IFile licFile = null;
            try {
                licFile = getLicenseFile(false);
            } catch(IOException e) {
                log.warn("Failed to get license file", e);
            }
            if (licFile == null) {
                // One time import from old workspace location
                IFile prevLicFile = getOldLicenseFile();
                if (prevLicFile != null) {
                    try {
                        licFile = getLicenseFile(true);
                    } catch(IOException e) {
                        log.warn("Failed to create license file when importing: " + licFile, e);
                    }
                    if (licFile != null) {
                        try {
                            VfsUtil.copyFile(prevLicFile, licFile);
                            log.info("Imported license file from old workspace location: " + prevLicFile);
                        } catch (IOException e) {
                            log.warn("Failed to import license file from old workspace location: " + prevLicFile, e);
                        }
                    }
                }
            }
            if (licFile != null) {
                try {
                    try (InputStream is = licFile.read()) {
                        licFromFile = EncryptedLicense.read(is);
                    }
                } catch (IOException e) {
                    log.warn("Failed to read license file", e);
                }
            }
        }
        LicenseContainer lc = null;
        if (licFromFile != null) {
            // A decrypt failure is logged and lc stays null, so the component starts with the NONE
            // placeholder status instead of failing to activate.
            try {
                lc = LicenseHelper.decryptLicense(licFromFile);
            } catch (LicenseException e) {
                log.error("Failed to decrypt existing license" +
                        ", bytes:" + licFromFile.getEncryptedData().length + 
                        " > " + Base64.encodeBase64String(licFromFile.getEncryptedData()), e);
            }
        }
        updateLicenseStatus(lc, getLicenseStatus(lc));

        // Schedule master checker
        licenseChecker = new LicenseChecker(this);
        // The first check waits one full interval, because activate has just computed the status.
        timer.scheduleAtFixedRate(licenseChecker, 60000L * LICENSE_CHECK_INTERVAL, 
                60000L * LICENSE_CHECK_INTERVAL);
    }

    protected void deactivate(BundleContext context) {

        // The flag is set before anything is torn down, so calls made during shutdown fail instead
        // of seeing half-cleared state.
        deactivated = true;

        timer.cancel();
        if (licenseChecker != null) {
            licenseChecker.cancel();
            licenseChecker = null;
        }
        // Passing nulls clears the container and status and unregisters the status service. With a
        // null status, the context is not used, which is why it can be cleared afterwards.
        updateLicenseStatus(null, null);

        CustomerImpl.context = null;

    }

    protected void bind(Location persistentArea) {
        this.persistentArea = persistentArea;
    }

    protected void unbind(Location persistentArea) {
        this.persistentArea = null;
    }

    @Deprecated
    public Map<String, String> getIdentifiers() {
        // Takes only the listed keys from getProperties and turns each value into its string form.
        Map<String, Object> props = getProperties();
        props.keySet().retainAll(Arrays.asList("machineId", "machineName", 
                "organizationId", "organizationName",
                "licenseId", "licenseType", "licenseStatus",
                "licenseInstanceId"));
        Map<String, String> stringProps = new HashMap<>();
        for (Map.Entry<String, Object> e : props.entrySet()) {
            stringProps.put(e.getKey(), e.getValue().toString());
        }
        return stringProps;
    }

    /**
     * With create set to false, a missing file comes back as null. With create set to true, a
     * missing file is created empty. An existing file is never replaced.
     */
    private IFile getLicenseFile(boolean create) throws IOException {
        IFile f = persistentArea.getFolder().getFile(LICENSE_FILENAME);
        if (f == null && create) {
            f = persistentArea.getFolder().newFile(LICENSE_FILENAME);
        }
        return f;
    }

    private IFile getOldLicenseFile() {
        // Looks for a license in a fixed folder under user.home. That folder is checked only while
        // the persistent area holds no license.
        java.io.File old = new java.io.File(System.getProperty("user.home") + "/.vScopeWorkspace");
        if (old.isDirectory()) {
            return LocalResolver.resolveFolder(old).getFile(LICENSE_FILENAME);
        }
        return null;
    }

    private LicenseStatus getLicenseStatus(LicenseContainer license) {
        LicenseStatus status;
        // Without a license, this builds a placeholder with version NONE, the NONE flag and an
        // empty property set, so callers always get a status object.
        if (license == null) {
            status = new LicenseStatusImpl(LicenseVersion.NONE, LicenseStatusFlag.NONE.getFlag(),
                    null, new LicenseProperties(new Properties()), null, null);
        } else if (license.isLegacyLicense()) {
            // Both validators get the current active betas and disabled modules, so the same
            // license can produce a different status after a module toggle.
            status = new LegacyLicenseValidator(preferences).getStatus(license, getActiveBetas(), getDisabledModules());
        } else {
            status = new LicenseValidator(preferences).getStatus(license, getActiveBetas(), getDisabledModules());
        }
        return status;
    }

    @Override
    public void setLicenseDates(Long start, Long end) throws LicenseException {
        // Only allowed on a registered, non-legacy developer license. Other licenses are rejected
        // before anything is copied.
        if (licenseContainer == null) {
            throw new LicenseException("No license registered");
        }
        if (!isDevLicense(licenseStatus)) {
            throw new LicenseException("Cannot set license dates on a non developer license");
        }
        if (licenseContainer.isLegacyLicense()) {
            throw new LicenseException("Cannot set license modules on a legacy license");
        }
        try {
            // Works on a writable copy of the properties and builds a new container that holds
            // only those properties. The result is applied in memory and is not written to the
            // license file.
            WritableLicenseProperties p = new LicenseProperties(licenseContainer.getProperties()).copy();
            p.setProperty(LicenseProperties.LICENSE_START_DATE, start);
            p.setProperty(LicenseProperties.LICENSE_EXPIRY_DATE, end);
            WritableLicenseContainer c = new WritableLicenseContainer();
            c.setProperties(p);
            LicenseStatus status = getLicenseStatus(c);
            updateLicenseStatus(c, status);
        } catch (IOException e) {
            throw new LicenseException("Failed to update license dates: " + e.getMessage(), e);
        }
    }

    @Override
    public void setLicenseModules(Set<ActiveLicenseModule> active) throws LicenseException {
        if (licenseContainer == null) {
            throw new LicenseException("No license registered");
        }
        if (!isDevLicense(licenseStatus)) {
            throw new LicenseException("Cannot set license modules on a non developer license");
        }
        if (licenseContainer.isLegacyLicense()) {
            throw new LicenseException("Cannot set license modules on a legacy license");
        }
        try {
            WritableLicenseProperties p = new LicenseProperties(licenseContainer.getProperties()).copy();
            // The set is copied so that later changes by the caller do not reach the license
            // properties.
            p.setProperty(LicenseProperties.ACTIVE_MODULES, new HashSet<>(active));
            WritableLicenseContainer c = new WritableLicenseContainer();
            c.setProperties(p);
            LicenseStatus status = getLicenseStatus(c);
            updateLicenseStatus(c, status);
        } catch (IOException e) {
            throw new LicenseException("Failed to activate modules: " + e.getMessage(), e);
        }
    }

    /**
     * Each beta id becomes a module entry with null fields and -1 as its last value. The new set
     * is built under the lock, so callers can iterate it without locking.
     */
    private Set<ActiveLicenseModule> getActiveBetas() {
        Set<ActiveLicenseModule> modules = new HashSet<>();
        synchronized (modulesSyncObject) {
            if (activeBetas != null) {
                for (String s : activeBetas) {
                    modules.add(new ActiveLicenseModule(s, null, null, -1L));
                }
            }
        }
        return modules;
    }

    private Set<String> getDisabledModules() {
        synchronized (modulesSyncObject) {
            // Returns a copy, so the validators and getProperties can read it while other threads
            // toggle modules.
            return disabledModules != null ? 
                    new HashSet<String>(disabledModules) :
                    new HashSet<>();
        }
    }

    private boolean isDevLicense(LicenseStatus status) {
        if (status == null) {
            return false;
        }
        // A license counts as a developer license if its type is developer, or if its organization
        // id contains a fixed marker substring.
        LicenseType t = status.getProperty(LicenseProperties.LICENSE_TYPE);
        if (t != null && t == LicenseType.developer) {
            return true;
        }
        String id = status.getProperty(LicenseProperties.ORGANIZATION_ID);
        return id != null ? id.contains("isl-dev") : false;
    }

    private void updateLicenseStatus(LicenseContainer c, LicenseStatus s) {
        // Both fields and the static dev flag change before the service is swapped, so code
        // reading this instance sees the new state even before the new registration exists.
        licenseContainer = c;
        licenseStatus = s;
        CustomerUtil.isDevLicense = isDevLicense(s);
        // The old registration is withdrawn before the new one is made, so no two statuses are
        // ever published at once.
        if (licenseStatusReg != null) {
            licenseStatusReg.unregister();
            licenseStatusReg = null;
        }
        if (s != null) {
            licenseStatusReg = context.registerService(LicenseStatus.class, s, null);
        }
    }


    private <T> T getPropertyOverride(LicenseProperty<T> property) {
        // The property id doubles as a framework property key. An empty value counts as no
        // override.
        String strVal = context.getProperty(property.getId());
        if (strVal != null && !strVal.isEmpty()) {
            return property.valueFromString(strVal);
        }
        return null;
    }

    /**
     * Resolution order is framework override, then the license's value, then the property default.
     * For example, with no override and no status, the default is used, and null is returned only
     * when every source is null.
     */
    private <T> String getProperty(LicenseProperty<T> property) {
        T v = getPropertyOverride(property);
        if (v == null && licenseStatus != null) {
            v = licenseStatus.getProperty(property);
        }
        if (v == null) {
            v = property.getDefaultValue();
        }
        if (v != null) {
            return v.toString();
        }
        return null;
    }

    // Manage module settings

    private void loadRevealedModules() throws BackingStoreException {
        // Only keys stored as true are applied. Keys stored as false, or unreadable as booleans,
        // stay hidden.
        if(preferences.nodeExists("revealedModules")) {
            Preferences node = preferences.node("revealedModules");
            for (String k : node.keys()) {
                boolean reveal = node.getBoolean(k, false);
                if (reveal) {
                    showHiddenModule(k, true);
                }
            }
        }
    }

    private void loadActiveBetas() throws BackingStoreException {
        if(preferences.nodeExists("activeBetas")) {
            Preferences node = preferences.node("activeBetas");
            for (String k : node.keys()) {
                boolean active = node.getBoolean(k, false);
                if (active) {
                    try {
                        // This one stored key also turns on a feature flag, in addition to
                        // whatever module it maps to.
                        if (Objects.equals("ipinsight", k)) {
                            FeatureFlags.instance().set(FeatureFlags.IPINSIGHT, true);
                        }
                        // Stored ids may use older names, so they are translated before the spec
                        // lookup. Only specs in BETA or LEGACY state are kept, and an
                        // IllegalArgumentException from either step skips the key.
                        String m = LegacyModuleMapping.translateModuleId(k);
                        LicenseModuleSpec s = LicenseModuleSpecs.fromId(m);
                        if (s != null) {
                            if (s.getState() == LicenseModuleState.BETA ||
                                    s.getState() == LicenseModuleState.LEGACY) {
                                activeBetas.add(m);
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        // Unknown beta, ignore
                    }
                }
            }
        }
    }

    private void saveRevealedModules() {
        try {
            Preferences node = preferences.node("revealedModules");
            // The node is cleared and then rewritten, so ids removed from the set disappear from
            // preferences too.
            node.clear();
            synchronized (modulesSyncObject) {
                for (String k : revealedModules) {
                    node.putBoolean(k, true);
                }
            }
            node.flush();
        } catch (Exception e) {
            log.error("Failed to persist revealed modules to disk: " + e.getMessage(), e);
        }
    }

    private void saveActiveBetas() throws BackingStoreException {
        Preferences node = preferences.node("activeBetas");
        // Same clear-and-rewrite as for revealed modules, except a failure is passed up to
        // activateModule, which turns it into a LicenseModuleException.
        node.clear();
        synchronized (modulesSyncObject) {
            for (String k : activeBetas) {
                node.putBoolean(k, true);
            }
        }
        node.flush();
        // Stores the value 2 under a version key on the parent node, next to the betas.
        preferences.putInt("activeBetasVersion", 2);
        preferences.flush();
    }

    private static String getFrameworkEventTypeName(int type) {
        // Turns a framework event type into a label. Types not listed fall through to hex; for
        // example, 128 gives "unknown 80".
        switch (type) {
            case FrameworkEvent.STARTED:
                return "STARTED";
            case FrameworkEvent.ERROR:
                return "ERROR";
            case FrameworkEvent.PACKAGES_REFRESHED:
                return "PACKAGES REFRESHED";
            case FrameworkEvent.STARTLEVEL_CHANGED:
                return "STARTLEVEL CHANGED";
            case FrameworkEvent.WARNING:
                return "WARNING";
            case FrameworkEvent.INFO:
                return "INFO";
            case FrameworkEvent.STOPPED:
                return "STOPPED";
            default:
                return "unknown " + Integer.toHexString(type);
        }
    }

    private static String getBundleEventTypeName(int type) {
        // Turns a bundle event type into a label. Unlisted types fall through to hex; for example,
        // 512 gives "unknown 200".
        switch (type) {
            case BundleEvent.INSTALLED:
                return "INSTALLED";
            case BundleEvent.STARTED:
                return "STARTED";
            case BundleEvent.STOPPED:
                return "STOPPED";
            case BundleEvent.UPDATED:
                return "UPDATED";
            case BundleEvent.UNINSTALLED:
                return "UNINSTALLED";
            case BundleEvent.RESOLVED:
                return "RESOLVED";
            case BundleEvent.UNRESOLVED:
                return "UNRESOLVED";
            case BundleEvent.STARTING:
                return "STARTING";
            case BundleEvent.STOPPING:
                return "STOPPING";
            default:
                return "unknown " + Integer.toHexString(type);
        }
    }
}
