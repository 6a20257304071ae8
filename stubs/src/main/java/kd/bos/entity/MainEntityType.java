// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String caption) {
        super(name, caption);
    }
}
