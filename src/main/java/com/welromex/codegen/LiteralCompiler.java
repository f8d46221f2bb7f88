package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Value;

/**
* A compiler for literal expressions.
*
*/

public class LiteralCompiler extends ExpressionCompiler {

    // Attribute used to compile the value of the literal
    private ValueCompiler valueCompiler;

    public LiteralCompiler(ValueCompiler valueCompiler) {
        this.valueCompiler = valueCompiler;
    }

    /**
    * Generate Java code to evaluate the expression and
    * push the results to the current context output state.
    */

    public void compilePush(CompilerService compiler, Expression exp) {
        valueCompiler.compilePush(compiler, ((Literal)exp).getValue());
    }

    /**
    * Generate Java code to evaluate the expression, returning a single item
    * (or null if the literal is an empty sequence)
    */

    public String compileToItem(CompilerService compiler, Expression exp) {
        // Reducing first lets a literal held as a one-item sequence be treated as its atomic item.
        try {
            Value value = ((Literal)exp).getValue().reduce();
            // The empty sequence compiles to the Java literal null, which is the convention for
            // "no item".
            if (value instanceof EmptySequence) {
                return "null";
            } else if (value instanceof AtomicValue) {
                return valueCompiler.compileToItem(compiler, (AtomicValue)value);
            }
        } catch (Exception err) {
            // Any failure during reduction or compilation is reported with its own message, and
            // kept as the cause.
            throw (UnsupportedOperationException)new UnsupportedOperationException(err.getMessage()).initCause(err);
        }
        throw new UnsupportedOperationException ("compileToItem called on non-atomic value");
    }

    /**
    * Generate Java code to evaluate the expression, returning an iterator
    * over the value
    */

    public String compileToIterator(CompilerService compiler, Expression exp)
    {
        return valueCompiler.compileToIterator(compiler, ((Literal)exp).getValue());
    }

    /**
    * Generate Java code to evaluate the expression , returning the effective
    * boolean value
    */

    public String compileToEffectiveBooleanValue(CompilerService compiler,
                                           Expression exp, ReturnAction options) {
        return valueCompiler.compileToEffectiveBooleanValue(
                compiler, ((Literal)exp).getValue(), options);
    }

    /**
    * Generate Java code to evaluate the expression , returning the result
    * as a CharSequence.
    */

    public String compileToCharSequence(CompilerService compiler, Expression exp)
    {
        // An empty literal yields the zero-length string; any other literal is assumed atomic, and
        // the cast fails otherwise.
        if (Literal.isEmptySequence(exp)) {
            return "\"\"";
        }
        return CompilerService.javaEscape(
                ((AtomicValue)(((Literal)exp).getValue())).getStringValue());
    }


}
