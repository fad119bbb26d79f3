/*
 * Plain holder that pairs a mobile app tool id with its JSON response and a tool history id. The
 * history id can be set but is read back only through toString, which prints all three fields.
 */
package in.dorsanex.effortplus;

import org.json.JSONObject;

public class DynamicToolResponse {
    private Long mobileAppToolId;
    private JSONObject responseJson;
    private Long toolHistoryId;

    public Long getMobileAppToolId() {
        return mobileAppToolId;
    }

    public JSONObject getResponseJson() {
        return responseJson;
    }

    public void setMobileAppToolId(Long mobileAppToolId) {
        this.mobileAppToolId = mobileAppToolId;
    }

    public void setResponseJson(JSONObject responseJson) {
        this.responseJson = responseJson;
    }

    public void setToolHistoryId(Long toolHistoryId) {
        this.toolHistoryId = toolHistoryId;
    }

    @Override
    public String toString() {
        // responseJson is rendered with JSONObject's own toString.
        return "DynamicToolResponse{" +
                "mobileAppToolId=" + mobileAppToolId +
                ", responseJson=" + responseJson +
                ", toolHistoryId=" + toolHistoryId +
                '}';
    }
}
