/*
 * A reply to a sent message: the server's message id, a long sort key and the inherited error.
 */
package lorrelio.utill.datamodel;

public class SendChatResponse extends ResponseResult {

    private int messageId;
    private long sortOrder;

    public int getMessageId() {
        return messageId;
    }

    public long getSortOrder() {
        return sortOrder;
    }
}
