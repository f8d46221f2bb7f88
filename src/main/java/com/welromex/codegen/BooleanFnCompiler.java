/*
 * Compiles fn:boolean and fn:not by compiling the argument's effective boolean value into a fresh
 * boolean variable, then either wrapping it as a BooleanValue item or passing it, negated for not,
 * to the caller's ReturnAction.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.BooleanFn;

public class BooleanFnCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression exp) {
        BooleanFn fn = (BooleanFn)exp;
        int operator = fn.getDetails().opcode;
        int n = compiler.getUniqueNumber();
        String varName = "b" + n;
        // Any opcode other than BOOLEAN is handled as not, whose item is built from the negated
        // variable.
        if (operator == BooleanFn.BOOLEAN) {
            String var = compiler.compileToEffectiveBooleanValue(fn.getArguments()[0],
                new JavaDeclaration(boolean.class, varName));
            return "BooleanValue.get(" + var + ")";
        } else { // NOT
            String var = compiler.compileToEffectiveBooleanValue(fn.getArguments()[0],
                new JavaDeclaration(boolean.class, varName));
            return "BooleanValue.get(!" + var + ")";
        }
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction result) {
        BooleanFn fn = (BooleanFn)exp;
        int operator = fn.getDetails().opcode;
        // For boolean the argument's code writes straight into the caller's result, so no
        // temporary is needed; not needs one so it can negate it.
        if (operator == BooleanFn.BOOLEAN) {
            return compiler.compileToEffectiveBooleanValue(fn.getArguments()[0], result);
        } else {
            String var = compiler.compileToEffectiveBooleanValue(fn.getArguments()[0],
                new JavaDeclaration(boolean.class, "b" + compiler.getUniqueNumber()));
            compiler.emit(result.output(compiler, "!" + var));
            return result.getVariableName();
        }
    }

}
