// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRow;

/** An operation that does nothing by itself; plug-ins act on it. */
public class Donothing {

    private final String operateKey;
    private final ListSelectedRow listFocusRow;

    public Donothing(String operateKey, ListSelectedRow listFocusRow) {
        this.operateKey = operateKey;
        this.listFocusRow = listFocusRow;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }
}
