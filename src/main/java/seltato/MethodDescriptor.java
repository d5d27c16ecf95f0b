/*
 * Describes a method by its name, its parameter descriptors and its return type. All three values
 * are set once in the constructor and only read afterwards.
 */
package seltato;

public class MethodDescriptor {

    private String methodName;
    private ParameterDescriptor[] parameters;
    private Class<?> returnType;

    public MethodDescriptor(String methodName, ParameterDescriptor[] parameters, Class<?> returnType) {
        this.methodName = methodName;
        this.parameters = parameters;
        this.returnType = returnType;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * Upper-cases only the first character, so "sign" becomes "Sign". An empty name throws
     * StringIndexOutOfBoundsException.
     */
    public String getCapitalizedName() {
        return Character.toUpperCase(methodName.charAt(0)) + methodName.substring(1);
    }

    public ParameterDescriptor[] getParameters() {
        return parameters;
    }

    public Class<?> getReturnType() {
        return returnType;
    }
}
