/*
 * Generates code for an expression that type inference has already marked as a static error. Every
 * evaluation mode emits a dynamic error carrying the recorded exception's message and the local
 * part of its error code. Each mode except push then hands back a placeholder of the kind its
 * caller expects: a null item, an empty iterator, false, or an empty string.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * ErrorExpressionCompiler allows compilation of the expression (ErrorExpression) indicating
 * a static error detected during compile-time type inference.
 */
public class ErrorExpressionCompiler extends ExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression exp) {
        XPathException ee = ((ErrorExpression)exp).getException();
        compiler.emitDynamicError(ee.getMessage(), ee.getErrorCodeLocalPart());
    }

    public String compileToItem(CompilerService compiler, Expression exp) {
        XPathException ee = ((ErrorExpression)exp).getException();
        compiler.emitDynamicError(ee.getMessage(), ee.getErrorCodeLocalPart());
        // The unique number gives each placeholder its own variable name, so two error expressions
        // in one compiled unit never declare the same name.
        final String errorVar = "error" + compiler.getUniqueNumber();
        // A null Item is how the generated code represents an empty result; ExistenceCompiler, for
        // example, tests item variables against null.
        compiler.declare(Item.class, errorVar, "null", true);
        return errorVar;
    }

    public String compileToIterator(CompilerService compiler, Expression exp) {
        XPathException ee = ((ErrorExpression)exp).getException();
        compiler.emitDynamicError(ee.getMessage(), ee.getErrorCodeLocalPart());
        return "EmptyIterator.getInstance()";
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction options) {
        XPathException ee = ((ErrorExpression)exp).getException();
        compiler.emitDynamicError(ee.getMessage(), ee.getErrorCodeLocalPart());
        // The ReturnAction decides how the constant false is delivered, and its variable name is
        // what the caller reads.
        compiler.emit(options.output(compiler, "false"));
        return options.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, Expression exp) {
        XPathException ee = ((ErrorExpression)exp).getException();
        compiler.emitDynamicError(ee.getMessage(), ee.getErrorCodeLocalPart());
        return "\"\"";
    }

}
