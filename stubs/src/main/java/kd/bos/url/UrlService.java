// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.url;

public class UrlService {

    /** The domain URL comes from the system property kd.domainContextUrl. */
    public static String getDomainContextUrl() {
        return System.getProperty("kd.domainContextUrl", "http://localhost:8080/ierp");
    }
}
