// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.field;

/**
 * A multi-select combo field (value ",a,b,").
 */
public class MulComboEdit extends ComboEdit {
}
