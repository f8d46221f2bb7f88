/*
 * Generates Java source that enforces a required cardinality on the sequence from a base
 * expression, raising a dynamic error with the role locator's message and error code when the
 * count is wrong. For iterator delivery, it checks the base iterator's items eagerly or replaces
 * that iterator with a checking one. For item delivery, it either counts items in a loop emitted
 * by the compiler service or null-tests a single item. Every generated name carries one number
 * from getUniqueNumber, so several checks can sit in the same generated method without clashing.
 * Each method returns the name of the generated variable holding the checked result, which the
 * calling compiler then uses in the code it emits next.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Cardinality;

/**
 * CardinalityCheckerCompiler generates code for the CardinalityChecker class.
 * The generated code raises a dynamic error when the sequence delivered by the base
 * expression does not have the required cardinality.
 */

public class CardinalityCheckerCompiler extends SequenceExpressionCompiler {

    /**
     * Compile a CardinalityChecker to an iterator
     */

    public String compileToIterator(CompilerService compiler, Expression expr) {
        // The suffix n is shared by all four names below, so one call produces, for example, mf7,
        // count7, item7 and checked7.
        CardinalityChecker exp = (CardinalityChecker)expr;
        final RoleLocator role = exp.getRoleLocator();
        int n = compiler.getUniqueNumber();
        String mf = "mf"+n;
        String count = "count"+n;
        String item = "item"+n;
        String checked = "checked"+n;
        // The base iterator is compiled first, so its declaration comes before every emitted line
        // below that refers to it.
        String baseIter = compiler.compileToIterator(exp.getBaseExpression());
        int card = exp.getRequiredCardinality();
        // Exactly-one is checked eagerly: the first item is read up front, a second next() call
        // must return null, and the lone item is rewrapped in a singleton iterator. The base
        // sequence is therefore consumed before the caller reads anything.
        if (card == StaticProperty.EXACTLY_ONE) {
            compiler.declare(Item.class, item, baseIter + ".next()", true);
            compiler.emit("if (" + item + " == null) {");
            compiler.emitDynamicError("An empty sequence is not allowed as the " + role.getMessage(), role.getErrorCode());
            compiler.emit("}");
            compiler.emit("if (" + baseIter + ".next() != null) {");
            compiler.emitDynamicError("A sequence of more than one item is not allowed as the " + role.getMessage(), role.getErrorCode());
            compiler.emit("}");
            compiler.declare(SequenceIterator.class, checked,
                    "SingletonIterator.makeIterator(" + item + ")", true);

        } else {

            // One-or-more uses a hand-written iterator that passes items through unchanged. It
            // raises the empty-sequence error only when the very first next() call finds no item,
            // that is, while position is still 0.
            if (!Cardinality.allowsZero(card)) {
                // check that the sequence contains at least one item
                compiler.emit("SequenceIterator " + checked + " = new SequenceIterator() {    // check one-or-more");
                compiler.emit("private int position = 0;");
                compiler.emit("private Item current = null;");
                compiler.emit("public int getProperties() {return 0;}");
                compiler.emit("public void close() {" + baseIter + ".close();}");
                compiler.emit("public int position() {return position;}");
                compiler.emit("public Item current() {return current;}");
                compiler.emit("public SequenceIterator getAnother() throws XPathException {" +
                        "return " + baseIter + ".getAnother();}");
                compiler.emit("public Item next() throws XPathException {");
                compiler.emit("current = " + baseIter + ".next();");
                compiler.emit("if (current == null) {");
                compiler.emit("if (position == 0) {");
                compiler.emitDynamicError("An empty sequence is not allowed as the " + role.getMessage(), role.getErrorCode());
                compiler.emit("} else {");
                // Once the end has been reached, position is no longer 0, so a further next() call
                // returns null again instead of raising the empty-sequence error.
                compiler.emit("position = -1;");
                compiler.emit("return null;");
                compiler.emit("}");
                compiler.emit("}");
                compiler.emit("position++;");
                compiler.emit("return current;");
                compiler.emit("}");
                compiler.emit("};");
            }

            // Zero-or-one maps each item through a counting function. The counter is a field of
            // the anonymous function, so it persists across items, and the error fires as the
            // second item passes through without waiting for the end of the sequence.
            if (!Cardinality.allowsMany(card)) {

                compiler.emit("ItemMappingFunction " + mf + " = new ItemMappingFunction() {  // cardinality check");
                compiler.emit("private int " + count + " = 0;");
                compiler.emit("public Item map(final Item " + item + ") throws XPathException {");
                compiler.emit(count + "++;");
                compiler.emit("if (" + count + " == 2) {");
                compiler.emitDynamicError("A sequence of more than one item is not allowed as the " + role.getMessage(), role.getErrorCode());
                compiler.emit("}");
                compiler.emit("return " + item + ";");
                compiler.emit("}");
                compiler.emit("};");

                compiler.declare(ItemMappingIterator.class,
                        checked, "new ItemMappingIterator(" + baseIter + ", " + mf + ");", true);
            }
        }
        return checked;
    }

