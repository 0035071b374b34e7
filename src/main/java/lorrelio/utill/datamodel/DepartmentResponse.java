/*
 * A reply holding the department list next to the inherited error text.
 */
package lorrelio.utill.datamodel;

import java.util.ArrayList;

public class DepartmentResponse extends ResponseResult {

    private ArrayList<DepartmentData> departmentList;

    public ArrayList<DepartmentData> getDepartmentList() {
        return departmentList;
    }
}
