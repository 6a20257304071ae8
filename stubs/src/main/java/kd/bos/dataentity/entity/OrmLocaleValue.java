// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.dataentity.entity;

/** A localised text, kept in one language. */
public class OrmLocaleValue {

    private final String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
