/*
 * A department's id and name, with no constructor or setters.
 */
package lorrelio.utill.datamodel;

public class DepartmentData {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
