// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    int getOrdinal();
}
