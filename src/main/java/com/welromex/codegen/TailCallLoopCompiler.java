/*
 * Compiles a tail-call loop expression in four output modes. If the containing function is
 * tail-recursive, the base expression's code is wrapped in a generated while (true) loop: prelude
 * opens the loop and copies the parameters, the base expression is compiled inside it, an exit
 * test returns while doTailCall is still false, and postlude closes the brace. Otherwise the base
 * expression is compiled directly with no loop.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TailCallLoop;
import net.sf.saxon.instruct.UserFunction;

/**
 * Compiler for the compiler-generated expression TailCallLoop, which represents a
 * loop primarily executed for tail-recursive calls of XSLT stylesheet functions
 */

public class TailCallLoopCompiler extends SequenceExpressionCompiler {


    public TailCallLoopCompiler() {
    }

    public String compileToIterator(CompilerService compiler, Expression expr) {
        TailCallLoop exp = (TailCallLoop)expr;
        if (exp.getContainingFunction().isTailRecursive()) {
            prelude(compiler, exp);
            String out = compiler.compileToIterator(exp.getBaseExpression());
            // The generated code returns the base result from inside the loop, so this method
            // returns null to its caller. The loop only runs again if code emitted in the body
            // sets doTailCall to true.
            compiler.emit("if (!doTailCall) return " + out + ";");
            postlude(compiler);
            return null;
        } else {
            return compiler.compileToIterator(exp.getBaseExpression());
        }
    }

    /**
     * Code to execute at the start of the loop. This copies the parameters from their
     * original form to a loop-local form.
     */

    private void prelude(CompilerService compiler, TailCallLoop exp) {
        UserFunction userFunction = exp.getContainingFunction();
        // doTailCall is declared inside the loop, so it starts as false again on every pass.
        compiler.emit("while (true) {");
        compiler.emit("boolean doTailCall = false;");
        int args = userFunction.getNumberOfArguments();
        for (int i = 0; i < args; i++) {
            String paramName = compiler.getXPathVariableName(i);
            String finalParamName = paramName + "Final";
            Class argClass = compiler.getJavaClassForFunctionParameter(
                    userFunction, i);
            // Each parameter gets a loop-local copy with a Final suffix, so p becomes pFinal.
            // Remapping variable i afterwards makes the base expression, which is compiled after
            // prelude, read the copy instead of the original.
            compiler.declare(argClass, finalParamName, paramName, true);
            compiler.setXPathVariableName(i, finalParamName);
        }
    }

    /**
     * Code to execute at the end of the loop
     */

    private void postlude(CompilerService compiler) {
        compiler.emit("}");
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        TailCallLoop exp = (TailCallLoop)expr;
        if (exp.getContainingFunction().isTailRecursive()) {
            prelude(compiler, exp);
            String out = compiler.compileToItem(exp.getBaseExpression());
            compiler.emit("if (!doTailCall) return " + out + ";");
            postlude(compiler);
            return null;
        } else {
            return compiler.compileToItem(exp.getBaseExpression());
        }
    }

    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        TailCallLoop exp = (TailCallLoop)expr;
        if (exp.getContainingFunction().isTailRecursive()) {
            prelude(compiler, exp);
            compiler.compileAsLoop(exp.getBaseExpression(), action);
            // Loop mode has no value to return, so the generated code just leaves the method when
            // no tail call was requested.
            compiler.emit("if (!doTailCall) return;");
            postlude(compiler);
        } else {
            compiler.compileAsLoop(exp.getBaseExpression(), action);
        }
    }

    public void compilePush(CompilerService compiler, Expression expr) {
        TailCallLoop exp = (TailCallLoop)expr;
        if (exp.getContainingFunction().isTailRecursive()) {
            prelude(compiler, exp);
            compiler.compilePush(exp.getBaseExpression());
            compiler.emit("if (!doTailCall) return;");
            postlude(compiler);
        } else {
            compiler.compilePush(exp.getBaseExpression());
        }
    }
}
