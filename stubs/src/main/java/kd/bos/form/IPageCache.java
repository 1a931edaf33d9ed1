/* Stand-in for the host platform: the string cache of one open page. */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void saveChanges();

    void put(java.util.Map<String, String> values);

    java.util.Map<String, String> getAll();

    String getPageId();
}
