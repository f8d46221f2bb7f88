/*
 * Generates Java for a simple mapping expression, in which a step expression is evaluated once for
 * each item of a start expression, with that item as context. compileToIterator wraps the head in
 * a MappingIterator driven by an anonymous MappingFunction when the head can yield many items,
 * when the expression is hybrid, or when the step reads position; otherwise it binds the single
 * head item directly. compilePush and compileAsLoop write results or run a loop action without
 * building that iterator, and defer to the inherited strategy for hybrid expressions. Context
 * item, position and context variables are pushed on the CompilerService before a step is compiled
 * and popped afterwards.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.AtomicMappingExpression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

/**
 * Compile code to implement a simple mapping expression.
 * This can be treated differently to general path expressions, which it can generate at run time.
 * Note that we don't insert a "distinct-document-order" operation even when the step expression
 * might return nodes in reverse document order. For example, if the expression reads   /x/y/preceding-sibling::*
 * then no sorting will take place. Adding sorting would be "correct" in the sense that XPath requires the
 * result to be sorted, and we have no evidence that the result will satisfy this requirement unless it appears
 * to be a forwards axis. However, the sorting would be just a cost with no benefit.
 */
public class SimpleMappingCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {

        AtomicMappingExpression exp = (AtomicMappingExpression) expr;
        // One unique number n suffixes every generated name here, so nested mapping expressions
        // get distinct names such as u7, s7 and cmf7.
        int n = compiler.getUniqueNumber();
        String uncheckedVar = "u" + n;
        String resultVar = "s" + n;
        // Without the hybrid check there is no wrapper iterator, so the MappingIterator is
        // declared directly under the result name.
        if (!exp.isHybrid()) {
            uncheckedVar = resultVar;
        }

        Expression head = exp.getStartExpression();
        Expression tail = exp.getStepExpression();

        // A step that depends on position needs a counter inside the mapping function, which
        // forces the iterator path even when the head is a singleton.
        boolean usesPosition = (tail.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0;
        if (Cardinality.allowsMany(head.getCardinality()) ||
                exp.isHybrid() || usesPosition) {
            String iter = compiler.compileToIterator(head);
            String cmf = "cmf" + n;
            String itemVar = "node" + n;
            String positionVar = "pos" + n;
            String boxedPositionVar = "position" + n;
            compiler.emit("MappingFunction " + cmf + " = new MappingFunction() { // mapping expression");
            // Emitted after the class header, the counter is a field of the anonymous
            // MappingFunction and persists across map calls; pre-incrementing it gives the first
            // item position 1, the second 2, and so on.
            if (usesPosition) {
                compiler.declare(int.class, positionVar, "0", false);
            }
            compiler.emit("public SequenceIterator map(final Item " + itemVar + ") throws XPathException {");
            // While the step is compiled, the map parameter stands for the context item, so the
            // step's references to the context resolve to it.
            compiler.pushContextItemVariable(itemVar);
            if (usesPosition) {
                compiler.declare(Int64Value.class, boxedPositionVar, "new Int64Value(++" + positionVar + ")", true);
                compiler.pushContextPositionVariable(boxedPositionVar);
            }
            String stepVar = compiler.compileToIterator(tail);
            compiler.emit("return " + stepVar + ";");
            // The bindings are dropped once the step is compiled, so code emitted after the
            // function sees the outer context again.
            compiler.popContextItemVariable();
            if (usesPosition) {
                compiler.popContextPositionVariable();
            }
            compiler.emit("}");
            compiler.emit("};");
            compiler.declare(SequenceIterator.class, uncheckedVar, "new MappingIterator(" + iter + ", " + cmf + ")", true);
            // A hybrid step may yield nodes or atomic values, so its results pass through a
            // checking function that raises XPTY0018 once both kinds have appeared.
            if (exp.isHybrid()) {
                String checkVar = "check" + n;
                compiler.emit("ItemMappingFunction " + checkVar + " = new ItemMappingFunction() { // check homogeneity");
                // These flags are fields of the anonymous function, so they accumulate over the
                // whole result sequence rather than being reset for each item.
                compiler.emit("boolean foundNode = false;");
                compiler.emit("boolean foundAtomic = false;");
                compiler.emit("public Item map(final Item " + itemVar + ") throws XPathException {");
                compiler.emit("if (" + itemVar + " instanceof NodeInfo) {");
                compiler.emit("foundNode = true;");
                compiler.emit("} else {");
                compiler.emit("foundAtomic = true;");
                compiler.emit("}");
                compiler.emit("if (foundNode && foundAtomic) {");
                compiler.emitDynamicError("Cannot mix nodes and atomic values in the result of a path expression", "XPTY0018");
                compiler.emit("}");
                compiler.emit("return " + itemVar + ";");
                compiler.emit("}");
                compiler.emit("};");
                compiler.declare(SequenceIterator.class, resultVar, "new EveryItemMappingIterator(" + uncheckedVar + ", " + checkVar + ")", true);
            }

        } else if (Cardinality.allowsZero(head.getCardinality())) {
            String masterVar = compiler.compileToItem(head);
            // Declared without an initialiser because both branches below assign it.
            compiler.emit("SequenceIterator " + resultVar + ";");
            compiler.emit("if (" + masterVar + " != null) {");
            compiler.pushContextItemVariable(masterVar);
            String stepVar = compiler.compileToIterator(tail);
            compiler.popContextItemVariable();
            compiler.assign(resultVar, stepVar);
            compiler.emit("} else {");
            compiler.assign(resultVar, "EmptyIterator.getInstance()");
            compiler.emit("}");
            return resultVar;


        } else {
            // Exactly one head item: the step's own iterator is returned with no wrapper.
            String masterVar = compiler.compileToItem(head);
            compiler.pushContextItemVariable(masterVar);
            String stepVar = compiler.compileToIterator(tail);
            compiler.popContextItemVariable();
            return stepVar;
        }
        // Reached only from the iterator branch, because the other branches return early.
        return resultVar;
    }


