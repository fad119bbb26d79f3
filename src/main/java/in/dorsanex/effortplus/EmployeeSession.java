/*
 * Builds a session holder from a JSON response text. parse returns null when the text is not a
 * JSON object. When empId is empty, the response's description, code and smsc are kept; otherwise
 * empFirstName and rank are. empNo and effortToken are read in both cases, and with the private
 * constructor, parse is the only way to get an instance.
 */
package in.dorsanex.effortplus;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EmployeeSession {

    private String effortToken;
    private String empId;
    private String empFirstName;
    private String empNo;
    private String rank;
    private String description;
    private String code;
    private String smsc;

    public static EmployeeSession parse(String response){
        EmployeeSession session = null;
        try{
        // nextValue can yield an array, a string or another JSON value, which the check below
        // rejects.
        Object json = new JSONTokener(response).nextValue();
        if(!(json instanceof JSONObject)) return null;
        JSONObject jsonSession  = (JSONObject)json;

        session = new EmployeeSession();

        session.empId = AppUtils.getJsonString(jsonSession, "empId");
        session.empNo = AppUtils.getJsonString(jsonSession, "empNo");
        // An empty empId is what separates the two kinds of response, so the other group of fields
        // stays null.
        if(TextUtils.isEmpty(session.empId)){
            session.description = AppUtils.getJsonString(jsonSession, "description");
            session.code = AppUtils.getJsonString(jsonSession, "code");
            session.smsc = AppUtils.getJsonString(jsonSession, "smsc");
        } else {
            session.empFirstName = AppUtils.getJsonString(jsonSession, "empFirstName");
            session.rank = AppUtils.getJsonString(jsonSession, "rank");
        }
        session.effortToken = AppUtils.getJsonString(jsonSession, "effortToken");

        }catch (JSONException e){

        }
        // On a JSONException after the session is created, the partly filled session is returned
        // rather than null.
        return session;
    }

    public String getEffortToken() {
        return effortToken;
    }

    public String getEmpId() {
        return empId;
    }

    public String getEmpFirstName() {
        return empFirstName;
    }

    public String getEmpNo() {
        return empNo;
    }

    public String getRank() {
        return rank;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getSmsc() {
        return smsc;
    }

    private EmployeeSession() {}

}
