package com.welromex.codegen;

/**
 * Says what the generated code is to do with a value once an expression has computed it:
 * for example return it, declare a variable holding it, or assign it to an existing variable.
 */

public interface ReturnAction {

    /**
     * Generate the Java statement that takes the computed value
     * @param compiler the code generator
     * @param value the Java expression yielding the value
     * @return the Java statement, to be emitted by the caller
     */

    public String output(CompilerService compiler, String value);

    /**
     * Get the name of the Java variable that holds the value once the statement has run
     * @return the variable name, or null if no variable holds it
     */

    public String getVariableName();
}