    public void compilePush(CompilerService compiler, Expression expr)  {

        AtomicMappingExpression exp = (AtomicMappingExpression) expr;
        // Hybrid expressions go through the iterator form so that the XPTY0018 homogeneity check
        // is applied.
        if (exp.isHybrid()) {
            super.compilePush(compiler, expr); // use the generic strategy based on compileToIterator()
        } else {

            int loc = exp.getLocationId();
            // The loops below are used only when the whole expression may yield many items;
            // otherwise at most one item is appended after a null check.
            if (Cardinality.allowsMany(exp.getCardinality())) {
                Expression head = exp.getStartExpression();
                Expression tail = exp.getStepExpression();
                if (Cardinality.allowsMany(head.getCardinality())) {
                    String masterVar = compiler.compileToIterator(head);
                    int n = compiler.getUniqueNumber();
                    String contextVar = "cxt" + n;
                    // The minor context takes the head iterator as its current iterator, and
                    // pushing it makes the step's generated code use that context.
                    compiler.emit("final XPathContext " + contextVar + " = " + compiler.getContextVariableName() + ".newMinorContext();");
                    compiler.pushContextVariable(contextVar);
                    compiler.emit(contextVar + ".setCurrentIterator(" + masterVar + ");");
                    compiler.emit("while (true) {");
                    String itVar = "node" + n;
                    compiler.pushContextItemVariable(itVar);
                    // The position expression is evaluated inside the step's code, which runs
                    // after next() has advanced the head iterator, so it reads the current item's
                    // position.
                    compiler.pushContextPositionVariable(masterVar + ".position()");
                    compiler.emit("Item " + itVar + " = " + masterVar + ".next();");
                    compiler.emit("if (" + itVar + " == null) break;");
                    compiler.compilePush(tail);
                    compiler.emit("}");
                    compiler.popContextVariable();
                    compiler.popContextItemVariable();
                    compiler.popContextPositionVariable();
                } else {
                    // head is singleton
                    int n = compiler.getUniqueNumber();
                    String masterVar = compiler.compileToItem(head);
                    compiler.emit("if (" + masterVar + " != null) {");
                    String contextVar = "cxt" + n;
                    String iterVar = "si" + n;
                    String itemVar = "node" + n;
                    compiler.emit("final XPathContext " + contextVar + " = " + compiler.getContextVariableName() + ".newMinorContext();");
                    // The single head item is cast to NodeInfo and wrapped in a one-node iterator
                    // that becomes the minor context's current iterator, so position is read from
                    // that context.
                    compiler.emit("AxisIterator " + iterVar + " = SingleNodeIterator.makeIterator((NodeInfo)" + masterVar + ");");
                    compiler.emit("Item " + itemVar + " = " + iterVar + ".next();");
                    compiler.pushContextItemVariable(itemVar);
                    compiler.pushContextPositionVariable(contextVar + ".getContextPosition()");
                    compiler.emit("if (" + itemVar + " != null) {");
                    compiler.emit(contextVar + ".setCurrentIterator(" + iterVar + ");");
                    compiler.pushContextVariable(contextVar);
                    compiler.compilePush(tail);
                    compiler.emit("}");
                    compiler.emit("}");
                    compiler.popContextVariable();
                    compiler.popContextItemVariable();
                    compiler.popContextPositionVariable();
                }
            } else {
                // Uses the inherited compileToItem, which takes the first item of this
                // expression's compiled iterator.
                String item = compileToItem(compiler, exp);
                compiler.emit("if (" + item + " != null) {");
                compiler.emit(compiler.getOutputterVariableName() + ".append(" + item + ", " + loc + ", NodeInfo.ALL_NAMESPACES);");
                compiler.emit("}");
            }
        }
    }

    public void compileAsLoop(CompilerService compiler, Expression expr, final LoopAction action) {

        AtomicMappingExpression exp = (AtomicMappingExpression) expr;
        if (exp.isHybrid()) {
            // Hybrid expressions use the generic strategy so their results still get the
            // homogeneity check.
            super.compileAsLoop(compiler, expr, action); // use the generic strategy
            return;
        }

        final Expression head = exp.getStartExpression();
        final Expression tail = exp.getStepExpression();
        // With many head items, the head is itself compiled as a loop whose body binds each item
        // as context and compiles the step as an inner loop running the caller's action, so the
        // action runs once for each step item, in nested order.
        if (Cardinality.allowsMany(head.getCardinality())) {
            LoopAction outerAction = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    compiler.pushContextItemVariable(itemVar);
                    compiler.compileAsLoop(tail, action);
                    compiler.popContextItemVariable();
                }
            };
            compiler.compileAsLoop(head, outerAction);
        } else if (Cardinality.allowsZero(head.getCardinality())) {
            // Optional head: the step's loop is emitted inside a null guard, so an empty head runs
            // the action zero times.
            String itemVar = compiler.compileToItem(head);
            compiler.emit("if (" + itemVar + " != null) {");
            compiler.pushContextItemVariable(itemVar);
            compiler.compileAsLoop(tail, action);
            compiler.popContextItemVariable();
            compiler.emit("}");
        } else {
            String itemVar = compiler.compileToItem(head);
            compiler.pushContextItemVariable(itemVar);
            compiler.compileAsLoop(tail, action);
            compiler.popContextItemVariable();
        }
    }

}
