/*
 * Carries three yes/no flags and a message describing what work is still pending: a tool response,
 * an attachment draft and an action form draft. Every flag starts false and the message starts
 * null until a setter is called. The class has no logic beyond getters, setters and a readable
 * toString.
 */
package in.dorsanex.effortplus;

public class WorkPendingInfo {
    private boolean toolResponsePending = false;
    private boolean attachmentDraftExists = false;
    private boolean actionFormDraftExists = false;
    private String message;

    public String getMessage() {
        return message;
    }

    public boolean isActionFormDraftExists() {
        return actionFormDraftExists;
    }

    public boolean isAttachmentDraftExists() {
        return attachmentDraftExists;
    }

    public boolean isToolResponsePending() {
        return toolResponsePending;
    }

    public void setActionFormDraftExists(boolean actionFormDraftExists) {
        this.actionFormDraftExists = actionFormDraftExists;
    }

    public void setAttachmentDraftExists(boolean attachmentDraftExists) {
        this.attachmentDraftExists = attachmentDraftExists;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setToolResponsePending(boolean toolResponsePending) {
        this.toolResponsePending = toolResponsePending;
    }

    /**
     * Lists every flag and puts the message in single quotes, so an empty message appears as ''
     * and a null one as 'null'.
     */
    @Override
    public String toString() {
        return "WorkPendingInfo{" +
                "toolResponsePending=" + toolResponsePending +
                ", attachmentDraftExists=" + attachmentDraftExists +
                ", actionFormDraftExists=" + actionFormDraftExists +
                ", message='" + message + '\'' +
                '}';
    }
}
