/*
 * Compiles a path E1/E2 in three modes: iterator, push to the outputter and loop. Each mode
 * branches on the static cardinality of the head step. Many items means the tail is evaluated once
 * per head item. At most one means the head is compiled to a nullable item and guarded. Exactly
 * one means no guard. Around each tail compilation, the head item is pushed as the compiler's
 * context item and popped afterwards, so the tail's generated code refers to that variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for PathExpression, which handles the composition of two expressions E1/E2.
 */

public class PathExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * Compile expression E1/E2 to a SequenceIterator.
     */

    public String compileToIterator(CompilerService compiler, Expression exp0) {

        // Where E1 can return more than one item, the generated code calls MappingIterator
        // with a MappingFunction that evaluates E2 for each item returned by E1.

        PathExpression exp = (PathExpression)exp0;

        // One unique number suffixes every variable emitted by this call, so nested paths compiled
        // into the same method do not clash.
        int n = compiler.getUniqueNumber();
        String resultVar = "s" + n;
        Expression head = exp.getFirstStep();
        if (Cardinality.allowsMany(head.getCardinality())) {

            // Compile the master expression E1 to a SequenceIterator
            String masterVar = compiler.compileToIterator(head);

            Expression tail = exp.getRemainingSteps();
            // A tail that reads the position reads it from the head iterator inside map(), so
            // the iterator is held in a final variable.
            if ((tail.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0) {
                // declare returns the variable's name, so every later reference to masterVar,
                // including the position() call pushed below, uses the final copy.
                masterVar = compiler.declare(SequenceIterator.class, "head" + n, masterVar, true);
            }

            // Compile a MappingFunction encapsulating the dependent expression E2
            String cmf = "cmf" + n;
            // The lambda parameter is final so that code generated for the tail, which may create
            // inner anonymous classes, can capture it.
            String itemVar = "node" + n;
            compiler.emit("MappingFunction " + cmf + " = new MappingFunction() { // path expression");
            compiler.emit("public SequenceIterator map(final Item " + itemVar + ") throws XPathException {");
            // The tail is compiled with the lambda parameter as its context item, and the head
            // iterator's position as its context position. The push/pop must bracket exactly the
            // code generated inside map().
            compiler.pushContextItemVariable(itemVar);
            compiler.pushContextPositionVariable(masterVar + ".position()");
            String stepVar = compiler.compileToIterator(tail);
            compiler.emit("return " + stepVar + ";");
            compiler.popContextPositionVariable();
            compiler.popContextItemVariable();
            compiler.emit("}");
            compiler.emit("};");

            // Compile a MappingIterator to combine the master and dependent expressions
            compiler.declare(SequenceIterator.class,
                    resultVar,
                    "new MappingIterator(" + masterVar + ", " + cmf + ")", true);
            return resultVar;

        } else {

            // Compile the master expression E1 to an Item
            if (Cardinality.allowsZero(head.getCardinality())) {
                // For a zero-or-one head, the item variable is null when E1 is empty. The result
                // variable is left uninitialised but assigned in both emitted branches, so the
                // Java compiler sees it as definitely assigned.
                String masterVar = compiler.compileToItem(head);
                compiler.emit("SequenceIterator " + resultVar + ";");
                compiler.emit("if (" + masterVar + " != null) {");
                compiler.pushContextItemVariable(masterVar);
                String stepVar = compiler.compileToIterator(exp.getRemainingSteps());
                compiler.popContextItemVariable();
                compiler.assign(resultVar, stepVar);
                compiler.emit("} else {");
                // An empty head makes the whole path empty, without evaluating E2.
                compiler.assign(resultVar, "EmptyIterator.getInstance()");
                compiler.emit("}");
                return resultVar;

            } else {
                // With exactly one head item, no guard or wrapper is needed: the tail's own
                // iterator variable is returned and resultVar goes unused.
                String masterVar = compiler.compileToItem(head);
                compiler.pushContextItemVariable(masterVar);
                String stepVar = compiler.compileToIterator(exp.getRemainingSteps());
                compiler.popContextItemVariable();
                return stepVar;
            }
        }
    }

    public void compilePush(CompilerService compiler, Expression exp0) {
        PathExpression exp = (PathExpression)exp0;
        int loc = exp.getLocationId();
        // A path that can yield many items is streamed item by item to the outputter. Otherwise it
        // is evaluated once as a single item.
        if (Cardinality.allowsMany(exp.getCardinality())) {
            Expression head = exp.getFirstStep();
            if (Cardinality.allowsMany(head.getCardinality())) {
                String masterVar = compiler.compileToIterator(head);
                Expression tail = exp.getRemainingSteps();
                // When the tail is a single axis step, the generated code uses two plain nested
                // while loops: the outer loop walks the head items, and the inner loop walks each
                // one's axis. This avoids compiling the tail as a general expression.
                if (tail instanceof AxisExpression) {
                    int n = compiler.getUniqueNumber();
                    NodeTest test = ((AxisExpression)tail).getNodeTest();
                    String testVar = null;
                    // With no node test, iterateAxis is emitted with only the axis number, giving
                    // every node on that axis.
                    if (test != null) {
                        testVar = compiler.compileNodeTest(test);
                    }
                    int axis = ((AxisExpression)tail).getAxis();
                    String iterVar = "iter" + n;
                    compiler.emit("while (true) {");
                    String itemVar = "node" + n;
                    compiler.declare(Item.class,
                            itemVar, masterVar + ".next()", true);
                    // A null from next() marks the end of the head sequence and leaves the outer
                    // loop.
                    compiler.emit("if (" + itemVar + " == null) break;");

                    // The head item is cast to NodeInfo, so the emitted code depends on the head
                    // yielding nodes.
                    compiler.declare(AxisIterator.class,
                            iterVar,
                            "((NodeInfo)" + itemVar + ").iterateAxis((byte)" + axis +
                            (test == null ? "" : ", " + testVar) + ")", true);
                    compiler.emit("while (true) {");
                    String innerItemVar = "nodeInner" + n;
                    compiler.declare(Item.class,
                            innerItemVar, iterVar + ".next()", true);
                    compiler.emit("if (" + innerItemVar + " == null) break;");
                    // Inner nodes are appended with location id 0 rather than the path's location.
                    compiler.emit(compiler.getOutputterVariableName() + ".append(" + innerItemVar + ", " +
                            "0, NodeInfo.ALL_NAMESPACES);");
                    compiler.emit("}");
                    compiler.emit("}");

                } else {
                    // For any other tail, each head item becomes the context item, and the head
                    // iterator's position() becomes the context position while the tail's push
                    // code is emitted inside the loop.
                    int n = compiler.getUniqueNumber();

                    compiler.emit("while (true) {");
                    String itVar = "node" + n;
                    // The context variable is pushed before its declaration is emitted. This is
                    // sound because the variable is only read by code generated later by
                    // compilePush(tail), after the null check.
                    compiler.pushContextItemVariable(itVar);
                    // The position is read from the head iterator's position() expression.
                    compiler.pushContextPositionVariable(masterVar + ".position()");
                    compiler.declare(Item.class,
                            itVar, masterVar + ".next()", true);
                    compiler.emit("if (" + itVar + " == null) break;");
                    compiler.compilePush(tail);
                    compiler.emit("}");
                    compiler.popContextItemVariable();
                    compiler.popContextPositionVariable();
                }
            } else {
                // For a head of at most one item, the tail's push code is emitted inside a null
                // check on the head, so an empty head pushes nothing.
                int n = compiler.getUniqueNumber();
                String masterVar = compiler.compileToItem(head);
                compiler.emit("if (" + masterVar + " != null) {");
                Expression tail = exp.getRemainingSteps();
                String iterVar = "si" + n;
                String itemVar = "node" + n;
                // The head item is wrapped in a single-node iterator and read back with next(),
                // and the tail uses that re-read item as its context.
                compiler.emit("AxisIterator " + iterVar + " = SingleNodeIterator.makeIterator((NodeInfo)" + masterVar + ");");
                compiler.emit("Item " + itemVar + " = " + iterVar + ".next();");

                compiler.pushContextItemVariable(itemVar);
                compiler.emit("if (" + itemVar + " != null) {");
                compiler.compilePush(tail);
                compiler.emit("}");
                compiler.emit("}");
                compiler.popContextItemVariable();
            }

        } else {
            // When the path yields at most one item, it is computed as an item and appended with
            // the expression's own location id, only if it is not null.
            String item = compileToItem(compiler, exp);
            compiler.emit("if (" + item + " != null) {");
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + item +
                ", " + loc + ", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        }
    } 

    /**
     * Follows the same cardinality split as compileToIterator, but it nests loops instead of
     * building iterators. Only the context item is pushed here, not a context position.
     */
    public void compileAsLoop(final CompilerService compiler, final Expression exp0, final LoopAction action) {
        final PathExpression exp = (PathExpression)exp0;
        Expression first = exp.getFirstStep();
        if (Cardinality.allowsMany(first.getCardinality())) {
            // Each head item produced by the outer loop becomes the context item for compiling the
            // inner loop over the remaining steps, and the caller's action runs innermost.
            LoopAction outerAction = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    compiler.pushContextItemVariable(itemVar);
                    compiler.compileAsLoop(exp.getRemainingSteps(), action);
                    compiler.popContextItemVariable();
                }
            };
            compiler.compileAsLoop(first, outerAction);
        } else if (Cardinality.allowsZero(first.getCardinality())) {
            // A zero-or-one head wraps the whole inner loop in a null check, so the action never
            // runs for an empty head.
            String itemVar = compiler.compileToItem(first);
            compiler.emit("if (" + itemVar + " != null) {");
            compiler.pushContextItemVariable(itemVar);
            compiler.compileAsLoop(exp.getRemainingSteps(), action);
            compiler.popContextItemVariable();
            compiler.emit("}");
        } else {
            String itemVar = compiler.compileToItem(first);
            compiler.pushContextItemVariable(itemVar);
            compiler.compileAsLoop(exp.getRemainingSteps(), action);
            compiler.popContextItemVariable();
        }
    }

}
