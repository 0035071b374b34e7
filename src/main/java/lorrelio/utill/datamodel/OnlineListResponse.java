/*
 * A reply holding new online requests next to the inherited error text.
 */
package lorrelio.utill.datamodel;

import java.util.ArrayList;

public class OnlineListResponse extends ResponseResult {

    private ArrayList<OnlineData> newRequests;

    public ArrayList<OnlineData> getNewRequests() {
        return newRequests;
    }
}
