/*
 * Exposes the OS deployer repository REST API under osdeployer/repositories, covering image,
 * automatic-driver and manual-driver repositories, single drivers, share creation and driver
 * migration status. Each resource method pulls what it needs out of the request and hands it to
 * the one RepositoryService held in a field, returning that service's Map or List of Maps as the
 * response entity. Methods that act for a user read the principal from the request's security
 * context and cast it to User. The add and share-creation methods also turn the X-Customer request
 * property into an optional customer ID. Class and method annotations declare the OSD-enabled
 * check, customer segmentation, and which parameter each OSDValidation ties to which resource
 * type.
 */
package com.me.osd.common.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.annotations.ProductMatched;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.common.api.v1.service.RepositoryService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * Literal paths below share this root with the {repositoryID} and {repositoryName} templates.
 * Standard JAX-RS matching ranks templates with more literal characters first, so GET .../drivers
 * reaches getDriverRepositories and GET .../image reaches getImageRepositories, instead of
 * getRepositoryDetails trying to read the word as an ID.
 */
@Path("osdeployer/repositories")
@OSDEnabled(checkOSDEnabled = true)
public class RepositoryController {
    /**
     * Created with the controller instance and used by every endpoint. This is the controller's
     * only field, so all behavior and state sit in the service.
     */
    RepositoryService repositoryService = new RepositoryService();

    @GET
    @Path("image/defaultName")
    @Produces("application/defaultImageRepoName.v1+json")
    public Map getNextImageRepositoryName() {
        return repositoryService.getNextImageRepositoryName();
    }

    @GET
    @Path("autoDriver/defaultName")
    @Produces("application/defaultAutoDriverRepoName.v1+json")
    public Map getNextAutoDriverRepositoryName() {
        return repositoryService.getNextAutoDriverRepositoryName();
    }

    @GET
    @Path("manualDriver/defaultName")
    @Produces("application/defaultManualDriverRepoName.v1+json")
    public Map getNextManualDriverRepositoryName() {
        return repositoryService.getNextManualDriverRepositoryName();
    }

