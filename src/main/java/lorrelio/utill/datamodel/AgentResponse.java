/*
 * Gson fills agentListData from the JSON key of the same name; the error and status come from
 * ResponseResult.
 */
package lorrelio.utill.datamodel;

import java.util.ArrayList;

public class AgentResponse extends ResponseResult {

    private ArrayList<AgentData> agentListData;

    public ArrayList<AgentData> getAgentListData() {
        return agentListData;
    }
}
