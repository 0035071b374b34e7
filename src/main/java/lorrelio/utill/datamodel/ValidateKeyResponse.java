/*
 * Adds no fields, so a caller reads only the inherited error text.
 */
package lorrelio.utill.datamodel;

public class ValidateKeyResponse extends ResponseResult {
}
