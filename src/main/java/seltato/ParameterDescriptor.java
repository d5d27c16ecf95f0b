/*
 * Pairs a parameter's Java type with its name. Both are fixed at construction and exposed through
 * getters.
 */
package seltato;

public class ParameterDescriptor {

    private Class<?> type;
    private String name;

    public ParameterDescriptor(Class<?> type, String name) {
        this.type = type;
        this.name = name;
    }

    public Class<?> getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
