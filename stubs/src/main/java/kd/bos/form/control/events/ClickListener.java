// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.form.control.events;

public interface ClickListener {
}
