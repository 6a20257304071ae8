// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.form;

public interface IPageCache {

    String getPageId();

    String get(String key);

    void put(String key, String value);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);
}
