/*
 * Reads, adds and deletes a user's signature images or signature texts, addressing the user by
 * exactly one of SecSignId, User or EMail in the path, or a single image by its SPSignatureImage
 * id. fetch, update and delete share the same selection rules. Naming two selectors is a 400, an
 * empty selector is a wrong-parameter-count error, and an email is first resolved to a single
 * SecSignID, with 404 when none matches. Each selector ends in a SecSignID or user id, which is
 * handed to a helper that checks ownership or a named permission through accessChecker before
 * calling SignatureImageService. Every add or delete also records a profile change through
 * ProfileChangeDao for the affected user.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigImg;
import welroren.mobile.bo.SecSignID;

/**
 * Resource handler for signature images.
 */
public class SignatureImageResource extends RestResourceBase
{
    @Override
    protected Set<Integer> getSupportedIds()
    {
        return sigImgIds;
    }

    @Override
    protected void fetch(AppContext appCtx, Connection conn) throws SQLException, StatusException, ErrorCodeException
    {
        // Optional type filter, read before the selector; null means all types. Only the
        // SecSignId, User and EMail paths use it, and the single-image path ignores it.
        Integer imgTypeId = this.getIntParam("SigImgType");

        if (hasAnyParam("SecSignId"))
        {
            // Combining SecSignId with User or EMail is refused with 400 before anything is
            // loaded; the other two selectors repeat this check from their own side.
            if (hasAnyParam("User", "EMail"))
            {
                throw new ErrorCodeException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            String secSignId = this.getStringParam("SecSignId");

            // An empty SecSignId is treated like a missing one and reported as a wrong parameter
            // count, not as a 404.
            if (StringUtils.isNotEmpty(secSignId))
            {
                resultMap = getImagesBySecSignId(secSignId, imgTypeId, appCtx, conn);
            }
            else
            {
                throw wrongParameterCountError();
            }
        }
        else if (hasAnyParam("User"))
        {
            if (hasAnyParam("SecSignId", "EMail"))
            {
                throw new ErrorCodeException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            Long userId = getLongParam("User");

            // A null from getLongParam is likewise reported as a wrong parameter count.
            if (userId != null)
            {
                resultMap = getImagesByUser(userId, imgTypeId, appCtx, conn);
            }
            else
            {
                throw wrongParameterCountError();
            }
        }
        else if (hasAnyParam("EMail"))
        {
            if (hasAnyParam("SecSignId", "User"))
            {
                throw new ErrorCodeException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            String emailAddress = this.getStringParam("EMail");

            if (StringUtils.isNotEmpty(emailAddress))
            {
                // Several matches throw 409 inside findSecSignIdByEmail, and no match returns null
                // and ends in the 404 below; a found id then follows the same path as a direct
                // SecSignId.
                String secSignId = findSecSignIdByEmail(emailAddress, appCtx, conn);

                if (StringUtils.isNotEmpty(secSignId))
                {
                    resultMap = getImagesBySecSignId(secSignId, imgTypeId, appCtx, conn);
                }
                else
                {
                    throw new ErrorCodeException("Did not find a SecSign ID for email address '" + emailAddress + "'",
                                                    404);
                }
            }
            else
            {
                throw wrongParameterCountError();
            }
        }
        else if (getParamCount() == 1)
        {
            // we have no top level parameter, but have the SigImg ID
            Long sigImgId = this.getLongParam("SPSignatureImage");
            // Reached only when none of the three selectors is present and exactly one path
            // parameter is left, taken as the image id; a null id ends in the not-found error
            // inside getSigImg.
            resultMap = this.getSigImgDetails(sigImgId, appCtx, conn);
        }
        else
        {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void update(AppContext appCtx, Connection conn) throws SQLException, StatusException, ErrorCodeException
    {
        // Same selector rules as fetch, but without a single-image branch, so a request without a
        // selector fails as an unknown parameter. Each branch ends in addSignatureImage for one
        // SecSignID.
        if (hasAnyParam("SecSignId"))
        {
            if (hasAnyParam("User", "EMail"))
            {
                throw new ErrorCodeException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            String secSignId = this.getStringParam("SecSignId");

            if (StringUtils.isNotEmpty(secSignId))
            {
                resultMap = addForSecSignId(secSignId, appCtx, conn);
            }
            else
            {
                throw wrongParameterCountError();
            }
        }
        else if (hasAnyParam("User"))
        {
            if (hasAnyParam("SecSignId", "EMail"))
            {
                throw new ErrorCodeException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            Long userId = getLongParam("User");

            if (userId != null)
            {
                resultMap = addForUser(userId, appCtx, conn);
            }
            else
            {
                throw wrongParameterCountError();
            }
        }
        else if (hasAnyParam("EMail"))
        {
            if (hasAnyParam("SecSignId", "User"))
            {
                throw new ErrorCodeException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            String emailAddress = this.getStringParam("EMail");

            if (StringUtils.isNotEmpty(emailAddress))
            {
                // The new image or text goes to the one user owning the SecSignID found for the
                // address.
                String secSignId = findSecSignIdByEmail(emailAddress, appCtx, conn);

                if (StringUtils.isNotEmpty(secSignId))
                {
                    resultMap = addForSecSignId(secSignId, appCtx, conn);
                }
                else
                {
                    throw new ErrorCodeException("Did not find a SecSign ID for email address '" + emailAddress + "'",
                                                    404);
                }
            }
            else
            {
                throw wrongParameterCountError();
            }
        }
        else
        {
            throw unknownParameterError();
        }
    }

    @Override
    protected void delete(AppContext appCtx, Connection conn) throws SQLException, StatusException, ErrorCodeException
    {
        // With a type id only images of that type are deleted; without one, all of the user's
        // images are.
        Integer imgTypeId = this.getIntParam("SigImgType");

        if (hasAnyParam("SecSignId"))
        {
            if (hasAnyParam("User", "EMail"))
            {
                throw new ErrorCodeException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            String secSignId = this.getStringParam("SecSignId");

            if (StringUtils.isNotEmpty(secSignId))
            {
                // A SecSignID object is needed because deleteImagesOfSecSignId checks ownership by
                // the SecSignID string, not by user id.
                SecSignID sId = loadSecSignId(secSignId, appCtx, conn);
                deleteImagesOfSecSignId(sId, imgTypeId, appCtx, conn);
            }
            else
            {
                throw wrongParameterCountError();
            }
        }
        else if (hasAnyParam("User"))
        {
            if (hasAnyParam("SecSignId", "EMail"))
            {
                throw new ErrorCodeException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            Long userId = getLongParam("User");

            if (userId != null)
            {
                // The user id is first mapped to that user's SecSignID so the same ownership check
                // applies as for the other selectors.
                SecSignID sId = getSecSignIdForUser(userId, appCtx, conn);
                deleteImagesOfSecSignId(sId, imgTypeId, appCtx, conn);
            }
            else
            {
                throw wrongParameterCountError();
            }
        }
        else if (hasAnyParam("EMail"))
        {
            if (hasAnyParam("SecSignId", "User"))
            {
                throw new ErrorCodeException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
            }

            String emailAddress = this.getStringParam("EMail");

            if (StringUtils.isNotEmpty(emailAddress))
            {
                String secSignId = findSecSignIdByEmail(emailAddress, appCtx, conn);

                if (StringUtils.isNotEmpty(secSignId))
                {
                    SecSignID sId = loadSecSignId(secSignId, appCtx, conn);
                    deleteImagesOfSecSignId(sId, imgTypeId, appCtx, conn);
                }
                else
                {
                    throw new ErrorCodeException("Did not find a SecSign ID for email address '" + emailAddress + "'",
                                                    404);
                }
            }
            else
            {
                throw wrongParameterCountError();
            }
        }
        else
        {
            // we have no top level parameter, but have the SigImg ID
            if (getParamCount() == 1)
            {
                // Only one path parameter may remain, taken as the image id; the image's fixed
                // flag and organisation are checked inside deleteSigImg.
                Long sigImgId = this.getLongParam("SPSignatureImage");
                this.deleteSigImg(sigImgId, appCtx, conn);
            }
            else
            {
                throw wrongParameterCountError();
            }
        }
    }

    /**
     * Finds the SecSignID for an email address.
     *
     * @param emailAddress the email address
     * @param appCtx application context
     * @param conn database connection
     * @return the SecSignID string or null
     * @throws SQLException SQL error
     * @throws StatusException status error
     * @throws ErrorCodeException error code error
     */
    private final String findSecSignIdByEmail(String emailAddress, AppContext appCtx, Connection conn)
            throws SQLException, StatusException, ErrorCodeException
    {
        SecSignIdUseService secSignIdUseService = new SecSignIdUseService(appCtx, getAuthContext());
        List<String> secSignIdList = secSignIdUseService.getUserNamesByEmail(emailAddress, true, getSessionOrgId(), conn);
        String secSignId;

        // Three outcomes: no match returns null for the caller to turn into a 404, two or more
        // throw 409 naming the count, and exactly one returns that entry. Example: two accounts
        // sharing the address give a message starting with Found 2 and status 409.
        if (secSignIdList.isEmpty())
        {
            secSignId = null;
        }
        else if (CollectionUtils.sizeOf((Collection<?>) secSignIdList) > 1)
        {
            throw new ErrorCodeException("Found " + CollectionUtils.sizeOf((Collection<?>) secSignIdList)
                                             + " SecSignID user for email address '" + emailAddress + "'.", 409,
                                             emailAddress);
        }
        else
        {
            secSignId = secSignIdList.get(0);
        }

        return secSignId;
    }

    /**
     * Gets a signature image.
     *
     * @param sigImgId signature image ID
     * @param signatureImageService instance of SignatureImageService
     * @param appCtx application context
     * @param conn database connection
     * @return SigImg instance
     * @throws StatusException status error
     * @throws SQLException SQL error
     * @throws ErrorCodeException error code error
     */
    private final SigImg getSigImg(final Long sigImgId, SignatureImageService signatureImageService,
            AppContext appCtx, Connection conn) throws StatusException, SQLException, ErrorCodeException
    {
        SigImg sigIm = null;

        // A null id is reported exactly like an unknown one, so callers need no separate null
        // check.
        if (sigImgId == null)
        {
            throw itemNotFoundError("SigImg", (Object) sigImgId);
        }

        // The lookup has no owner filter; only the organisation is checked here, and each caller
        // adds its own ownership or permission check.
        sigIm = signatureImageService.findSigImgById(sigImgId, conn);

        if (sigIm == null)
        {
            throw itemNotFoundError("SigImg", (Object) sigImgId);
        }

        // ensure that org ID of signature image user matches the org ID of the user triggering the request
        if (!(BooleanUtils.isEqual(getUserId(sigIm.getUserId(), appCtx, conn).getOrgId(), getSessionOrgId())))
        {
            // A mismatch is refused with 403 before any permission check in the callers, so even
            // permission holders cannot reach images of users in another organisation.
            throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                             + "' is not allowed to get signature image details of a user in another org.",
                                             403);
        }

        return sigIm;
    }

    /**
     * Gets the details for a signature image.
     *
     * @param sigImgId signature image ID
     * @param appCtx application context
     * @param conn database connection
     * @return map containing the signature image data
     * @throws StatusException status error
     * @throws SQLException SQL error
     * @throws ErrorCodeException error code error
     */
    private final Map<String, Object> getSigImgDetails(Long sigImgId, AppContext appCtx, Connection conn)
            throws StatusException, SQLException, ErrorCodeException
    {
        SignatureImageService signatureImageService = new SignatureImageService(appCtx, getAuthContext());
        SigImg sigIm = getSigImg(sigImgId, signatureImageService, appCtx, conn);

        // Owners may read their own image, and others need the details permission. Both checks
        // come after getSigImg, so a missing image gives not-found rather than 403.
        if (!accessChecker.isUserId(sigIm.getUserId())
                && !accessChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
                (ProviderSupplier) appCtx, conn))
        {
            throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                             + "' is not allowed to delete signature image.", 403);
        }

        return SignatureImageService.toMap(sigIm);
    }

    /**
     * Gets signature images by SecSignID.
     *
     * @param secSignId SecSignID
     * @param imgTypeId optional signature image type ID
     * @param appCtx application contex
     * @param conn database connection
     * @return map containing the signature images
     * @throws StatusException status error
     * @throws SQLException SQL error
     * @throws ErrorCodeException error code error
     */
    private final Map<String, Object> getImagesBySecSignId(String secSignId, Integer imgTypeId, AppContext appCtx, Connection conn)
            throws StatusException, SQLException, ErrorCodeException
    {
        // The SecSignID is reduced to its user id, so the access check in getImagesByUser compares
        // user ids, not SecSignIDs.
        SecSignID sId = loadSecSignId(secSignId, appCtx, conn);

        return getImagesByUser(sId.getUserId(), imgTypeId, appCtx, conn);
    }

    /**
     * Gets signature images for SMB user.
     *
     * @param userId SMB user ID
     * @param imgTypeId optional signature image type ID
     * @param appCtx application contex
     * @param conn database connection
     * @return map containing the signature images
     * @throws StatusException status error
     * @throws SQLException SQL error
     * @throws ErrorCodeException error code error
     */
    private final Map<String, Object> getImagesByUser(Long userId, Integer imgTypeId, AppContext appCtx, Connection conn)
            throws StatusException, SQLException, ErrorCodeException
    {
        // Allowed for the user themselves or for holders of either listing permission; the
        // conditions short-circuit left to right, so permissions are looked up only for other
        // users.
        if (accessChecker.isUserId(userId)
                || accessChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUsersSignatureImages",
                (ProviderSupplier) appCtx, conn)
                || accessChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
                (ProviderSupplier) appCtx, conn))
        {
            List<SigImg> sigImgList;
            SignatureImageService signatureImageService = new SignatureImageService(appCtx, getAuthContext());

            // With a type id only that type is listed; without one, all images of the user are
            // listed.
            if (imgTypeId != null)
            {
                sigImgList = signatureImageService.listByUserAndType(userId, imgTypeId, conn);
            }
            else
            {
                sigImgList = signatureImageService.listByUser(userId, conn);
            }

            return BusinessLogic.mapById(sigImgList, SignatureImageService::toMap);
        }
        else
        {
            throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                             + "' is not allowed to get signature image list.", 403);
        }
    }

    /**
     * Adds a signature image for a SecSignID.
     *
     * @param secSignId SecSignID
     * @param appCtx application context
     * @param conn database connection
     * @return map containing the signature image
     * @throws ErrorCodeException error code error
     * @throws StatusException status error
     * @throws SQLException SQL error
     */
    private final Map<String, Object> addForSecSignId(String secSignId, AppContext appCtx, Connection conn)
            throws ErrorCodeException, StatusException, SQLException
    {
        SecSignID sId = loadSecSignId(secSignId, appCtx, conn);

        return addSignatureImage(sId, appCtx, conn);
    }

    /**
     * Adds a signature image for a SMB user.
     *
     * @param userId SMB user ID
     * @param appCtx application context
     * @param conn database connection
     * @return map containing the signature image
     * @throws ErrorCodeException error code error
     * @throws StatusException status error
     * @throws SQLException SQL error
     */
    private final Map<String, Object> addForUser(Long userId, AppContext appCtx, Connection conn)
            throws ErrorCodeException, StatusException, SQLException
    {
        // Both add entry points reduce their selector to a SecSignID object so addSignatureImage
        // can read the owner's user id from it.
        SecSignID sId = getSecSignIdForUser(userId, appCtx, conn);

        return addSignatureImage(sId, appCtx, conn);
    }

    /**
     * Adds a signature image or a signature text.
     *
     * @param secSignId SecSignID instance
     * @param appCtx application context
     * @param conn database connection
     * @return map containing the signature image
     * @throws ErrorCodeException error code error
     * @throws StatusException status error
     * @throws SQLException SQL error
     */
    private final Map<String, Object> addSignatureImage(SecSignID secSignId, AppContext appCtx, Connection conn)
            throws ErrorCodeException, StatusException, SQLException
    {
        Map<String, Object> resultMap = null;

        // The presence of fixed, not its value, selects this branch, so even fixed=false needs the
        // fixed-image permission; the stored flag is parsed from the value further down. This
        // branch replaces the owner check, so owners also need the permission.
        if (hasParameter("fixed"))
        {
            if (!accessChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
                    (ProviderSupplier) appCtx, conn))
            {
                throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                                 + "' is not allowed to update a fixed signature image.", 403);
            }
        }
        else if (!accessChecker.isUserId(secSignId.getUserId())
                && !accessChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
                (ProviderSupplier) appCtx, conn))
        {
            // Without fixed, owners may add to their own account, and anyone else needs the update
            // permission.
            throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                             + "' is not allowed to update signature image.", 403);
        }

        Logger.info("Add signature image for user with ID '" + secSignId + "'.");

        byte[] imgData = null;

        // A base64 image in signatureimg takes precedence, and the sig_file upload is read only
        // when that parameter is absent. With neither, imgData stays null, which the type checks
        // below accept for text types.
        if (hasParameter("signatureimg"))
        {
            String imgStr = this.getParameter("signatureimg");
            imgData = Base64Encoder.decode(imgStr);

            // The decoded bytes must pass one of the two type tests or the request fails with 400;
            // uploads below use the same pair of tests.
            if (!(Base64Encoder.isImageOfType(imgData, 1, 3)
                    || StringUtils.isSupportedImage(imgData, null)))
            {
                throw new ErrorCodeException("Uploaded base64 signature image is of an unsupported type.", 400);
            }
        }
        else
        {
            HttpResponse uploadedImg = this.getRequest().getUploadedFile("sig_file");

            if (uploadedImg != null)
            {
                // The upload goes through validateUploads before its bytes are inspected, so
                // errors from that validation come first.
                validateUploads(Collections.singletonList(uploadedImg), appCtx, conn);

                if (Base64Encoder.isImageOfType(uploadedImg.getData(), 1, 3)
                        || StringUtils.isSupportedImage(uploadedImg.getData(), null))
                {
                    imgData = uploadedImg.getData();
                }
                else
                {
                    throw new ErrorCodeException("Uploaded signature image is of an unsupported type.", 400);
                }
            }
        }

        // check if signature image text is provided together with signature image
        String sigTxt = this.getParameter("sigtext");

        // Text and image exclude each other: a non-empty sigtext together with any image data is a
        // 400.
        if ((StringUtils.isNotEmpty(sigTxt)) && (imgData != null))
        {
            throw new ErrorCodeException("Cannot set both, signature image and signature annotation signature text.", 400);
        }

        // The type id is mandatory. It is parsed with Integer.parseInt, so non-numeric text throws
        // NumberFormatException instead of a 400.
        if (!hasParameter("sigimgtypeid"))
        {
            throw new ErrorCodeException("Cannot add signature image or signature annotation signature text. "
                                            + "The signature image type is not given.", 400);
        }

        int sigImgTypeId = Integer.parseInt(getParameter("sigimgtypeid"));

        // The type decides which content must be present: a text type needs non-empty sigtext and
        // an image type needs image data. Example: an image type sent with only sigtext passes the
        // exclusivity check above but fails here with 400.
        if (SignatureImageTypeService.isTextType(sigImgTypeId) && (StringUtils.isEmpty(sigTxt)))
        {
            throw new ErrorCodeException("Cannot add signature text. "
                                            + "The signature text is null or empty but the signature image type is set to '"
                                            + sigImgTypeId + "'.", 400);
        }

        if (SignatureImageTypeService.isImageType(sigImgTypeId) && (imgData == null))
        {
            throw new ErrorCodeException("Cannot add signature image. "
                                            + "The signature image is null but the signature image type is set to '"
                                            + sigImgTypeId + "'.", 400);
        }

        final Long sessionUserId = getSessionUserId();
        final boolean isFixed = Boolean.parseBoolean(getParameter("fixed"));
        final boolean deleteExisting = Boolean.parseBoolean(getParameter("deleteexisting"));
        SignatureImageService signatureImageService = new SignatureImageService(appCtx, getAuthContext());
        ProfileChangeDao profileChangeDao = new ProfileChangeDao(appCtx, getAuthContext());

        // Deletion runs before the add so that deleteByUser, which removes all of the user's
        // images, cannot remove the new one. It is recorded with change code 3, the code the
        // delete paths use as well.
        if (deleteExisting)
        {
            signatureImageService.deleteByUser(secSignId.getUserId(), conn);
            profileChangeDao.addChange(secSignId.getUserId(), Long.valueOf(3L), null, null, sessionUserId, null, conn);
        }

        SigImg sigImg = signatureImageService.addSignature(secSignId.getUserId(), imgData, sigTxt, sigImgTypeId, isFixed,
                sessionUserId, conn);
        // Each add is recorded with change code 2 for the target user, passing the session user
        // id.
        profileChangeDao.addChange(secSignId.getUserId(), Long.valueOf(2L), null, null, sessionUserId, null, conn);
        resultMap = SignatureImageService.toMap(sigImg);

        return resultMap;
    }

