/*
 * Adds no fields, so only the inherited error tells success from failure.
 */
package lorrelio.utill.datamodel;

public class RequestAcceptResponse extends ResponseResult {
}
