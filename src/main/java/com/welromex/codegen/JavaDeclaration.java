package com.welromex.codegen;

/**
 * A JavaDeclaration identifies a Java local variable that will hold the value resulting
 * from an expression. It defines the action that is to be taken with the resulting value:
 * the variable is declared and initialized with that value.
 * <p>
 * Callers may replace this object by a JavaAssignment object that assigns to the same
 * variable name. The name of the variable is returned using the method getVariableName()
 */

public class JavaDeclaration implements ReturnAction {
    private Class theClass;
    private String varName;

    public JavaDeclaration(Class theClass, String variableName) {
        this.theClass = theClass;
        this.varName = variableName;
    }


     public Class getVariableClass() {
         return theClass;
    }

    /**
     * Generate the code to "return" the value of an expression, i.e. to assign the
     * result to a Java variable.
     * @param compiler the code generator
     * @param exprToReturn the java expression identifying the value to be stored
     */


    public String output(CompilerService compiler, String exprToReturn) {
        // Every call emits a declaration. Java rejects a second declaration of the same local
        // name, which is why callers switch to a JavaAssignment once the variable exists.
        return compiler.generateLocalVariableDeclaration(theClass, varName, exprToReturn, true);
    }

    public String getVariableName() {
        return varName;
    }
}
