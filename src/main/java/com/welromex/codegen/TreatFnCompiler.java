/*
 * Compiles a treat call by passing every output mode straight to its first argument. The generated
 * code is exactly that of the argument, and nothing further is emitted here.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.TreatFn;

/**
 * Class to compile a TreatFn call, which passes through the value of its first argument
 */

public class TreatFnCompiler extends SingletonExpressionCompiler {
    public String compileToItem(CompilerService compiler, Expression expr) {
        return compiler.compileToItem(((TreatFn)expr).getArguments()[0]);
    }

    public void compilePush(CompilerService compiler, final Expression exp) {
        compiler.compilePush(((TreatFn)exp).getArguments()[0]);
    }

    public String compileToIterator(CompilerService compiler, Expression exp) {
        return compiler.compileToIterator(((TreatFn)exp).getArguments()[0]);
    }

    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        // The loop action is passed on unchanged, so each item of the argument reaches it
        // directly.
        compiler.compileAsLoop(((TreatFn)expr).getArguments()[0], action);
    }    

    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        return compiler.compileToValueRepresentation(((TreatFn)expr).getArguments()[0]);
    }
}
