/*
 * A reply holding pending offline requests next to the inherited error text.
 */
package lorrelio.utill.datamodel;

import java.util.ArrayList;

public class OfflineResponse extends ResponseResult {

    private ArrayList<OfflineData> offlineRequests;

    public ArrayList<OfflineData> getOfflineRequests() {
        return offlineRequests;
    }
}
