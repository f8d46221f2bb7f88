/*
 * Generates Java source for fn:root() in three modes: pushing the root to the outputter, wrapping
 * it in a single-node iterator, or holding it in a NodeInfo variable. In each mode the argument is
 * compiled to an item and cast to NodeInfo before getRoot is called. When the argument's
 * cardinality allows zero, each mode guards against a null item: push emits nothing, the iterator
 * becomes the empty iterator and the item variable is null.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Root;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.Cardinality;

/**
  * This CompilerService class generates optimal code for the
  * fn:root() function
 */

public class RootFunctionCompiler extends SingletonExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expression) {
		Root exp = (Root)expression;
		Expression arg0 = exp.getArguments()[0];
        String argVar = compiler.compileToItem(arg0);
        // The null guard is emitted only when the argument may be empty; otherwise the item is
        // taken to be present.
        boolean conditional = Cardinality.allowsZero(arg0.getCardinality());
        if (conditional) {
            compiler.emit("if (" + argVar + " != null) {");
        }
        compiler.emit(compiler.getOutputterVariableName() + ".append(" +
            compiler.cast(argVar, nodeInfoClass) +
            ".getRoot(), 0, NodeInfo.ALL_NAMESPACES);");
        if (conditional) {
            compiler.emit("}");
        }
    }

    public String compileToIterator(CompilerService compiler, Expression expression) {
        Root exp = (Root)expression;
		Expression arg0 = exp.getArguments()[0];
        String argVar = compiler.compileToItem(arg0);
        String var = "s" + compiler.getUniqueNumber();
        String calc = "SingleNodeIterator.makeIterator(" + compiler.cast(argVar, nodeInfoClass) + ".getRoot())";
        if (Cardinality.allowsZero(arg0.getCardinality())) {
            // The null test sits inside a conditional expression so the declaration stays one
            // statement, e.g. (item == null ? EmptyIterator.getInstance() :
            // SingleNodeIterator.makeIterator(...)).
            calc = "(" + argVar + " == null ? EmptyIterator.getInstance() : " + calc + ")";
        }
        compiler.declare(axisIteratorClass, var, calc, true);
        return var;
    }

    public String compileToItem(CompilerService compiler, Expression expression) {
        Root exp = (Root)expression;
		Expression arg0 = exp.getArguments()[0];
        String argVar = compiler.compileToItem(arg0);
        String var = "root" + compiler.getUniqueNumber();
        String calc = compiler.cast(argVar, nodeInfoClass) + ".getRoot()";
        if (Cardinality.allowsZero(arg0.getCardinality())) {
            calc = "(" + argVar + " == null ? null : " + calc + ")";
        }
        compiler.declare(nodeInfoClass, var, calc, true);
        return var;
    }

    static Class nodeInfoClass = NodeInfo.class;
    static Class axisIteratorClass = AxisIterator.class;
}
