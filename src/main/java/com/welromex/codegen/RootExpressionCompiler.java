/*
 * Generates Java source for the root expression, which yields the document node at the root of the
 * context node's tree. Every compile mode goes through compileDocumentRoot. That helper declares
 * the root variable and emits a null check that raises XPDY0050 when the tree's root is not a
 * document node. Each mode then uses that variable as a pushed item, a single-node iterator, the
 * item itself, a true boolean or a string value.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;

public class RootExpressionCompiler extends ExpressionCompiler {

	public void compilePush(CompilerService compiler, Expression expression) {
        String root = compileDocumentRoot(compiler);
		compiler.emit(compiler.getOutputterVariableName() + ".append(" + root + ");");
	}

    /**
     * Each call emits a fresh declaration and check under a new number, so two calls for one
     * expression would repeat the lookup.
     */
    private String compileDocumentRoot(CompilerService compiler) {
        int number = compiler.getUniqueNumber();
        String root = "root" + number;
        compiler.declare(documentInfoClass, root,
            ContextItemCompiler.compileGetContextNode(compiler)
                + ".getDocumentRoot()", true);
        compiler.emit("if (" + root + " == null) {");
        compiler.emitDynamicError("The context node is in a tree whose root is not a document node",
            "XPDY0050");
        compiler.emit("}");
        return root;

    }

    public String compileToIterator(CompilerService compiler, Expression expression) {
        String root = compileDocumentRoot(compiler);
        // The iterator name is derived from the root name, e.g. root7 gives root7iter.
        String iter = root + "iter";
        compiler.declare(axisIteratorClass, iter,
            "SingleNodeIterator.makeIterator(" + root + ")", true);
        return iter;
    }

    public String compileToItem(CompilerService compiler, Expression expression) {
        return compileDocumentRoot(compiler);
    }

    /**
     * Compile code to compute the effective boolean value of the expression.
     */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction result) {
        // once the document root is found, the effective boolean value of a node is always true
        compileDocumentRoot(compiler);
        compiler.emit(result.output(compiler, "true"));
        return result.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, Expression expression) {
        String root = compileDocumentRoot(compiler);
        // Likewise root7 gives root7sv, holding the document's string value.
        String sv = root + "sv";
        compiler.declare(stringClass, sv,
            root + ".getStringValue()", true);
        return sv;
    }

    static Class documentInfoClass = DocumentInfo.class;
    static Class axisIteratorClass = AxisIterator.class;
    static Class stringClass = String.class;
}
