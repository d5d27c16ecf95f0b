package seltato;

/**
 * Pairs a parameter type with a name, both stored as given.
 */
public class ParameterDescriptor {

    private Class<?> t;
    private String n;

    public ParameterDescriptor(Class<?> type, String name) {
        this.t = type;
        this.n = name;
    }

    public Class<?> getType() {
        return t;
    }

    public String getName() {
        return n;
    }
}
