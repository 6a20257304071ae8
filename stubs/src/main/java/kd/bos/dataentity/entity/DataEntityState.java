// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.dataentity.entity;

import java.util.BitSet;

/** Which properties count as changed by the user. */
public class DataEntityState {

    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }
}
