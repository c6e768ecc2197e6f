/*
 * Implements the repository and driver operations over the repository, driver, driver_migration,
 * validation_result and hidden_message_user tables. Repositories carry a type: 1 for images, 2 for
 * manual driver repositories and 3 for automatic driver repositories. The public methods pass that
 * type to shared helpers such as saveRepository, deleteRepository and scan. Those helpers check
 * existence with repository and report failures through error as a WebApplicationException with an
 * error body. Driver rows come from walking a repository's folder for .inf files, so their paths
 * stay relative to that folder.
 */
package com.me.osd.common.api.v1.service;

import static com.me.osd.common.api.v1.service.Database.query;
import static com.me.osd.common.api.v1.service.Database.update;

import com.me.ems.framework.uac.api.v1.model.User;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class RepositoryService {
    private static final Logger LOGGER = Logger.getLogger(RepositoryService.class.getName());
    private static final int IMAGE = 1;
    private static final int MANUAL_DRIVER = 2;
    private static final int AUTO_DRIVER = 3;
    /**
     * Both prefixes end in WHERE so the caller can append its condition; the quoted aliases become
     * the camelCase keys of the returned maps.
     */
    private static final String REPOSITORIES = "SELECT id AS \"repositoryID\", name AS \"repositoryName\", type AS \"repositoryType\", path AS \"repositoryPath\", "
            + "remote_office_id AS \"remoteOfficeID\", is_current AS \"isCurrent\", scan_status AS \"scanStatus\" FROM repository WHERE ";
    private static final String DRIVERS = "SELECT id AS \"driverID\", name AS \"driverName\", path AS \"driverPath\", manufacturer AS \"manufacturer\", "
            + "model AS \"model\", repository_id AS \"repositoryID\", is_blocked AS \"isBlocked\" FROM driver WHERE ";

    public Map getNextImageRepositoryName() {
        return nextName(IMAGE, "ImageRepository");
    }

    public Map getNextAutoDriverRepositoryName() {
        return nextName(AUTO_DRIVER, "AutoDriverRepository");
    }

    public Map getNextManualDriverRepositoryName() {
        return nextName(MANUAL_DRIVER, "ManualDriverRepository");
    }

    public Map checkRepositoryNameAvailability(String repositoryName, Integer repositoryType) {
        // A null repositoryType checks the name against every type.
        return Map.of("isAvailable", !isNameTaken(repositoryName, repositoryType, null));
    }

    public Map addImageRepository(Map properties, User user, Long customerId) {
        return saveRepository(IMAGE, null, properties, user, customerId);
    }

    public Map addManualDriverRepository(Map properties, User user, Long customerId) {
        return saveRepository(MANUAL_DRIVER, null, properties, user, customerId);
    }

    public Map addAutoDriverRepository(Map properties, User user, Long customerId) {
        return saveRepository(AUTO_DRIVER, null, properties, user, customerId);
    }

    public List<Map> getImageRepositories(Long remoteOfficeID) {
        // The office id is bound twice so that a null one lists the images of every office.
        return query(REPOSITORIES + "type = 1 AND (remote_office_id = ? OR ? IS NULL)", remoteOfficeID, remoteOfficeID);
    }

    public List<Map> getDriverRepositories(Long remoteOfficeID, Long excludeRepositoryID, Integer repositoryType) {
        // Only types 2 and 3 qualify; a null type or office leaves that filter off, and IS
        // DISTINCT FROM keeps every row when excludeRepositoryID is null.
        return query(REPOSITORIES + "type IN (2, 3) AND (type = ? OR ? IS NULL) AND (remote_office_id = ? OR ? IS NULL) AND id IS DISTINCT FROM ?",
                repositoryType, repositoryType, remoteOfficeID, remoteOfficeID, excludeRepositoryID);
    }

    public Map getRepositoryDetails(Long repositoryID) {
        return repository(repositoryID, null);
    }

    public Map modifyImageRepository(Long repositoryID, Map properties, User user) {
        return saveRepository(IMAGE, repositoryID, properties, user, null);
    }

    public Map modifyManualDriverRepository(Long repositoryID, Map properties, User user) {
        return saveRepository(MANUAL_DRIVER, repositoryID, properties, user, null);
    }

    public Map modifyAutoDriverRepository(Long repositoryID, Map properties, User user) {
        return saveRepository(AUTO_DRIVER, repositoryID, properties, user, null);
    }

    public Map deleteImageRepository(Long repositoryID, User user) {
        return deleteRepository(IMAGE, repositoryID, user);
    }

    public Map deleteManualDriverRepository(Long repositoryID, User user) {
        return deleteRepository(MANUAL_DRIVER, repositoryID, user);
    }

    /** With a "targetRepositoryID", the files and drivers move there first; a failed copy deletes nothing. */
    public Map deleteAutoDriverRepository(Long repositoryID, Map migrationMap, User user) {
        Object targetID = migrationMap == null ? null : migrationMap.get("targetRepositoryID");
        if (targetID == null) {
            return deleteRepository(AUTO_DRIVER, repositoryID, user);
        }
        // repository confirms that the id is an automatic driver repository and answers 404
        // otherwise.
        Path source = Path.of((String) repository(repositoryID, AUTO_DRIVER).get("repositoryPath"));
        // The target must be another driver repository, manual or automatic, else 400; its
        // unaliased path comes back under the key PATH.
        Map target = first(query("SELECT path FROM repository WHERE id = ? AND type IN (2, 3) AND id <> ?", targetID, repositoryID), 400, "No other driver repository");
        // The record starts as failed and takes the driver count before anything moves, so a copy
        // that throws leaves it failed with that count.
        long driverMigrationID = update("INSERT INTO driver_migration (user_name, target_repository_id, status, driver_count) "
                + "VALUES (?, ?, 'failed', (SELECT COUNT(*) FROM driver WHERE repository_id = ?))", name(user), targetID, repositoryID);
        try {
            for (Path file : files(source, ".*")) {
                // Each file keeps its path relative to the source, e.g. Dell/a.inf, so the moved
                // driver rows, whose paths are relative, still match files under the target.
                Path copy = Path.of((String) target.get("PATH"), source.relativize(file).toString());
                Files.createDirectories(copy.getParent());
                Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
            // Drivers are reassigned only after every copy succeeded, and before the delete, whose
            // cascade would otherwise remove them with the repository.
            update("UPDATE driver SET repository_id = ? WHERE repository_id = ?", targetID, repositoryID);
            update("UPDATE driver_migration SET status = 'completed' WHERE id = ?", driverMigrationID);
            deleteRepository(AUTO_DRIVER, repositoryID, user);
        } catch (IOException e) {
            // the migration stays "failed" and the repository stays
        }
        return Map.of("repositoryID", repositoryID, "driverMigrationID", driverMigrationID);
    }

    public Map getDriverMigrationStatus(Long driverMigrationID, User user) {
        // Filtering by user name makes another user's migration answer 404.
        return first(query("SELECT id AS \"driverMigrationID\", status AS \"status\", driver_count AS \"driverCount\" FROM driver_migration WHERE id = ? AND user_name = ?",
                driverMigrationID, name(user)), 404, "No such driver migration");
    }

    public Map getImageRepositoryStatus(Long remoteOfficeID, Boolean isCreateRepoStatus) {
        boolean configured = !getImageRepositories(remoteOfficeID).isEmpty();
        // A HashMap because the optional key is added afterwards, and Map.of gives an immutable
        // map.
        Map status = new HashMap(Map.of("isRepositoryConfigured", configured));
        if (Boolean.TRUE.equals(isCreateRepoStatus)) {
            // Creating an image repository is allowed only where none is configured yet.
            status.put("isCreateRepositoryAllowed", !configured);
        }
        return status;
    }

    public Map getManualDriverRepositoryStatus(Long remoteOfficeID) {
        return Map.of("isRepositoryConfigured", !getDriverRepositories(remoteOfficeID, null, MANUAL_DRIVER).isEmpty());
    }

    public Map getAutoDriverRepositoryStatus(Long remoteOfficeID) {
        List<Map> current = query("SELECT id FROM repository WHERE type = 3 AND is_current AND (remote_office_id = ? OR ? IS NULL)", remoteOfficeID, remoteOfficeID);
        Map status = new HashMap(Map.of("isRepositoryConfigured", !current.isEmpty()));
        // Map.of rejects null values, hence the HashMap for an office with no current repository;
        // the first current row is taken.
        status.put("repositoryID", current.isEmpty() ? null : current.get(0).get("ID"));
        return status;
    }

    public Map configureCurrentAutoDriverRepo(Long repositoryID, User user) {
        Long remoteOfficeID = (Long) first(query("SELECT remote_office_id FROM repository WHERE id = ? AND type = 3", repositoryID), 400, "Not an automatic driver repository")
                .get("REMOTE_OFFICE_ID");
        // Sets is_current true for this id and false for every other automatic repository of the
        // same office, a null office included through IS NOT DISTINCT FROM.
        update("UPDATE repository SET is_current = (id = ?) WHERE type = 3 AND remote_office_id IS NOT DISTINCT FROM ?", repositoryID, remoteOfficeID);
        log("Repository " + repositoryID + " configured as current", user);
        // Reports the office's status, which now names this repository.
        return getAutoDriverRepositoryStatus(remoteOfficeID);
    }

    public Map scanDriverRepositories(Map repositoriesMap, Integer scanType) {
        for (Object repositoryID : ids(repositoriesMap, "repositoryIDs")) {
            // Each id must be a JSON number naming a manual driver repository, else 404; scanType
            // 1 asks for a full scan, and any other value for an incremental one.
            scan(repositoryID, (String) repository(((Number) repositoryID).longValue(), MANUAL_DRIVER).get("repositoryPath"), Integer.valueOf(1).equals(scanType));
        }
        return getDriverRepositoryScanStatus();
    }

    public Map getDriverRepositoryScanStatus() {
        // Lists every manual driver repository, not only those just scanned, each with its driver
        // count.
        return Map.of("repositories", query("SELECT id AS \"repositoryID\", name AS \"repositoryName\", scan_status AS \"scanStatus\", "
                + "(SELECT COUNT(*) FROM driver WHERE repository_id = repository.id) AS \"driverCount\" FROM repository WHERE type = 2"));
    }

    public Map getDriverDetails(Long driverID) {
        return first(query(DRIVERS + "id = ?", driverID), 404, "No such driver");
    }

    public Map blockDriver(Long driverID) {
        return setBlocked(driverID, true);
    }

    public Map unblockDriver(Long driverID) {
        return setBlocked(driverID, false);
    }

    public Map getStorageTypes() {
        // Only types that have drivers appear; type 2 is named manualDriver and any other type
        // autoDriver.
        return Map.of("storageTypes", query("SELECT DISTINCT type AS \"repositoryType\", CASE type WHEN 2 THEN 'manualDriver' ELSE 'autoDriver' END AS \"name\" "
                + "FROM repository WHERE id IN (SELECT repository_id FROM driver) ORDER BY 1"));
    }

    public Map getManufacturerList() {
        return Map.of("manufacturers", distinctDriverValues("manufacturer"));
    }

    public Map getModelList() {
        return Map.of("models", distinctDriverValues("model"));
    }

    public Map getDriversStatus(Map drivers) {
        List<Map> status = new ArrayList<>();
        for (Object driverID : ids(drivers, "driverIds")) {
            // An unknown id adds no entry; isAvailable tests the file under the repository folder,
            // e.g. the folder plus Lenovo/T14/a.inf.
            for (Map driver : query("SELECT d.id, d.is_blocked, r.path AS folder, d.path FROM driver d JOIN repository r ON r.id = d.repository_id WHERE d.id = ?", driverID)) {
                status.add(Map.of("driverID", driver.get("ID"), "isBlocked", driver.get("IS_BLOCKED"),
                        "isAvailable", Files.isRegularFile(Path.of((String) driver.get("FOLDER"), (String) driver.get("PATH")))));
            }
        }
        return Map.of("drivers", status);
    }

    public Map isSingleDriverRepositoryEnabled() {
        // Boolean.getBoolean is true only when the system property equals true, ignoring case.
        return Map.of("isSingleDriverRepo", Boolean.getBoolean("osd.singleDriverRepository"));
    }

    public Map validateRepository(Long repositoryID, Long resourceID) {
        requireResource(repositoryID, resourceID);
        List<Map> results = query("SELECT status FROM validation_result WHERE repository_id = ? AND resource_id = ?", repositoryID, resourceID);
        // Without a stored result the status is notValidated.
        return Map.of("repositoryID", repositoryID, "resourceID", resourceID, "status", results.isEmpty() ? "notValidated" : results.get(0).get("STATUS"));
    }

    /** The check would run on the resource's agent; there is no agent here, so the server checks the folder. */
    public Map sendRepositoryValidationRequest(Long repositoryID, Long resourceID) {
        Path folder = Path.of((String) requireResource(repositoryID, resourceID).get("repositoryPath"));
        // The folder passes only if it is a directory that is both readable and writable.
        String status = Files.isDirectory(folder) && Files.isReadable(folder) && Files.isWritable(folder) ? "success" : "failed";
        // MERGE keyed on the pair replaces an earlier result for the same repository and resource.
        update("MERGE INTO validation_result KEY (repository_id, resource_id) VALUES (?, ?, ?)", repositoryID, resourceID, status);
        return validateRepository(repositoryID, resourceID);
    }

    public Map getImagesInRepository(Long repositoryID) {
        Path folder = Path.of((String) repository(repositoryID, IMAGE).get("repositoryPath"));
        List<Map> images = new ArrayList<>();
        try {
            // The pattern is matched in lower case, so INSTALL.WIM counts too; size is in bytes.
            for (Path file : files(folder, ".*\\.(wim|img)")) {
                images.add(Map.of("imageName", file.getFileName().toString(), "imagePath", folder.relativize(file).toString(), "size", Files.size(file)));
            }
        } catch (IOException e) {
            // a missing folder holds no images
        }
        return Map.of("images", images);
    }

    public Map getCreateShareLocation() {
        return Map.of("shareLocation", shareRoot().toString());
    }

    /** Only the folder is made: sharing it is the operating system's part. */
    public Map createShareInServer(User user, Map createShareMap, Long customerId) {
        Object shareName = createShareMap == null ? null : createShareMap.get("shareName");
        if (isEmpty(shareName)) {
            throw error(400, "shareName is required");
        }
        // With a customer the folder goes one level deeper, e.g. shareRoot/5/Share17 for customer
        // 5.
        Path share = (customerId == null ? shareRoot() : shareRoot().resolve(customerId.toString())).resolve(shareName.toString());
        // An existing folder answers 400 instead of being reused.
        if (Files.exists(share)) {
            throw error(400, "The folder exists");
        }
        try {
            Files.createDirectories(share);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log("Share folder " + share + " created", user);
        return Map.of("sharePath", share.toString());
    }

    public Map getRepositoryMsgStatus(User user) {
        // A null user always sees the message; otherwise it shows until hideRepositoryMsg has
        // stored the name.
        return Map.of("showMessage", user == null || query("SELECT 1 FROM hidden_message_user WHERE user_name = ?", user.getName()).isEmpty());
    }

    public Map hideRepositoryMsg(User user) {
        if (user == null) {
            throw error(400, "No user");
        }
        // MERGE keyed on the name leaves a single row when a user hides the message twice.
        update("MERGE INTO hidden_message_user KEY (user_name) VALUES (?)", user.getName());
        return Map.of("showMessage", false);
    }

    private Map nextName(int type, String prefix) {
        // Counts up from 1 to the first free name of that type, e.g. ImageRepository2 when
        // ImageRepository1 is taken.
        int n = 1;
        while (isNameTaken(prefix + n, type, null)) {
            n++;
        }
        return Map.of("repositoryName", prefix + n);
    }

    private boolean isNameTaken(String repositoryName, Integer type, Long exceptRepositoryID) {
        // Names compare case-insensitively, so MANUAL3 and Manual3 clash; exceptRepositoryID lets
        // a modified repository keep its own name.
        return !query("SELECT 1 FROM repository WHERE LOWER(name) = LOWER(?) AND (type = ? OR ? IS NULL) AND id IS DISTINCT FROM ?",
                repositoryName, type, type, exceptRepositoryID).isEmpty();
    }

    private Map repository(Long repositoryID, Integer type) {
        return first(query(REPOSITORIES + "id = ? AND (type = ? OR ? IS NULL)", repositoryID, type, type), 404, "No such repository");
    }

    /** Adds when repositoryID is null, else modifies. */
    private Map saveRepository(int type, Long repositoryID, Map properties, User user, Long customerId) {
        if (repositoryID != null) {
            // On modify, a missing repository or one of another type answers 404 before the input
            // is checked.
            repository(repositoryID, type);
        }
        if (properties == null || isEmpty(properties.get("repositoryName")) || isEmpty(properties.get("repositoryPath"))) {
            throw error(400, "The name and path are required");
        }
        Object name = properties.get("repositoryName"), path = properties.get("repositoryPath"), remoteOfficeID = properties.get("remoteOfficeID");
        if (isNameTaken(name.toString(), type, repositoryID)) {
            throw error(400, "The name is taken");
        }
        if (repositoryID != null) {
            // remoteOfficeID is written as given, so a modify without it clears the office;
            // customer_id is set only on insert.
            update("UPDATE repository SET name = ?, path = ?, remote_office_id = ? WHERE id = ?", name, path, remoteOfficeID, repositoryID);
        } else {
            repositoryID = update("INSERT INTO repository (name, path, remote_office_id, customer_id, type) VALUES (?, ?, ?, ?, ?)", name, path, remoteOfficeID, customerId, type);
            // Driver repositories are scanned at once, incrementally; image repositories are not
            // scanned.
            if (type != IMAGE) {
                scan(repositoryID, path.toString(), false);
            }
        }
        log("Repository " + repositoryID + " saved", user);
        return Map.of("repositoryID", repositoryID);
    }

    /** Its drivers and validation results go with it (ON DELETE CASCADE). */
    private Map deleteRepository(int type, Long repositoryID, User user) {
        repository(repositoryID, type);
        update("DELETE FROM repository WHERE id = ?", repositoryID);
        log("Repository " + repositoryID + " deleted", user);
        return Map.of("repositoryID", repositoryID);
    }

    private void scan(Object repositoryID, String path, boolean full) {
        Path folder = Path.of(path);
        // An incremental scan keeps known drivers; a full one first deletes every driver row of
        // the repository, so block flags reset.
        if (full) {
            update("DELETE FROM driver WHERE repository_id = ?", repositoryID);
        }
        String scanStatus = "completed";
        try {
            for (Path file : files(folder, ".*\\.inf")) {
                // For Dell/E7/a.inf the row gets name a, manufacturer Dell and model E7; a
                // top-level b.INF gets name b and neither of the other two.
                Path relative = folder.relativize(file);
                // a driver that is there already keeps its row, and so its block flag
                update("MERGE INTO driver (repository_id, path, name, manufacturer, model) KEY (repository_id, path) VALUES (?, ?, ?, ?, ?)", repositoryID, relative.toString(),
                        file.getFileName().toString().replaceFirst("(?i)\\.inf$", ""), relative.getNameCount() > 1 ? relative.getName(0).toString() : null, relative.getNameCount() > 2 ? relative.getName(1).toString() : null);
            }
            // Rows whose file is gone are deleted, whether the file vanished since this scan or
            // since an earlier one.
            for (Map driver : query("SELECT id, path FROM driver WHERE repository_id = ?", repositoryID)) {
                if (!Files.isRegularFile(folder.resolve((String) driver.get("PATH")))) {
                    update("DELETE FROM driver WHERE id = ?", driver.get("ID"));
                }
            }
        } catch (IOException e) {
            // Files.walk throws for a missing folder, so such a repository ends with scan status
            // failed; the status is written either way.
            scanStatus = "failed";
        }
        update("UPDATE repository SET scan_status = ? WHERE id = ?", scanStatus, repositoryID);
    }

    private static List<Path> files(Path folder, String pattern) throws IOException {
        // Walks the whole tree; try-with-resources closes the stream after toList has collected
        // the paths.
        try (Stream<Path> paths = Files.walk(folder)) {
            // The whole lowercased path must match the pattern, hence the leading .* and the
            // lower-case extensions the callers pass.
            return paths.filter(path -> Files.isRegularFile(path) && path.toString().toLowerCase().matches(pattern)).toList();
        }
    }

    private Map setBlocked(Long driverID, boolean blocked) {
        // Zero rows updated means there is no such driver.
        if (update("UPDATE driver SET is_blocked = ? WHERE id = ?", blocked, driverID) == 0) {
            throw error(404, "No such driver");
        }
        return Map.of("driverID", driverID, "isBlocked", blocked);
    }

    private List distinctDriverValues(String column) {
        // column is placed into the SQL text, and the callers pass only fixed column names; each
        // row's single value is taken, with nulls left out, in sorted order.
        return query("SELECT DISTINCT " + column + " FROM driver WHERE " + column + " IS NOT NULL ORDER BY 1").stream().map(row -> row.values().iterator().next()).toList();
    }

    private Map requireResource(Long repositoryID, Long resourceID) {
        // Checked before the repository lookup, so a missing resourceID answers 400 even for an
        // unknown repository.
        if (resourceID == null) {
            throw error(400, "resourceID is required");
        }
        return repository(repositoryID, null);
    }

    private static List ids(Map map, String key) {
        Object ids = map == null ? null : map.get(key);
        // A missing, non-list or empty value answers 400.
        if (!(ids instanceof List) || ((List) ids).isEmpty()) {
            throw error(400, key + " is required");
        }
        return (List) ids;
    }

    private static Path shareRoot() {
        // Defaults to shares under the working directory, made absolute.
        return Path.of(System.getProperty("osd.shareRoot", "shares")).toAbsolutePath();
    }

    private static boolean isEmpty(Object value) {
        // Blank strings count as empty, so a name made of spaces is refused.
        return value == null || value.toString().isBlank();
    }

    private static String name(User user) {
        return user == null ? null : user.getName();
    }

    private static void log(String change, User user) {
        LOGGER.info(change + " by " + name(user));
    }

    private static Map first(List<Map> rows, int status, String message) {
        if (rows.isEmpty()) {
            throw error(status, message);
        }
        return rows.get(0);
    }

    private static WebApplicationException error(int status, String message) {
        // The body is a map with the single key error.
        return new WebApplicationException(Response.status(status).entity(Map.of("error", message)).build());
    }
}
