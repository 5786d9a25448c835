// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form;

/**
 * Page-scoped string cache of a form view.
 */
public interface IPageCache {

	String get(String key);

	void put(String key, String value);

	void remove(String key);
}
