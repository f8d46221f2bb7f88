package com.welromex.codegen;

import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for the empty sequence "()"
 */

public class EmptySequenceCompiler extends ValueCompiler{

    /**
    * Generate code to push the value of this expression. Does nothing.
    * @param c the compile-time context
    * @param expression the expression to be compiled
     */

    public void compilePush(CompilerService c, Value expression) {
        // no action
    }


    /**
    * Generate code for an expression to evaluate this expression and return the result
    * as a singleton: that is, exactly one item is returned.
    * @param c the compile-time context
    * @param expression the expression to be compiled
     */

    public String compileToItem(CompilerService c, AtomicValue expression) {
        // The empty sequence has no item, so the single-item form is Java null. Callers such as
        // DocCompiler test for null to detect emptiness.
        return "null";
    }

    /**
    * Generate code for an expression to evaluate this expression and return the result
    * as a SequenceIterator.
    * @param c the compile-time context
    * @param expression the expression to be compiled
     */

    public String compileToIterator(CompilerService c, Value expression) {
        // The shared empty iterator yields no items, so callers that iterate need no null check.
        return "EmptyIterator.getInstance()";
    }

    /**
    * Generate code for an expression to evaluate this expression and return the result
    * as a boolean.
    * @param c the compile-time context
    * @param expression the expression to be compiled
    * @param result an object the encapsulates the action to be taken with the value returned
     */

    public String compileToEffectiveBooleanValue(CompilerService c, Value expression, ReturnAction result) {
        c.emit(result.output(c, "false"));
        return result.getVariableName();
    }

    /**
    * Generate code for an expression to evaluate this expression and return the result
    * as a CharSequence.
    * @param c the compile-time context
    * @param expression the expression to be compiled
     */

    public String compileToCharSequence(CompilerService c, Value expression) {
        // no action
        return "\"\"";
    }

    /**
    * Generate a Java expression that constructs this value.
    * @param c the compile-time context
    * @param value the expression to be compiled
     */

    public String toJavaExpression(AtomicValue value, CompilerService c) {
        // Unlike compileToItem, which gives null, this constructs the empty-sequence value itself,
        // for places that need a value object.
        return "EmptySequence.getInstance()";
    }



}
