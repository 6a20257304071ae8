// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