    /**
     * Compile a CardinalityChecker to an item
     */

    public String compileToItem(final CompilerService compiler, Expression expr) {
        final CardinalityChecker exp = (CardinalityChecker)expr;
        int n = compiler.getUniqueNumber();
        // Zero-or-one loops over the base items, keeps the last item seen and fails on the second.
        // If the loop body never runs, the result stays null, which is how an empty result is
        // delivered here.
        if (exp.getRequiredCardinality() == StaticProperty.ALLOWS_ZERO_OR_ONE) {
            final String resultVar = "m"+n;
            final String countVar = "count"+n;
            compiler.declare(Item.class,
                    resultVar, "null", false);
            compiler.declare(int.class, countVar, "0", false);
            LoopAction action = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    // Pre-increment means the test sees the new count: the first item makes it 1
                    // and passes, and the second makes it 2 and raises the error.
                    compiler.emit("if (++" + countVar + " == 2) {");
                    RoleLocator role = exp.getRoleLocator();
                    compiler.emitDynamicError("A sequence of more than one item is not allowed as the " + role.getMessage(), role.getErrorCode());
                    compiler.emit("}");
                    compiler.assign(resultVar, itemVar);
                }
            };
            compiler.compileAsLoop(exp.getBaseExpression(), action);
            return resultVar;
        } else if (exp.getRequiredCardinality() == StaticProperty.EXACTLY_ONE) {
            // The counting loop is needed only when the base can yield several items. The empty
            // test after it is emitted only when the base's static cardinality allows zero;
            // otherwise a count of zero cannot occur.
            if (Cardinality.allowsMany(exp.getBaseExpression().getCardinality())) {
                final String resultVar = "m"+n;
                final String countVar = "count"+n;
                compiler.declare(Item.class,
                    resultVar, "null", false);
                compiler.declare(int.class, countVar, "0", false);
                LoopAction action = new LoopAction() {
                    public void compileAction(CompilerService compiler, String itemVar) {
                        compiler.emit("if (++" + countVar + " == 2) {");
                        RoleLocator role = exp.getRoleLocator();
                        compiler.emitDynamicError("A sequence of more than one item is not allowed as the " + role.getMessage(), role.getErrorCode());
                        compiler.emit("}");
                        compiler.assign(resultVar, itemVar);
                    }
                };
                compiler.compileAsLoop(exp.getBaseExpression(), action);
                if (Cardinality.allowsZero(exp.getBaseExpression().getCardinality())) {
                    compiler.emit("if (" + countVar + " == 0) {");
                    RoleLocator role = exp.getRoleLocator();
                    compiler.emitDynamicError("An empty sequence is not allowed as the " + role.getMessage(), role.getErrorCode());
                    compiler.emit("}");
                }
                return resultVar;

            } else {
                // A base with at most one item is compiled straight to an item, where null means
                // the sequence was empty.
                String baseItem = compiler.compileToItem(exp.getBaseExpression());
                compiler.emit("if (" + baseItem + " == null) {");
                RoleLocator role = exp.getRoleLocator();
                compiler.emitDynamicError("An empty sequence is not allowed as the " + role.getMessage(), role.getErrorCode());
                compiler.emit("}");
                return baseItem;
            }

        } else if (exp.getRequiredCardinality() == StaticProperty.EMPTY) {
            // For EMPTY, any item that reaches the loop body triggers the non-empty error, so the
            // variable is declared null and needs no counter.
            final String resultVar = "m"+n;
            compiler.emit("Item " + resultVar + " = null;");
            LoopAction action = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    RoleLocator role = exp.getRoleLocator();
                    compiler.emitDynamicError("A non-empty sequence is not allowed as the " +
                            role.getMessage(), role.getErrorCode());
                    compiler.assign(resultVar, itemVar);
                }
            };
            compiler.compileAsLoop(exp.getBaseExpression(), action);
            return resultVar;
        } else {
            // Any other required cardinality, such as one-or-more, reaches this branch.
            throw new UnsupportedOperationException("Cardinality check not implemented");
        }
    }

}
