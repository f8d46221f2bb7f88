/*
 * Generates Java source that evaluates a path expression by running the start expression's
 * iterator through a generated MappingFunction, which evaluates the step once per item with that
 * item pushed as the context item. When the step depends on position, a shared counter supplies
 * the context position. The first result item picks the checking mode: no item gives an empty
 * iterator, an atomic first item requires every item to be atomic, and otherwise every item must
 * be a node and the results are put into document order. The method returns the name of the
 * generated iterator variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Int64Value;

/**
 * Compilation of / and // expressions
 */

public class SlashExpressionCompiler extends SequenceExpressionCompiler {

    // Lazily loaded classes used when declaring variables in the generated code

    public SlashExpressionCompiler() {
    }

    public String compileToIterator(CompilerService compiler, Expression expression) {
        SlashExpression exp = (SlashExpression)expression;
        // The unique number suffixes every generated name, so separate slash expressions compiled
        // into the same method don't clash; for example 7 yields u7, s7, cmf7 and item7.
        int u = compiler.getUniqueNumber();
        String uIter = "u" + u;
        String sIter = "s" + u;
        final Expression mainExp = exp.getStartExpression();
        final Expression sub = exp.getStepExpression();
        boolean usesPosition = (sub.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0;

        String cmf = compiler.compileToIterator(mainExp);
        String mfVar = "cmf" + u;
        String item = "item" + u;
        String p = "pos" + u;
        String pos = "position" + u;
        String mf = "mf" + u;
        if (usesPosition) {
            // Declared outside the anonymous MappingFunction, so the count carries over from one
            // map() call to the next, and can be reset when the mapping is started again below.
            compiler.emit("final int[] " + p + " = {0};");
        }
        compiler.emit("MappingFunction " + mfVar + " = new MappingFunction() { // mapping expression");
        compiler.emit("public SequenceIterator map(final Item " + item + ") throws XPathException {");
        // Pushed before compiling the step so its context-item references resolve to the map()
        // parameter, and popped once the step code is emitted.
        compiler.pushContextItemVariable(item);
        if (usesPosition) {
            // The pre-increment makes the first mapped item position 1, the second 2, and so on.
            compiler.declare(Int64Value.class, pos, "new Int64Value(++" + p + "[0])", true);
            compiler.pushContextPositionVariable(pos);
        }
        String executionCode = compiler.compileToIterator(sub);
        compiler.emit("return " + executionCode + ";");
        compiler.popContextItemVariable();
        if (usesPosition) {
            compiler.popContextPositionVariable();
        }
        compiler.emit("}");
        compiler.emit("};");
        compiler.declare(SequenceIterator.class, uIter, "new MappingIterator(" + cmf + ", " + mfVar + ")", true);
        // Left unassigned here because each branch of the generated if/else assigns it.
        compiler.declare(SequenceIterator.class, sIter, null, false);
        String first = "first" + u;
        // One item is pulled only to choose the checking mode; the branches below restart with
        // getAnother() so that item isn't lost.
        compiler.declare(Item.class, first, uIter + ".next()", true);
        if (usesPosition) {
            // getAnother() runs the mapping again from the start, so without this reset positions
            // would continue from 2 instead of 1.
            compiler.emit(p + "[0] = 0;");
        }
        compiler.emit("if (" + first + "==null) {");
        compiler.assign(sIter, "EmptyIterator.getInstance()");
        compiler.emit("} else if (" + first + " instanceof AtomicValue) {");
        compiler.emit("ItemMappingFunction " + mf + " = new ItemMappingFunction() { // check all atomic");
        compiler.emit("public Item map(Item item) throws XPathException {");
        compiler.emit("if (item instanceof AtomicValue) {");
        compiler.emit("return item;");
        compiler.emit("} else {");
        compiler.emitDynamicError("Sequence contains a mix of nodes and atomic values", "XPTY0018");
        compiler.emit("return null;");
        compiler.emit("}");
        compiler.emit("}");
        compiler.emit("};");
        compiler.assign(sIter, "new EveryItemMappingIterator(" + uIter + ".getAnother(), " + mf + ")");
        compiler.emit("} else {");
        compiler.emit("ItemMappingFunction " + mf + " = new ItemMappingFunction() { // check all nodes");
        compiler.emit("public Item map(Item item) throws XPathException {");
        compiler.emit("if (item instanceof NodeInfo) {");
        compiler.emit("return item;");
        compiler.emit("} else {");
        compiler.emitDynamicError("Sequence contains a mix of nodes and atomic values", "XPTY0018");
        compiler.emit("return null;");
        compiler.emit("}");
        compiler.emit("}");
        compiler.emit("};");
        // DocumentOrderIterator sorts the nodes and drops duplicates, using a comparer that also
        // orders nodes from different documents.
        compiler.assign(sIter, "new DocumentOrderIterator(new EveryItemMappingIterator(" + uIter
                + ".getAnother(), " + mf + "), GlobalOrderComparer.getInstance())");

        compiler.emit("}");
        return sIter;
    }

}
