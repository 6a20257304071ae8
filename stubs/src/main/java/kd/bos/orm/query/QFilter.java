// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/** A condition on one property: "=", "in" or "not in" (an array); a basedata value is its pk. */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        String text = String.valueOf(actual);
        switch (cp) {
            case "=":
                return text.equals(String.valueOf(value));
            case "in":
                return values().contains(text);
            case "not in":
                return !values().contains(text);
            default:
                throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    private List<String> values() {
        return Arrays.stream((Object[]) value).map(String::valueOf).collect(Collectors.toList());
    }
}
