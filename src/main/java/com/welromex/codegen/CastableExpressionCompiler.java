/*
 * Generates Java code that decides whether an operand can be cast to a target atomic type, writing
 * the boolean through a ReturnAction. Operands that may hold several items or non-atomic items are
 * walked in a loop that counts atomic values, including values obtained by atomizing nodes. In
 * that loop, more than one value gives false and exactly one is tested with
 * CastableExpression.isCastable. A single atomic operand skips both the loop and the counter.
 * compileAtomic and compileNode share the counter variable declared by the main method and are
 * called while the loop body is being emitted.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.CastableExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Value;

public class CastableExpressionCompiler extends ToBooleanCompiler {
    /**
     * Compile a CastableExpression to its effective boolean value
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler,
                                                 Expression expr,
                                                 final ReturnAction options) {
        final CastableExpression exp = (CastableExpression)expr;
        Expression operand = exp.getBaseExpression();
        final TypeHierarchy th = compiler.getTypeHierarchy();
        final int n = compiler.getUniqueNumber();
        final ItemType inputType = operand.getItemType(th);
        final AtomicType targetType = exp.getTargetType();
        final boolean inputIsAtomic = th.isSubType(inputType, BuiltInAtomicType.ANY_ATOMIC);
        final boolean inputIsNode = th.isSubType(inputType, AnyNodeTest.getInstance());
        final int card = operand.getCardinality();

        // A declaration target is replaced by assignments to a fresh boolean initialised to true,
        // because several emitted branches may write the result. The copy at the end then passes
        // the final value to the requested declaration.
        ReturnAction newOptions = options;
        if (newOptions instanceof JavaDeclaration) {
            String newVar = "castable" + compiler.getUniqueNumber();
            compiler.declare(boolean.class, newVar, "true", false);
            newOptions = new JavaAssignment(boolean.class, newVar);
        }
        final ReturnAction finalOptions = newOptions;
        // In the loop path, several items may arrive or nodes need atomizing, so a running count
        // of atomic values decides the result.
        if (Cardinality.allowsMany(card) || !inputIsAtomic) {
            final String countVar = "count" + n;

            compiler.declare(int.class, countVar, "0", false);

            LoopAction action = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    if (inputIsAtomic) {
                        compileAtomic(compiler, itemVar, card, countVar, finalOptions, targetType);
                    } else if (inputIsNode) {
                        compileNode(compiler, itemVar, n, countVar, finalOptions, targetType);
                    } else {
                        // When the static type is neither wholly atomic nor wholly nodes, the
                        // branch is chosen at run time with instanceof.
                        compiler.emit("if (" + itemVar + " instanceof AtomicValue) {");
                        compileAtomic(compiler, itemVar, card, countVar, finalOptions, targetType);
                        compiler.emit("} else {");
                        compileNode(compiler, itemVar, n, countVar, finalOptions, targetType);
                        compiler.emit("}");
                    }
                }
            };
            compiler.compileAsLoop(operand, action);
            // An empty operand leaves the count at 0. False is written only when the expression
            // forbids an empty sequence; otherwise the variable keeps what it already held, which
            // is true when it was declared above.
            if (!exp.allowsEmpty()) {
                compiler.emit("if (" + countVar + " == 0) {");
                compiler.emit(finalOptions.output(compiler, "false"));
                compiler.emit("}");
            }
        } else {
            // A single atomic item, or none, needs neither a loop nor a counter. None gives true
            // only when the expression allows an empty sequence.
            String atomized = compiler.compileToItem(operand);
            if (Cardinality.allowsZero(card)) {
                compiler.emit("if (" + atomized + " == null) {");
                compiler.emit(finalOptions.output(compiler, String.valueOf(exp.allowsEmpty())));
                compiler.emit("} else {");
            }
            // Passing a null counter tells compileAtomic to skip counting, since at most one value
            // can arrive here.
            compileAtomic(compiler, atomized, card, null, finalOptions, targetType);
            if (Cardinality.allowsZero(card)) {
                compiler.emit("}");
            }
        }
        // This holds only when a declaration was swapped for an assignment above; the requested
        // variable is now written with the computed value.
        if (options != finalOptions) {
            compiler.emit(options.output(compiler, finalOptions.getVariableName()));
        }
        return options.getVariableName();
    }

    /**
     * Atomizes the node and adds its number of atomic values to the shared counter. For example, a
     * node yielding two values takes the count from 0 to 2, so false is written; a node yielding
     * one value takes it to 1, and the result is isCastable applied to that value.
     */
    private void compileNode(CompilerService compiler, String itemVar, int n, String countVar,
                             ReturnAction options, AtomicType targetType) {
        String value = "atomized" + n;
        compiler.declare(Value.class,
                value, compiler.cast(itemVar, NodeInfo.class) + ".atomize()", true);
        compiler.assign(countVar,
                countVar + "+" + value + ".getLength()");
        compiler.emit("if (" + countVar + " > 1) {");
        compiler.emit(options.output(compiler, "false"));
        compiler.emit("}");
        compiler.emit("if (" + countVar + " == 1) {");
        String result = "CastableExpression.isCastable((AtomicValue)" + value + ".itemAt(0), " +
                compiler.compileItemType(targetType) + ", " +
                compiler.getContextVariableName() + ")" ;
        compiler.emit(options.output(compiler, result));
        compiler.emit("}");
    }

    private void compileAtomic(CompilerService compiler, String value, int card,
                               String countVar, ReturnAction options,
                               AtomicType targetType) {
        // close records whether an else block was opened, so that it is closed after the result is
        // written.
        boolean close = false;
        // The counter is advanced for every atomic item counted in a loop.
        if (countVar != null) {
            compiler.assign(countVar, countVar + " + 1");
            // Example with a many-item operand: the first item makes the count 1 and writes the
            // isCastable result; the second makes it 2 and writes false. Every later item writes
            // false again, so the final result is false.
            if (Cardinality.allowsMany(card)) {
                compiler.emit("if (" + countVar + " > 1) {");
                compiler.emit(options.output(compiler, "false"));
                compiler.emit("} else {");
                close = true;
            }
        }
        String result = "CastableExpression.isCastable(" +
                compiler.cast(value, AtomicValue.class) + ", " +
                compiler.compileItemType(targetType) + ", " +
                compiler.getContextVariableName() + ")" ;
        compiler.emit(options.output(compiler, result));
        if (close) {
            compiler.emit("}");
        }
    }

}