    /**
     * Deletes a signature image.
     *
     * @param sigImgId signature image ID
     * @param appCtx application context
     * @param conn database connection
     * @throws ErrorCodeException error code error
     * @throws StatusException status error
     * @throws SQLException SQL error
     */
    private final void deleteSigImg(Long sigImgId, AppContext appCtx, Connection conn)
            throws ErrorCodeException, StatusException, SQLException
    {
        SignatureImageService signatureImageService = new SignatureImageService(appCtx, getAuthContext());
        // getSigImg has already enforced existence and the same organisation before these
        // permission checks.
        SigImg sigIm = getSigImg(sigImgId, signatureImageService, appCtx, conn);

        // Fixed images need the fixed-delete permission even for their owner; other images may be
        // deleted by the owner or by holders of the delete permission.
        if (BooleanUtils.isTrue(sigIm.getFixed()))
        {
            if (!accessChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",
                    (ProviderSupplier) appCtx, conn))
            {
                throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                                 + "' is not allowed to delete a fixed signature image.", 403);
            }
        }
        else if (!accessChecker.isUserId(sigIm.getUserId())
                && !accessChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
                (ProviderSupplier) appCtx, conn))
        {
            throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                             + "' is not allowed to delete signature image.", 403);
        }

        Logger.info("Delete signature image with ID '" + sigImgId + "'.");

        // sigIm was loaded before the delete, so its owner id is still available for the profile
        // change recorded afterwards.
        signatureImageService.deleteById(sigImgId, conn);

        ProfileChangeDao profileChangeDao = new ProfileChangeDao(appCtx, getAuthContext());
        profileChangeDao.addChange(sigIm.getUserId(), Long.valueOf(3L), null, null, getSessionUserId(), null, conn);
    }

    /**
     * Deletes signature images for a SecSignID.
     *
     * @param secSignId SecSignID instance
     * @param imgTypeId optional signature image type ID
     * @param appCtx application context
     * @param conn database connection
     * @throws ErrorCodeException error code error
     * @throws StatusException status error
     * @throws SQLException SQL error
     */
    private final void deleteImagesOfSecSignId(SecSignID secSignId, Integer imgTypeId, AppContext appCtx,
            Connection conn) throws ErrorCodeException, StatusException, SQLException
    {
        // Ownership is checked by comparing SecSignID strings through isSecSignId, whereas the
        // other checks in this class compare user ids.
        if (!accessChecker.isSecSignId(secSignId.getSecSignId())
                && !accessChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
                (ProviderSupplier) appCtx, conn))
        {
            throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                             + "' is not allowed to delete signature image.", 403);
        }

        Logger.info("Delete signature images of SecSignID '" + secSignId + "'");

        SignatureImageService signatureImageService = new SignatureImageService(appCtx, getAuthContext());

        // Without a type id every image of the user is deleted; with one, only images of that type
        // are deleted.
        if (imgTypeId == null)
        {
            signatureImageService.deleteByUser(secSignId.getUserId(), conn);
        }
        else
        {
            signatureImageService.deleteByUserAndType(secSignId.getUserId(), imgTypeId, conn);
        }

        // One change with code 3 is recorded per call, whether one type or all images were
        // removed.
        new ProfileChangeDao(appCtx, getAuthContext()).addChange(secSignId.getUserId(), Long.valueOf(3L), null, null,
                getSessionUserId(), null, conn);
    }
}
