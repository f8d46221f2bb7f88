/*
 * Generates Java source for an XPath for expression in four forms: a named iterator, push-style
 * output, a loop that hands each result item to a caller's action, and a list wrapped as a
 * sequence value. Each form binds the range variable's slot to a generated Java name through
 * setXPathVariableName before compiling the body, so references in the body resolve to the current
 * item. A positional variable takes the next slot and is an Int64Value that starts at zero and is
 * raised by one for each item before the body runs. The body's static cardinality decides how
 * results are joined: several items per input are flattened, while zero or one are mapped item by
 * item.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.EveryItemMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

import java.util.List;

/**
 * This class compiles for expressions (::=for <variable> in <expression> <return> <expression>).
 *
 */
public class ForExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * Emits an anonymous mapping function whose map method holds the compiled body with the range
     * variable bound to its parameter. It then declares an iterator that applies that function to
     * the sequence's iterator, and returns the name of that iterator variable.
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        final ForExpression exp = (ForExpression)expr;
        final boolean positional = exp.getPositionVariableName() != null;
        final String sequenceVar = compiler.compileToIterator(exp.getSequence());
        TypeHierarchy th = compiler.getTypeHierarchy();
        // Node-typed sequences give the range variable a "nodeVar" prefix and others "variable".
        // All names from one call share the suffix n; for example, n = 7 yields s7, mf7, nodeVar7
        // or variable7, and position7.
        boolean nodal = th.isSubType(exp.getSequence().getItemType(th), AnyNodeTest.getInstance());
        int n = compiler.getUniqueNumber();
        String resultVar = "s" + n;
        String mfVar = "mf" + n;
        final String rangeVar = (nodal ? "nodeVar" : "variable") + n;
        final String positionVar = "position" + n;

        // This binding must exist before the body is compiled, since the body's references to this
        // slot are turned into this Java name.
        compiler.setXPathVariableName(exp.getLocalSlotNumber(), rangeVar);
        compiler.emitComment("for $" + exp.getVariableName() + " in ...");

        final Expression loopBody = exp.getAction();
        int card = loopBody.getCardinality();

        // When the body may yield more than one item, map returns an iterator per input item and
        // MappingIterator concatenates them.
        if (Cardinality.allowsMany(card)) {
            compiler.emit("MappingFunction " + mfVar + " = new MappingFunction() {  // for expression");

            if (positional) {
                // The counter is emitted inside the anonymous class before map, so it keeps its
                // count across calls. Slot + 1 is where the positional variable lives.
                compiler.declare(Int64Value.class, positionVar, "IntegerValue.ZERO", false);
                compiler.setXPathVariableName(exp.getLocalSlotNumber() + 1, positionVar);
            }

            compiler.emit("public SequenceIterator map(final Item " + rangeVar + ") throws XPathException {");
            compiler.registerLocalVariable(Item.class, rangeVar);
            if (positional) {
                // The counter is raised before the body runs, so the first item sees position 1.
                compiler.emit(positionVar + " = Int64Value.makeIntegerValue(" + positionVar + ".longValue() + 1);");
            }
            // The body is compiled after the map header is emitted, so its generated statements
            // land inside map.
            String actionVar = compiler.compileToIterator(loopBody);
            compiler.emit("return " + actionVar + ";");
            compiler.emit("}");
            compiler.emit("};");
            compiler.declare(MappingIterator.class, resultVar,
                                "new MappingIterator(" + sequenceVar + ", " + mfVar + ")", true);

        } else {
            // Common case where the map function returns 0 or 1 results.
            compiler.emit("ItemMappingFunction " + mfVar + " = new ItemMappingFunction() {  // for expression");

            if (positional) {
                compiler.declare(Int64Value.class, positionVar, "IntegerValue.ZERO", false);
                compiler.setXPathVariableName(exp.getLocalSlotNumber() + 1, positionVar);
            }

            compiler.emit("public Item map(final Item " + rangeVar + ") throws XPathException {");
            compiler.registerLocalVariable(Item.class, rangeVar);
            if (positional) {
                compiler.emit(positionVar + " = Int64Value.makeIntegerValue(" + positionVar + ".longValue() + 1);");
            }
            compiler.emit("return " + compiler.compileToItem(loopBody) + ";");
            compiler.emit("}");
            compiler.emit("};");
            // If the body may be empty, map can return null, and ItemMappingIterator drops those
            // results. Otherwise each input yields exactly one item, and EveryItemMappingIterator
            // is chosen.
            if (Cardinality.allowsZero(card)) {
                compiler.declare(ItemMappingIterator.class, resultVar,
                    "new ItemMappingIterator(" + sequenceVar + ", " + mfVar + ")", true);
            } else {
                compiler.declare(EveryItemMappingIterator.class, resultVar,
                        "new EveryItemMappingIterator(" + sequenceVar + ", " + mfVar + ")", true);
            }
        }

        return resultVar;
    }

    /**
     * Generate code to push this expression.
     */

    public void compilePush(CompilerService compiler, Expression expr) {
        final ForExpression exp = (ForExpression)expr;
        final boolean positional = exp.getPositionVariableName() != null;
        // Here the position name comes from the slot number; for example, slot 3 gives variable4.
        final String posVar = (positional ? "variable" + (exp.getLocalSlotNumber() + 1) : null);

        // Runs once per sequence item: it binds the range variable to the loop's item, raises the
        // position, then pushes the body's output.
        LoopAction outerAction = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemVar) {
                compiler.setXPathVariableName(exp.getLocalSlotNumber(), itemVar);
                if (positional) {
                    compiler.emit(posVar + " = Int64Value.makeIntegerValue(" + posVar + ".longValue() + 1);");
                    compiler.setXPathVariableName(exp.getLocalSlotNumber() + 1, posVar);
                }
                compiler.compilePush(exp.getAction());
            }
        };

        // The counter is declared before the loop is compiled, so it sits outside the loop and
        // starts at zero only once.
        if (positional) {
            compiler.declare(Int64Value.class, posVar, "IntegerValue.ZERO", false);
        }

        compiler.compileAsLoop(exp.getSequence(), outerAction);
    }

    /**
     * Generate code to use this expression in a loop.
     */

    public void compileAsLoop(CompilerService compiler, Expression expr, final LoopAction action) {
        // The caller's action receives every item of the flattened result, one at a time, without
        // an intermediate sequence.
        final ForExpression exp = (ForExpression)expr;
        final boolean positional = exp.getPositionVariableName() != null;
        final String posVar = (positional ? "variable" + (exp.getLocalSlotNumber() + 1) : null);

        LoopAction outerAction = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemVar) {
                Expression loopBody = exp.getAction();
                int card = loopBody.getCardinality();
                compiler.setXPathVariableName(exp.getLocalSlotNumber(), itemVar);
                if (positional) {
                    compiler.emit(posVar + " = Int64Value.makeIntegerValue(" + posVar + ".longValue() + 1);");
                    compiler.setXPathVariableName(exp.getLocalSlotNumber() + 1, posVar);
                }

                // If the body may yield many items, a nested loop passes the caller's action
                // through. If it yields at most one, the item may be null and is guarded. If it
                // yields exactly one, the action gets it directly.
                if (Cardinality.allowsMany(card)) {
                    compiler.compileAsLoop(exp.getAction(), action);
                } else if (Cardinality.allowsZero(card)) {
                    String bodyItem = compiler.compileToItem(exp.getAction());
                    compiler.emit("if (" + bodyItem + " != null) {");
                    action.compileAction(compiler, bodyItem);
                    compiler.emit("}");
                } else {
                    String bodyItem = compiler.compileToItem(exp.getAction());
                    action.compileAction(compiler, bodyItem);
                }
            }
        };

        if (positional) {
            compiler.declare(Int64Value.class, posVar, "IntegerValue.ZERO", false);
        }

        compiler.compileAsLoop(exp.getSequence(), outerAction);

    }

    /**
     * Collects every body item into an ArrayList through nested loops and returns source text that
     * wraps the list in a SequenceExtent. The capacity of 50 is only a sizing hint.
     */
    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        final ForExpression exp = (ForExpression)expr;
        int n = compiler.getUniqueNumber();
        final String listVar = "list" + n;
        compiler.declare(List.class, listVar, "new ArrayList(50)", true);

        final boolean positional = exp.getPositionVariableName() != null;
        final String posVar = (positional ? "variable" + (exp.getLocalSlotNumber() + 1) : null);

        LoopAction innerAction = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemVar) {
                compiler.emit(listVar + ".add(" + itemVar + ");");
            }
        };

        LoopAction outerAction = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemVar) {
                compiler.setXPathVariableName(exp.getLocalSlotNumber(), itemVar);
                if (positional) {
                    compiler.emit(posVar + " = Int64Value.makeIntegerValue(" + posVar + ".longValue() + 1);");
                    compiler.setXPathVariableName(exp.getLocalSlotNumber() + 1, posVar);
                }
                compiler.compileAsLoop(exp.getAction(), innerAction);
            }
        };

        if (positional) {
            compiler.declare(Int64Value.class, posVar, "IntegerValue.ZERO", false);
        }

        compiler.compileAsLoop(exp.getSequence(), outerAction);

        return "new SequenceExtent(" + listVar + ")";
    }

}
