package com.welromex.codegen;

/**
 * Object used for compiling a boolean expression: this represents the action to be taken
 * when the effective boolean value has been computed.
 */

public class Return implements ReturnAction{

    /**
     * Output the effect of the fact that a boolean value is now available: a return statement
     * returning that value.
     */

    public String output(CompilerService gen, String boolValue) {
        // The return statement is returned as text for the caller to emit, not emitted here.
        return "return " + boolValue + ";";
    }

    /**
     * Return the name of the variable that will ultimately hold the resulting boolean value.
     * @return null in this implementation
     */

    public String getVariableName() {
        // No variable holds the value, because the generated method returns it directly.
        return null;
    }

}
