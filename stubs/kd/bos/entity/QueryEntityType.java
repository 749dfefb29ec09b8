// Stand-in for the host platform: the type of a query entity over a main entity.
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private final MainEntityType mainEntityType;

    public QueryEntityType(String name, MainEntityType mainEntityType) {
        super(name, false);
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }
}
