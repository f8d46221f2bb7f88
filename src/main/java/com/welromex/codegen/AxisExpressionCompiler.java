package com.welromex.codegen;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;

/**
 * Compiles a single axis step such as child::x, either to an iterator or to a while loop over the
 * selected nodes.
 */
public class AxisExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * Compile an AxisExpression (an Expression that selects a set of nodes by following one of the XPath axes)
     */

    public String compileToIterator(CompilerService compiler, Expression exp) {
        AxisExpression ae = (AxisExpression)exp;
        // The axis is followed from the current context node.
        String origin = ContextItemCompiler.compileGetContextNode(compiler);
        return compileToIterator(compiler, ae, origin);
    }

    /**
     * Compile an AxisExpression (an Expression that selects a set of nodes by following one of the XPath axes),
     * given the context item to use
     */

    public static String compileToIterator(CompilerService compiler, AxisExpression ae, String origin) {
        NodeTest test = ae.getNodeTest();
        String var = "s" + compiler.getUniqueNumber();

        // The step is written as a readable comment in the generated source. A null node test is
        // shown as node().
        compiler.emitComment("step " + Axis.axisName[ae.getAxis()] + "::" +
                (test==null ? "node()" : test.toString(compiler.getNamePool())));

        String method;
        // A null node test means no filtering, so the one-argument form of iterateAxis is used.
        if (test == null) {
            method = ".iterateAxis(Axis." + Axis.axisJavaName[ae.getAxis()] + ")";
        } else {
            String testvar = compiler.compileNodeTest(test);
            method = ".iterateAxis(Axis." + Axis.axisJavaName[ae.getAxis()] + ", " + testvar + ")";
        }
        return compiler.declare(AxisIterator.class, var, origin + method, true);
    }

    /**
     * Compile the expression in such a way that the loop action is compiled once for each node selected
     * by the expression
     */

    public void compileAsLoop(CompilerService compiler, Expression exp, final LoopAction action) {
        final int n = compiler.getUniqueNumber();

        // compile the expression to an iterator
        final String iterVar = compiler.compileToIterator(exp);

        final String itemVar = "node" + n;

        // at runtime, get each item in turn, and execute the action for that item

        compiler.emit("while (true) {");
        compiler.declare(NodeInfo.class, itemVar, compiler.cast(iterVar + ".next()", NodeInfo.class), true);
        compiler.emit("if (" + itemVar + " == null) break;");

        action.compileAction(compiler, itemVar);
        compiler.emit("}"); // end while

    }
}
