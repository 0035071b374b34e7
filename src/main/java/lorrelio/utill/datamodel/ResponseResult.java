package lorrelio.utill.datamodel;

/**
 * A web service reply: error is "" on success, else the server's message. The other replies
 * extend it.
 */
public class ResponseResult {

    private String error;

    public String getError() {
        return error;
    }
}