    @GET
    @Path("drivers/{driverID}")
    @Produces("application/driverDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "driverID", resourceType = "drivers")
    public Map getDriverDetails(@PathParam("driverID") Long driverID) {
        return repositoryService.getDriverDetails(driverID);
    }

    @PUT
    @Path("manualDriver/scan")
    @Produces("application/driverRepoScanStatus.v1+json")
    @Consumes("application/repositoryIDs.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "repositoryIDs", resourceType = "manualDriverRepository")
    public Map reScanDriverRepositories(Map repositoriesMap, @QueryParam("scanType") Integer scanType) {
        // scanType is an optional boxed query parameter, so if it is omitted, null is passed
        // through unchanged.
        return repositoryService.scanDriverRepositories(repositoriesMap,scanType);
    }

    @GET
    @Path("manualDriver/scan")
    @Produces("application/driverRepoScanStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map getDriverRepositoryScanStatus() {
        return repositoryService.getDriverRepositoryScanStatus();
    }

    @GET
    @Path("msgStatus")
    @Produces("application/repositoryMsgStatus.v1+json")
    public Map getRepositoryMsgStatus(@Context ContainerRequestContext containerRequestContext) {
        // getUserPrincipal returns a Principal, and this cast expects it to be a User. Any other
        // Principal type throws ClassCastException, and a missing principal passes null to the
        // service. The same pattern repeats in the methods below.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.getRepositoryMsgStatus(user);
    }

    @PUT
    @Path("msgStatus")
    @Produces("application/repositoryMsgStatus.v1+json")
    public Map hideRepositoryMsg(@Context ContainerRequestContext containerRequestContext) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.hideRepositoryMsg(user);
    }

    @GET
    @Path("image/status")
    @Produces("application/imageRepoStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
    public Map getImageRepositoryStatus(@QueryParam("remoteOfficeID") Long remoteOfficeID, @QueryParam("isCreateRepositoryStatus") Boolean isCreateRepoStatus) {
        return repositoryService.getImageRepositoryStatus(remoteOfficeID, isCreateRepoStatus);
    }

    @GET
    @Path("autoDriver/status")
    @Produces("application/autoDriverRepoConfiguredStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
    public Map getAutoDriverRepositoryStatus(@QueryParam("remoteOfficeID") Long remoteOfficeID) {
        return repositoryService.getAutoDriverRepositoryStatus(remoteOfficeID);
    }

    @GET
    @Path("manualDriver/status")
    @Produces("application/manualDriverRepoStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
    public Map getManualDriverRepositoryStatus(@QueryParam("remoteOfficeID") Long remoteOfficeID) {
        return repositoryService.getManualDriverRepositoryStatus(remoteOfficeID);
    }

    @GET
    @Path("{repositoryID}")
    @Produces("application/repositoryDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "repositoryID", resourceType = "shareRepository")
    public Map getRepositoryDetails(@PathParam("repositoryID") Long repositoryID) {
        return repositoryService.getRepositoryDetails(repositoryID);
    }

    @PUT
    @Path("autoDriver/{repositoryID}/configure")
    @Produces("application/autoDriverRepoConfiguredStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "repositoryID", resourceType = "shareRepository")
    public Map configureCurrentAutoDriverRepo(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.configureCurrentAutoDriverRepo(repositoryID, user);
    }

    @GET
    @Path("drivers")
    @Produces("application/repositories.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
    public List<Map> getDriverRepositories(@QueryParam("remoteOfficeID") Long remoteOfficeID, @QueryParam("excludeDriverRepository") Long excludeRepositoryID, @QueryParam("repositoryType") Integer repositoryType) {
        return repositoryService.getDriverRepositories(remoteOfficeID, excludeRepositoryID, repositoryType);
    }


    @GET
    @Path("image")
    @Produces("application/repositories.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
    public List<Map> getImageRepositories(@QueryParam("remoteOfficeID") Long remoteOfficeID) {
        return repositoryService.getImageRepositories(remoteOfficeID);
    }

    @GET
    @Path("{repositoryID}/validate")
    @Produces("application/repositoryValidationStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({@OSDValidation(checkCustomerRel = true, pathParam = "repositoryID", resourceType = "shareRepository"), @OSDValidation(checkCustomerRel = true, queryParam = "resourceID", resourceType = "osdResource")})
    public Map validateRepository(@PathParam("repositoryID") Long repositoryID, @QueryParam("resourceID") Long resourceID) {
        return repositoryService.validateRepository(repositoryID, resourceID);
    }

    @PUT
    @Path("{repositoryID}/validate")
    @Produces("application/repositoryValidationStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({@OSDValidation(checkCustomerRel = true, pathParam = "repositoryID", resourceType = "shareRepository"), @OSDValidation(checkCustomerRel = true, queryParam = "resourceID", resourceType = "osdResource")})
    public Map sendRepositoryValidationRequest(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID, @QueryParam("resourceID") Long resourceID) {
        return repositoryService.sendRepositoryValidationRequest(repositoryID, resourceID);
    }

    @POST
    @Path("image")
    @Produces("application/repositoryAddedStatus.v1+json")
    @Consumes("application/repositoryDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "remoteOfficeID", resourceType = "osdRemoteOffice")
    public Map addImageRepository(@Context ContainerRequestContext containerRequestContext, Map properties) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // The customer comes from a request property, not read from headers here, and is cast to
        // String.
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerId = null;
        // Worked cases: "42" becomes 42L; "all", "ALL" or an absent property leave customerId
        // null; any other non-numeric text makes Long.parseLong throw NumberFormatException.
        if (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) {
            customerId = Long.parseLong(customerIdStr);
        }
        return repositoryService.addImageRepository(properties, user, customerId);
    }

    @POST
    @Path("manualDriver")
    @Produces("application/repositoryAddedStatus.v1+json")
    @Consumes("application/repositoryDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "remoteOfficeID", resourceType = "osdRemoteOffice")
    public Map addManualDriverRepository(@Context ContainerRequestContext containerRequestContext, Map properties) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerId = null;
        if (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) {
            customerId = Long.parseLong(customerIdStr);
        }
        return repositoryService.addManualDriverRepository(properties, user, customerId);
    }

    @POST
    @Path("autoDriver")
    @Produces("application/repositoryAddedStatus.v1+json")
    @Consumes("application/repositoryDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "remoteOfficeID", resourceType = "osdRemoteOffice")
    public Map addAutoDriverRepository(@Context ContainerRequestContext containerRequestContext, Map properties) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerId = null;
        if (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) {
            customerId = Long.parseLong(customerIdStr);
        }
        return repositoryService.addAutoDriverRepository(properties, user, customerId);
    }


    @PUT
    @Path("image/{repositoryID}")
    @Produces("application/repositoryModifiedStatus.v1+json")
    @Consumes("application/repositoryDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({@OSDValidation(checkCustomerRel = true, pathParam = "repositoryID", resourceType = "imageRepository"), @OSDValidation(checkCustomerRel = true, payload = "remoteOfficeID", resourceType = "osdRemoteOffice")})
    public Map modifyImageRepository(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID, Map properties) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.modifyImageRepository(repositoryID, properties, user);
    }

    @PUT
    @Path("manualDriver/{repositoryID}")
    @Produces("application/repositoryModifiedStatus.v1+json")
    @Consumes("application/repositoryDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({@OSDValidation(checkCustomerRel = true, pathParam = "repositoryID", resourceType = "manualDriverRepository"), @OSDValidation(checkCustomerRel = true, payload = "remoteOfficeID", resourceType = "osdRemoteOffice")})
    public Map modifyManualDriverRepository(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID, Map properties) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.modifyManualDriverRepository(repositoryID, properties, user);
    }

    @PUT
    @Path("autoDriver/{repositoryID}")
    @Produces("application/repositoryModifiedStatus.v1+json")
    @Consumes("application/repositoryDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({@OSDValidation(checkCustomerRel = true, pathParam = "repositoryID", resourceType = "automaticDriverRepository"), @OSDValidation(checkCustomerRel = true, payload = "remoteOfficeID", resourceType = "osdRemoteOffice")})
    public Map modifyAutoDriverRepository(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID, Map properties) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.modifyAutoDriverRepository(repositoryID, properties, user);
    }

    @DELETE
    @Path("image/{repositoryID}")
    @Produces("application/repositoryDeletedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "repositoryID", resourceType = "imageRepository")
    public Map deleteImageRepository(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.deleteImageRepository(repositoryID, user);
    }

    @DELETE
    @Path("manualDriver/{repositoryID}")
    @Produces("application/repositoryDeletedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "repositoryID", resourceType = "manualDriverRepository")
    public Map deleteManualDriverRepository(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.deleteManualDriverRepository(repositoryID, user);
    }

    @DELETE
    @Path("autoDriver/{repositoryID}")
    @Produces("application/repositoryDeletedStatus.v1+json")
    @Consumes("application/deleteAutoDriverRepository.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "repositoryID", resourceType = "automaticDriverRepository")
    public Map deleteAutoDriverRepository(@Context ContainerRequestContext containerRequestContext, @PathParam("repositoryID") Long repositoryID, Map migrationMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.deleteAutoDriverRepository(repositoryID, migrationMap, user);
    }

    @GET
    @Path("{repositoryID}/image")
    @Produces("application/repositoryImages.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "repositoryID", resourceType = "imageRepository")
    public Map getImagesInRepository(@PathParam("repositoryID") Long repositoryID) {
        return repositoryService.getImagesInRepository(repositoryID);
    }

    @GET
    @Path("createShareLocation")
    @Produces("application/createShareLocation.v1+json")
    @ProductMatched({"DCEE", "OSD"})
    public Map getCreateShareLocation() {
        return repositoryService.getCreateShareLocation();
    }

    @POST
    @Path("createShareInServer")
    @Produces("application/createShareInServer.v1+json")
    @Consumes("application/createShareInServerInfo.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @ProductMatched({"DCEE", "OSD"})
    public Map createShareInServer(@Context ContainerRequestContext containerRequestContext, Map createShareMap) {
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerId = null;
        if (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) {
            customerId = Long.parseLong(customerIdStr);
        }
        // Here the principal is cast inline and passed first, ahead of the body map and the parsed
        // customer ID, to match the service's parameter order.
        return repositoryService.createShareInServer((User) containerRequestContext.getSecurityContext().getUserPrincipal(), createShareMap, customerId);
    }

    @GET
    @Path("{repositoryName}/checkName")
    @Produces("application/repositoryNameAvailability.v1+json")
    public Map checkRepositoryNameAvailability(@PathParam("repositoryName") String repositoryName, @QueryParam("repositoryType") Integer repositoryType) {
        return repositoryService.checkRepositoryNameAvailability(repositoryName, repositoryType);
    }

    @PUT
    @Path("drivers/{driverID}/block")
    @Produces("application/driverBlock.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "driverID", resourceType = "drivers")
    public Map blockDriver(@PathParam("driverID") Long driverID) {
        return repositoryService.blockDriver(driverID);
    }

    @PUT
    @Path("drivers/{driverID}/unblock")
    @Produces("application/driverUnblock.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "driverID", resourceType = "drivers")
    public Map unblockDriver(@PathParam("driverID") Long driverID) {
        return repositoryService.unblockDriver(driverID);
    }

    @GET
    @Path("drivers/storageType")
    @Produces("application/driverStorageTypeOptions.v1+json")
    public Map getRepositoryTypes() {
        return repositoryService.getStorageTypes();
    }

    @GET
    @Path("drivers/manufacturer")
    @Produces("application/driverManufacturerOptions.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map getManufacturerOptions() {
        return repositoryService.getManufacturerList();
    }

    @GET
    @Path("drivers/model")
    @Produces("application/driverModelOptions.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map getModelOptions() {
        return repositoryService.getModelList();
    }

    @PUT
    @Path("drivers/scan")
    @Produces("application/driversStatus.v1+json")
    @Consumes("application/driversInfo.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "driverIds", resourceType = "drivers")
    public Map getDriversStatus(Map drivers) {
        return repositoryService.getDriversStatus(drivers);
    }

    @GET
    @Path("isSingleDriverRepo")
    @Produces("application/isSingleDriverRepo.v1+json")
    public Map getSingleDriverRepoStatus() {
        return repositoryService.isSingleDriverRepositoryEnabled();
    }

    @GET
    @Path("migration/drivers/{driverMigrationID}/status")
    @Produces("application/driverMigrationStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = false, payload = "driverMigrationID", resourceType = "driverMigrationID")
    public Map getDriverMigrationStatus(@Context ContainerRequestContext containerRequestContext, @PathParam("driverMigrationID") Long driverMigrationID) {
        // The migration ID from the path and the caller's User are passed together to the service.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return repositoryService.getDriverMigrationStatus(driverMigrationID, user);
    }

}
