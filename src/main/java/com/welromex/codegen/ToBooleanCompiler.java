/*
 * Supplies the other output modes for boolean-valued expressions. Subclasses generate the
 * effective boolean value into a boolean variable, and the methods here wrap that variable as a
 * BooleanValue, a string or a one-item iterator. Push mode appends the wrapped item to the
 * outputter.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Cardinality;

/**
 * Base class for compiling expressions whose result is a boolean value
 */

public abstract class ToBooleanCompiler extends ExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression exp) {
        String var = compileToItem(compiler, exp);
        // When the expression may be empty, the append is guarded so that a null item writes
        // nothing.
        if (Cardinality.allowsZero(exp.getCardinality())) {
            compiler.emit("if (" + var + " != null) { ");
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + var + ", 0, NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        } else {
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + var + ", 0, NodeInfo.ALL_NAMESPACES);");
        }
    }


    public String compileToIterator(CompilerService compiler, Expression expr) {
        if (Cardinality.allowsZero(expr.getCardinality())) {
            // is it actually possible to reach this point?
            String itemVar = compileToItem(compiler, expr);
            int n = compiler.getUniqueNumber();
            String var = "iter" + n;
            // The item is tested at run time: null gives an empty iterator, and any other item
            // gives a one-item iterator.
            compiler.declare(SequenceIterator.class, var, "(" + itemVar + " == null ? EmptyIterator.getInstance() : SingletonIterator.makeIterator(" + itemVar +
                    "))", true);
            return var;
        } else {
            int n = compiler.getUniqueNumber();
            // The same number n names both the boolean b<n> and the iterator iter<n>, which keeps
            // them paired.
            String b = compiler.compileToEffectiveBooleanValue(expr, new JavaDeclaration(boolean.class, "b" + n));
            String var = "iter" + n;
            compiler.declare(SequenceIterator.class, var, "SingletonIterator.makeIterator(BooleanValue.get(" + b +
                    "))", true);
            return var;
        }
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        int n = compiler.getUniqueNumber();
        String b = compiler.compileToEffectiveBooleanValue(expr, new JavaDeclaration(boolean.class, "b" + n));
        // Returns an expression, not a variable: for b5 it is BooleanValue.get(b5).
        return "BooleanValue.get(" + b + ")";
    }

    public abstract String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction originalAction);

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        int n = compiler.getUniqueNumber();
        String b = compiler.compileToEffectiveBooleanValue(expr, new JavaDeclaration(boolean.class, "b" + n));
        // Yields the text true or false.
        return "Boolean.toString(" + b + ")";
    }
}
