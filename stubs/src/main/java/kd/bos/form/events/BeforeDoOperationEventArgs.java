// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.form.events;

import java.util.EventObject;

/** Before an operation runs; its source is the operation. */
public class BeforeDoOperationEventArgs extends EventObject {

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
