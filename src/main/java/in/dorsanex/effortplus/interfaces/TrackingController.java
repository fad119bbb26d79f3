/*
 * Contract for a controller that runs tracked work. It covers loading and saving a form; creating,
 * updating, completing and deleting work actions; resolving a work id; saving check-in or
 * check-out locations; scheduling a location timeout; and updating action status. Work and actions
 * are addressed by local Long ids, and saveForm, createWorkAction and resolveWorkId hand back Long
 * ids. The interface itself fixes no order of calls.
 */
package in.dorsanex.effortplus.interfaces;

import in.dorsanex.effortplus.DatabaseWrapper;

public interface TrackingController {

    boolean isTemporary();

    Long saveForm();

    /**
     * This method and resolveWorkId both receive the DatabaseWrapper as an argument and return a
     * boxed Long id.
     */
    Long createWorkAction(DatabaseWrapper databaseWrapper, boolean fixGpsNetworkTimings,
                          boolean shouldCompleteTicket);

    void loadForm(Long formSpecId, Long formId, boolean editMode,
                  Long workId);

    void completeWorkAction(Long localWorkId, Long localWorkActionId,
                            boolean needFixingWorkActionTiming, boolean isAutoStopped,
                            boolean completeCheckedInWork
    );

    void updateWorkAction(Long localWorkId, Long localWorkActionId,
                          boolean isAutoStopped,
                          boolean completeCheckedInWork,
                          Long tentativeEndTime,
                          Long primaryEngineerParameterIndexId,
                          boolean updateForSessionAppCheckOut);

    void deleteWorkAction(Long localWorkActionId);

    Long resolveWorkId(DatabaseWrapper databaseWrapper, boolean shouldCompleteTicket);

    /**
     * The location arrives as one primitive long, latitudeLongitude, in the same form
     * scheduleLocationTimeout takes, while startWorkTime is a nullable Long.
     */
    void saveLocationAction(Long localWorkId, Long localWorkActionId,
                            boolean isCheckIn, boolean fromPeriodicLocationService, boolean deviceMismatch,
                            long latitudeLongitude,
                            Long startWorkTime);

    void scheduleLocationTimeout(Long localWorkId, Long localWorkActionId,
                                 boolean isCheckIn, boolean isAutoStopped, boolean openReportScreen,
                                 long locationTimeout,
                                 Long tentativeEndTime,
                                 long latitudeLongitude);

    void updateActionStatus(Long localWorkId, Long localWorkActionId,
                            boolean completeCheckedInWork,
                            boolean needFixingWorkActionTiming,
                            boolean fromForcedStopWorkTimer,
                            boolean fromCheckInFailure);

    void restartPendingTransfers();

    void validateCustomEntityForm();

    /**
     * action is a bare int code, and no constants for it are declared here.
     */
    void validateAndSaveWorkForm(int action);

    boolean hasUnsavedChanges();
}
