/*
 * Compiles ".." by emitting code that fetches the context node through ContextItemCompiler and
 * calls getParent() on it. Each evaluation mode wraps that one call differently: appended to the
 * outputter, wrapped as a single-node iterator, held as a NodeInfo, tested against null, or turned
 * into a string value.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;

/**
 * Compiler for expressions of the form ".." (parent::node())
 */

public class ParentNodeExpressionCompiler extends ExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression exp) {
        final String origin = ContextItemCompiler.compileGetContextNode(compiler);
        compiler.emit(compiler.getOutputterVariableName() + ".append(" + origin + ".getParent());");
    }

    public String compileToIterator(CompilerService compiler, Expression exp) {
        String origin = ContextItemCompiler.compileGetContextNode(compiler);
        String var = "s" + compiler.getUniqueNumber();
        compiler.declare(AxisIterator.class,
                var,
                "SingleNodeIterator.makeIterator(" + origin + ".getParent());", true);
        return var;
    }

    public String compileToItem(CompilerService compiler, Expression exp) {
        final String origin = ContextItemCompiler.compileGetContextNode(compiler);
        String var = "m" + compiler.getUniqueNumber();
        compiler.declare(NodeInfo.class,
                var,
                origin + ".getParent();", true);
        return var;
    }

    /**
     * The effective boolean value is true exactly when the context node has a parent, so no parent
     * object is kept.
     */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction result) {
        final String origin = ContextItemCompiler.compileGetContextNode(compiler);
        compiler.emit(result.output(compiler, "" + origin + ".getParent() != null"));
        return result.getVariableName();
    }

    /**
     * Reuses the item form and maps a missing parent to the empty string, so the emitted code
     * never calls getStringValueCS on null.
     */
    public String compileToCharSequence(CompilerService compiler, Expression exp) {
        final String parent = compileToItem(compiler, exp);
        String var = "s" + compiler.getUniqueNumber();
        compiler.declare(CharSequence.class,
                var,
                parent + " == null ? \"\" : " + parent + ".getStringValueCS()", true);
        return var;
    }

}
