// Stand-in for the host platform: a field of an entity type; its kind comes from the metadata.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private boolean mustInput;
    private Object initial;

    public FieldProp(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    /** A field from its metadata spec: "text", "price", "basedata:bd_supplier", ... */
    public static FieldProp of(String name, String spec) {
        int colon = spec.indexOf(':');
        String kind = colon < 0 ? spec : spec.substring(0, colon);
        String ref = colon < 0 ? null : spec.substring(colon + 1);
        switch (kind) {
            case "basedata":
                return new BasedataProp(name, ref);
            case "mulbasedata":
                return new MulBasedataProp(name, ref);
            case "price":
                return new PriceProp(name);
            case "largetext":
                return new LargeTextProp(name);
            default:
                FieldProp field = new FieldProp(name, kind);
                // "combo:A": a combo whose new value is A; "alias:id": another name of the field id
                field.initial = ref;
                return field;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * This stub gives the field key as the display name, while the platform's property gives the
     * caption from the entity's metadata, which can differ from the key.
     */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public String getKind() {
        return kind;
    }

    /** The value of a new object. */
    public Object defaultValue() {
        if (initial != null) {
            return initial;
        }
        switch (kind) {
            case "text": case "largetext": case "combo": case "mulcombo": case "picture": case "textarea":
                return "";
            case "decimal": case "price": case "amount": case "qty":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
