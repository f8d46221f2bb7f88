package com.welromex.codegen;

/**
* This class represents an instruction to store the value of an expression in a variable.
*/

public class JavaAssignment implements ReturnAction {

    private Class theClass;
    private String variableName;

    /**
     * Create an assignment action
     * @param theClass - the Java class of the expression
     * @param variableName - the name of the Java variable to hold the result of the computed expression
     */

    public JavaAssignment(Class theClass, String variableName) {
        this.theClass = theClass;
        this.variableName = variableName;
    }

    /**
     * Generate code to assign the value of the supplied expression to the result variable
     * @param varAssignedByCaller the Java expression whose value is to be assigned
     * @return An instruction to output the assignment as a Java statement
     */

    public String output(CompilerService compiler, String varAssignedByCaller) {
        // Emits only the assignment statement; the variable must already be declared in the
        // generated code.
        return variableName + " = " + varAssignedByCaller + ";";
    }

    /**
     * Get the name of the variable in which the assigned value will be held
     * @return the variable name
     */

    public String getVariableName() {
        return variableName;
    }

}
