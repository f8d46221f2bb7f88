/*
 * `last()` emits no code and compiles to the existing context-size variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;

public class LastCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        return compiler.getContextSizeVariableName();
    }


}
