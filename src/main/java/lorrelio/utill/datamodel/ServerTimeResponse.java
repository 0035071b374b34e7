/*
 * The server's time as a result string and as a count of milliseconds, plus the inherited error.
 */
package lorrelio.utill.datamodel;

public class ServerTimeResponse extends ResponseResult {

    private String result;
    private long milliseconds;

    public String getResult() {
        return result;
    }

    public long getMilliseconds() {
        return milliseconds;
    }
}
