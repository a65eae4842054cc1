package eu.fenlelor.thetracker;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandParser {
    /**
     * reply is the server's JSON reply, and cmdId is a substring that must occur in its
     * cmd_id. Returns "No status" on no match or bad JSON.
     */
    public String extractStatus(String reply, String cmdId) {
        try {
            JSONObject response_json = new JSONObject(reply);
            if(response_json.getString("cmd_id").contains(cmdId)) {
                return response_json.getString("status");
            } // confusingly named 'status' member is not a Status object
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "No status";
    }
    /**
     * Returns cmd_id with every occurrence of cmdId removed, for example "P1234" with "P" gives
     * "1234".
     */
    public String extractCmdId(String reply, String cmdId) {
        try {
            JSONObject response_json = new JSONObject(reply);
            if(response_json.getString("cmd_id").contains(cmdId)) {
                return response_json.getString("cmd_id").replace(cmdId, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "No status";
    }
}
