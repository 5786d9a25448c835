// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.control;

/**
 * The grid of an entry.
 */
public class EntryGrid extends AbstractGrid {
}
