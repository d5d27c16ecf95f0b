/*
 * Service for MtDtInputLocType entities, plus a fixed mapping from location names to the five
 * predefined location ids.
 */
package seltato;

import java.util.Objects;

import welroren.workflow.bo.MtDtInputLocType;

public class MtDtInputLocTypeService extends BusinessLogic<MtDtInputLocType> {

    public static final Long START_LOCATION_ID = 1L;
    public static final Long CANCEL_LOCATION_ID = 2L;
    public static final Long DECLINE_LOCATION_ID = 3L;
    public static final Long INVALIDATE_LOCATION_ID = 4L;
    public static final Long ARCHIVE_LOCATION_ID = 5L;

    public static Long getLocationIdByName(String locationName) throws StatusException {
        // A null name throws NullPointerException, while an unknown name throws StatusException.
        Objects.requireNonNull(locationName, "Cannot get location id for name. Location name is null.");
        // Matching ignores case and accepts each name with or without the " workflow" suffix, so
        // both "Cancel Workflow" and "cancel" return 2. Surrounding spaces are not trimmed, so
        // such a name falls to the default branch.
        switch (locationName.toLowerCase()) {
            case "start":
            case "start workflow": {
                return START_LOCATION_ID;
            }
            case "cancel":
            case "cancel workflow": {
                return CANCEL_LOCATION_ID;
            }
            case "decline":
            case "decline workflow": {
                return DECLINE_LOCATION_ID;
            }
            case "invalidate":
            case "invalidate workflow": {
                return INVALIDATE_LOCATION_ID;
            }
            case "archive":
            case "archive workflow": {
                return ARCHIVE_LOCATION_ID;
            }
            default: {
                throw new StatusException("Cannot get location id for name. Location name is unknown: " + locationName);
            }
        }
    }

    public MtDtInputLocTypeService(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }

    @Override
    protected MtDtInputLocType newBo() {
      return new MtDtInputLocType();
    }

}
