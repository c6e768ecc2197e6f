/*
 * Starts OSDApplication in Jersey's test container against an in-memory H2 database and a share
 * root under a per-run directory, then drives the repository endpoints over HTTP. Requests carry
 * X-Customer, usually all so that the ownership checks are skipped, and X-User admin. The database
 * outlives each test through Database's open first connection. So every test uses its own names
 * and remote office numbers, such as Image4 with office 4, to stay apart from the others.
 */
package com.me.osd.common.api.v1.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.osd.common.api.OSDApplication;
import com.me.osd.common.api.v1.service.Database;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.test.JerseyTest;
import org.junit.Test;

public class RepositoryControllerTest extends JerseyTest {
    /**
     * nanoTime keeps each run's folders apart from those of earlier runs.
     */
    private static final Path DIR = Path.of("target", "test-" + System.nanoTime()).toAbsolutePath();

    @Override
    protected Application configure() {
        // Set before the application starts, so Database calls use the in-memory database.
        System.setProperty("osd.db.url", "jdbc:h2:mem:osd");
        System.setProperty("osd.shareRoot", DIR.resolve("shares").toString());
        return new OSDApplication();
    }

    private Invocation.Builder request(String path, String customer) {
        // Suppressing compliance validation lets the client send a DELETE with a body and a PUT
        // without one, as several tests do.
        return client().target(getBaseUri() + "osdeployer/repositories/" + path).property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true)
                .request().header("X-Customer", customer);
    }

    private Response call(String method, String path, String customer, String type, Map body) {
        Invocation.Builder request = request(path, customer).header("X-User", "admin");
        // type becomes a vendor media type, e.g. application/repositoryDetails.v1+json.
        return body == null ? request.method(method) : request.method(method, Entity.entity(body, "application/" + type + ".v1+json"));
    }

    private int status(String method, String path, String type, Map body) {
        // Customer all makes OSDFilter skip every ownership check.
        return call(method, path, "all", type, body).getStatus();
    }

    private Map ok(String method, String path, String type, Map body) {
        Response response = call(method, path, "all", type, body);
        assertEquals(200, response.getStatus());
        return response.readEntity(Map.class);
    }

    private Map get(String path) {
        return ok("GET", path, null, null);
    }

    private Object add(String kind, String name, Path folder, int remoteOfficeID) {
        return ok("POST", kind, "repositoryDetails", Map.of("repositoryName", name, "repositoryPath", folder.toString(), "remoteOfficeID", remoteOfficeID)).get("repositoryID");
    }

    private static Path folder(String... files) throws Exception {
        // Each folder is a fresh temporary directory under DIR, and every file written into it
        // holds the single byte x.
        Path folder = Files.createTempDirectory(Files.createDirectories(DIR), "repository");
        for (String file : files) {
            Files.createDirectories(folder.resolve(file).getParent());
            Files.writeString(folder.resolve(file), "x");
        }
        return folder;
    }

    private Map driver(Object repositoryID, String path) {
        // Looks up the driver id in the database, then reads the driver through the API.
        return get("drivers/" + Database.query("SELECT id FROM driver WHERE repository_id = ? AND path = ?", repositoryID, path).get(0).get("ID"));
    }

    private int count(String path) {
        // Sent without X-User; list endpoints answer with a JSON array.
        return request(path, "all").get(List.class).size();
    }

    @Test
    public void namesAreNumberedAndCheckedWithinTheirType() throws Exception {
        add("image", "ImageRepository1", folder(), 1);
        // ImageRepository1 is taken, so the next free number is 2.
        assertEquals(Map.of("repositoryName", "ImageRepository2"), get("image/defaultName"));
        // The check ignores case, so the lower-case name is unavailable.
        assertEquals(false, get("imagerepository1/checkName?repositoryType=1").get("isAvailable"));
    }

    @Test
    public void addedRepositoryIsReadAndModified() throws Exception {
        Object id = add("manualDriver", "Manual3", folder(), 3);
        // The new name differs only in case from the old one, which the own-id exclusion in
        // isNameTaken allows.
        ok("PUT", "manualDriver/" + id, "repositoryDetails", Map.of("repositoryName", "MANUAL3", "repositoryPath", "/moved"));
        assertEquals(List.of("MANUAL3", "/moved"), List.of(get("" + id).get("repositoryName"), get("" + id).get("repositoryPath")));
        assertEquals(404, status("GET", "999999", null, null));
    }

    @Test
    public void listsFilterByOfficeTypeAndExcludedRepository() throws Exception {
        add("image", "Image4", folder(), 4);
        add("manualDriver", "Manual4", folder(), 4);
        Object auto = add("autoDriver", "Auto4", folder(), 4);
        // Office 4 has one repository of each type.
        assertEquals(1, count("image?remoteOfficeID=4"));
        assertEquals(1, count("drivers?remoteOfficeID=4&repositoryType=3"));
        // Excluding the automatic repository leaves only Manual4.
        assertEquals(1, count("drivers?remoteOfficeID=4&excludeDriverRepository=" + auto));
    }

    @Test
    public void deletionMigratesTheDriversOfAnAutoDriverRepositoryAndLeavesTheFiles() throws Exception {
        Path target = folder();
        // The folder holds Dell/a.inf, so the scan on add makes one driver.
        Object auto = add("autoDriver", "Auto8", folder("Dell/a.inf"), 8);
        Object manual = add("manualDriver", "Manual8", target, 8);
        Object migrationID = ok("DELETE", "autoDriver/" + auto, "deleteAutoDriverRepository", Map.of("targetRepositoryID", manual)).get("driverMigrationID");
        String statusPath = "migration/drivers/" + migrationID + "/status";
        // driverCount 1 is the driver moved over from Auto8.
        assertEquals(Map.of("driverMigrationID", migrationID, "status", "completed", "driverCount", 1), get(statusPath));
        // Another user's request for the same migration answers 404.
        assertEquals(404, request(statusPath, "all").header("X-User", "eve").get().getStatus());
        Object driverID = driver(manual, "Dell/a.inf").get("driverID");
        ok("DELETE", "manualDriver/" + manual, null, null);
        // Deleting the target repository removes the migrated driver row, but the copied file
        // stays.
        assertEquals(404, status("GET", "drivers/" + driverID, null, null));
        assertTrue(Files.exists(target.resolve("Dell/a.inf")));
    }

    @Test
    public void configuredRepositoryIsItsOfficesCurrentOne() throws Exception {
        add("image", "Image10", folder(), 10);
        // Once an image repository exists, creating another for office 10 is not allowed.
        assertEquals(Map.of("isRepositoryConfigured", true, "isCreateRepositoryAllowed", false), get("image/status?remoteOfficeID=10&isCreateRepositoryStatus=true"));
        ok("PUT", "autoDriver/" + add("autoDriver", "Auto10a", folder(), 10) + "/configure", null, null);
        Object second = add("autoDriver", "Auto10b", folder(), 10);
        ok("PUT", "autoDriver/" + second + "/configure", null, null);
        // Configuring Auto10b clears Auto10a's current flag, so the status names the second.
        assertEquals(Map.of("isRepositoryConfigured", true, "repositoryID", second), get("autoDriver/status?remoteOfficeID=10"));
    }

    @Test
    public void scanFindsTheInfFilesAndDropsThoseThatAreGone() throws Exception {
        Path folder = folder("Dell/E7/a.inf", "b.INF");
        Object id = add("manualDriver", "Manual11", folder, 11);
        Map driver = driver(id, "Dell/E7/a.inf");
        // The second folder of Dell/E7/a.inf becomes the model.
        assertEquals("E7", driver.get("model"));
        Files.delete(folder.resolve("b.INF"));
        // Blocks the remaining driver so that the full scan below can show the flag being reset.
        ok("PUT", "drivers/" + driver.get("driverID") + "/block", null, null);
        Map ids = Map.of("repositoryIDs", List.of(id));
        // The incremental scan drops b.INF, whose file was deleted, leaving one driver.
        assertTrue(((List) ok("PUT", "manualDriver/scan", "repositoryIDs", ids).get("repositories")).contains(Map.of("repositoryID", id, "repositoryName", "Manual11", "scanStatus", "completed", "driverCount", 1)));
        ok("PUT", "manualDriver/scan?scanType=1", "repositoryIDs", ids);
        // scanType 1 deleted and re-added the row, so the block is gone.
        assertEquals(false, driver(id, "Dell/E7/a.inf").get("isBlocked"));
        // A folder that does not exist makes the scan on add fail.
        assertEquals("failed", get("" + add("manualDriver", "Missing11", DIR.resolve("missing11"), 11)).get("scanStatus"));
    }

    @Test
    public void driversAreBlockedFilteredAndChecked() throws Exception {
        Path folder = folder("Lenovo/T14/a.inf");
        Object driverID = driver(add("autoDriver", "Auto12", folder, 12), "Lenovo/T14/a.inf").get("driverID");
        assertEquals(Map.of("driverID", driverID, "isBlocked", true), ok("PUT", "drivers/" + driverID + "/block", null, null));
        assertEquals(false, ok("PUT", "drivers/" + driverID + "/unblock", null, null).get("isBlocked"));
        assertEquals(404, status("PUT", "drivers/999999/block", null, null));
        // Type 3 appears because Auto12 now holds a driver.
        assertTrue(((List) get("drivers/storageType").get("storageTypes")).contains(Map.of("repositoryType", 3, "name", "autoDriver")));
        assertTrue(((List) get("drivers/model").get("models")).contains("T14"));
        Files.delete(folder.resolve("Lenovo/T14/a.inf"));
        Map drivers = ok("PUT", "drivers/scan", "driversInfo", Map.of("driverIds", List.of(driverID)));
        // With its file deleted the driver is reported unavailable, while its row remains.
        assertEquals(Map.of("drivers", List.of(Map.of("driverID", driverID, "isBlocked", false, "isAvailable", false))), drivers);
    }

    @Test
    public void validationStoresTheFolderCheckPerResource() throws Exception {
        Object id = add("image", "Image15", folder(), 15);
        // Before any request there is no stored result for resource 1.
        assertEquals("notValidated", get(id + "/validate?resourceID=1").get("status"));
        // The temporary folder is readable and writable, so the check succeeds.
        assertEquals(Map.of("repositoryID", id, "resourceID", 1, "status", "success"), ok("PUT", id + "/validate?resourceID=1", null, null));
    }

    @Test
    public void imagesAreTheWimAndImgFilesUnderTheFolder() throws Exception {
        Object id = add("image", "Image16", folder("win/install.wim", "notes.txt"), 16);
        // notes.txt is ignored, and the size is the one byte that folder wrote.
        assertEquals(List.of(Map.of("imageName", "install.wim", "imagePath", "win/install.wim", "size", 1)), get(id + "/image").get("images"));
    }

    @Test
    public void shareFoldersAreMadeUnderTheShareRoot() {
        Response share = call("POST", "createShareInServer", "5", "createShareInServerInfo", Map.of("shareName", "Share17"));
        // Customer 5's share lands one level below the share root.
        assertEquals(get("createShareLocation").get("shareLocation") + "/5/Share17", share.readEntity(Map.class).get("sharePath"));
        assertTrue(Files.isDirectory(DIR.resolve("shares/5/Share17")));
    }

    @Test
    public void theMessageIsHiddenForTheCallingUserAlone() {
        assertEquals(Map.of("showMessage", false), ok("PUT", "msgStatus", null, null));
        assertEquals(false, get("msgStatus").get("showMessage"));
        // Only admin hid the message, so eve still sees it.
        assertEquals(true, request("msgStatus", "all").header("X-User", "eve").get(Map.class).get("showMessage"));
    }

    @Test
    public void singleDriverRepositoryComesFromItsSetting() {
        System.setProperty("osd.singleDriverRepository", "true");
        assertEquals(true, get("isSingleDriverRepo").get("isSingleDriverRepo"));
        // Cleared so that later tests see the default.
        System.clearProperty("osd.singleDriverRepository");
    }

    @Test
    public void aCustomerReachesOnlyItsOwnIds() throws Exception {
        // Adds remote office 201 for customer 1, so that customer 2 may not name it or the
        // repository made in it.
        Database.update("INSERT INTO remote_office VALUES (?, ?, ?)", 201, "One", 1);
        Map properties = Map.of("repositoryName", "Manual20", "repositoryPath", "/x", "remoteOfficeID", 201);
        Object id = call("POST", "manualDriver", "1", "repositoryDetails", properties).readEntity(Map.class).get("repositoryID");
        // Customer 2 is refused the repository by path, by the remoteOfficeID query and inside a
        // repositoryIDs body.
        assertEquals(403, call("GET", "" + id, "2", null, null).getStatus());
        assertEquals(403, call("GET", "drivers?remoteOfficeID=201", "2", null, null).getStatus());
        assertEquals(403, call("PUT", "manualDriver/scan", "2", "repositoryIDs", Map.of("repositoryIDs", List.of(id))).getStatus());
        // Customer all reaches the same repository.
        assertEquals(200, status("GET", "" + id, null, null));
    }

    @Test
    public void everyEndpointIsRefusedWhileTheOSDeployerIsDisabled() {
        // osd.enabled false makes OSDFilter refuse the class; the property is cleared afterwards.
        System.setProperty("osd.enabled", "false");
        assertEquals(403, status("GET", "image/defaultName", null, null));
        System.clearProperty("osd.enabled");
    }

    @Test
    public void badInputAnswers400() throws Exception {
        Object image = add("image", "Image21", folder(), 21);
        // IMAGE21 clashes with Image21, since names compare in any case.
        assertEquals(400, status("POST", "image", "repositoryDetails", Map.of("repositoryName", "IMAGE21", "repositoryPath", "/x")));
        // An image repository cannot be configured as the current automatic one.
        assertEquals(400, status("PUT", "autoDriver/" + image + "/configure", null, null));
        // Validation needs a resourceID query parameter.
        assertEquals(400, status("PUT", image + "/validate", null, null));
        // An image repository is not a valid migration target.
        assertEquals(400, status("DELETE", "autoDriver/" + add("autoDriver", "Auto21", folder(), 21), "deleteAutoDriverRepository", Map.of("targetRepositoryID", image)));
        // This PUT carries no X-User header.
        assertEquals(400, request("msgStatus", "all").method("PUT").getStatus());
    }
}
