/*
 * Pairs the server's replyId with the client's currentId, so the client can match and renumber its
 * reply.
 */
package lorrelio.utill.datamodel;

public class SendOfflineChatResponse extends ResponseResult {

    private int replyId;
    private int currentId;

    public int getReplyId() {
        return replyId;
    }

    public int getCurrentId() {
        return currentId;
    }
}
