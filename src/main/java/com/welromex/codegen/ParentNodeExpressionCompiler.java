package com.welromex.codegen;

import net.sf.saxon.expr.Expression;

/**
 * Compiler for expressions of the form ".." (parent::node())
 */

public class ParentNodeExpressionCompiler extends ExpressionCompiler {

    /**
     * Appends the parent of the context node; a node with no parent passes null to append.
     */
    public void compilePush(CompilerService compiler, Expression exp) {
        final String origin = ContextItemCompiler.compileGetContextNode(compiler);
        compiler.emit(compiler.getOutputterVariableName() + ".append(" + origin + ".getParent());");
    }

    public String compileToIterator(CompilerService compiler, Expression exp) {
        String origin = ContextItemCompiler.compileGetContextNode(compiler);
        String var = "s" + compiler.getUniqueNumber();
        // The iterator is built from getParent(), so a node with no parent gives whatever
        // makeIterator returns for null.
        compiler.declare(axisIteratorClass == null ? (axisIteratorClass = loadClass("net.sf.saxon.om.AxisIterator")) : axisIteratorClass,
                var,
                "SingleNodeIterator.makeIterator(" + origin + ".getParent());", true);
        return var;
    }

    public String compileToItem(CompilerService compiler, Expression exp) {
        final String origin = ContextItemCompiler.compileGetContextNode(compiler);
        String var = "m" + compiler.getUniqueNumber();
        // The variable holds null when the context node has no parent; callers must check for
        // this.
        compiler.declare(nodeInfoClass == null ? (nodeInfoClass = loadClass("net.sf.saxon.om.NodeInfo")) : nodeInfoClass,
                var,
                origin + ".getParent();", true);
        return var;
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction result) {
        final String origin = ContextItemCompiler.compileGetContextNode(compiler);
        // The effective boolean value is true exactly when a parent exists, so no node is
        // materialised.
        compiler.emit(result.output(compiler, "" + origin + ".getParent() != null"));
        return result.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, Expression exp) {
        final String parent = compileToItem(compiler, exp);
        String var = "s" + compiler.getUniqueNumber();
        compiler.declare(charSequenceClass == null ? (charSequenceClass = loadClass("java.lang.CharSequence")) : charSequenceClass,
                var,
                parent + " == null ? \"\" : " + parent + ".getStringValueCS()", true);
        return var;
    }

    static Class axisIteratorClass;
    static Class nodeInfoClass;
    static Class charSequenceClass;


    static Class loadClass(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }
}
