// Stand-in for the host platform: the edit control of an amount or price field.
package kd.bos.form.field;

public class AmountEdit extends FieldEdit {
}
