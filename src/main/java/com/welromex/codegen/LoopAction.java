package com.welromex.codegen;

/**
 * A callback used when compiling an expression as a loop: it generates the code that
 * processes each item of the sequence in turn.
 */

public interface LoopAction {

    /**
     * Generate the code for one pass of the loop
     * @param compiler the code generator
     * @param itemVar the name of the Java variable holding the current item
     */

    public void compileAction(CompilerService compiler, String itemVar);
}
