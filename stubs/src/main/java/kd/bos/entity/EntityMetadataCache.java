// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.type(entityNumber);
    }
}
