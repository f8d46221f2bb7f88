/*
 * Generates Java source that tests whether a value matches a required item type and cardinality,
 * writing the boolean through the given ReturnAction. The strategy depends on the base
 * expression's static cardinality: a single item is tested directly, a possibly longer sequence is
 * tested item by item in a loop with a counter, and an optional item is null-checked first.
 * getTestExpression supplies the per-item test.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Cardinality;

/**
 * This class generates code to evaluate an InstanceOfExpression, whose value is an XPath boolean.
 */

public class InstanceOfCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, final ReturnAction result) {

        int uniqueNumber = compiler.getUniqueNumber();

        final InstanceOfExpression exp = (InstanceOfExpression)expr;

        final ItemType itemType = exp.getRequiredItemType();
        final int cardinality = exp.getRequiredCardinality();
        final boolean disallowsMany = !Cardinality.allowsMany(cardinality);
        final boolean disallowsZero = !Cardinality.allowsZero(cardinality);

        final String itemTypeVar = compiler.compileItemType(itemType);

        final String resultBooleanVar;

        ReturnAction newRA = result;

        // A declared result is declared once as true and every later output becomes an assignment,
        // since the loop can write false at several points and a declaration can't be repeated.
        if (result instanceof JavaDeclaration) {
            resultBooleanVar = result.getVariableName();
            newRA = new JavaAssignment(boolean.class, result.getVariableName());
            compiler.declare(boolean.class, result.getVariableName(), "true", false);
        } else if (result instanceof JavaAssignment) {
            resultBooleanVar = result.getVariableName();
            compiler.emit(resultBooleanVar + " = true;");
        } else {
            resultBooleanVar = result.getVariableName();
        }

        // A final copy of the action, because the anonymous LoopAction below must capture it and
        // newRA is reassigned.
        final ReturnAction outputAction = newRA;

        int baseCardinality = exp.getBaseExpression().getCardinality();

        if (baseCardinality == StaticProperty.EXACTLY_ONE) {
            String itemVar = compiler.compileToItem(exp.getBaseExpression());
            compiler.emit(newRA.output(compiler, getTestExpression(itemVar, itemType, itemTypeVar)));
        } else if (Cardinality.allowsMany(baseCardinality)) {
            final String countVar = "count" + uniqueNumber;
            // The counter is emitted only when the required cardinality limits the number of
            // items.
            if (disallowsMany || disallowsZero) {
                compiler.emit("int " + countVar + " = 0;");
            }

            LoopAction innerLoop = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    String test = getTestExpression(itemVar, itemType, itemTypeVar);
                    compiler.emit("if (!" + test + ") {");
                    compiler.emit(outputAction.output(compiler, "false"));
                    compiler.emit("break;");
                    compiler.emit("}");
                    if (disallowsZero || disallowsMany) {
                        compiler.emit(countVar + "++;");
                    }
                    if (disallowsMany) {
                        // A second matching item already breaks an at-most-one requirement, so the
                        // loop stops there without reading further.
                        compiler.emit("if (" + countVar + " == 2) {");
                        compiler.emit(outputAction.output(compiler, "false"));
                        compiler.emit("break;");
                        compiler.emit("}");
                    }
                }
            };

            compiler.compileAsLoop(exp.getBaseExpression(), innerLoop);

            String resultExp = resultBooleanVar;
            // For exactly one with input [a, b], the count reaches 2 and false is written; with
            // empty input the loop never runs and true && count != 0 gives false.
            if (disallowsZero) {
                resultExp = resultExp + " && (" + countVar + " != 0)";
            }
            compiler.emit(outputAction.output(compiler, resultExp));
        }
        else {
            // Base expression yields zero or one item
            String itemVar = compiler.compileToItem(exp.getBaseExpression());
            // A null item stands for the empty sequence, which matches only when the required
            // cardinality allows zero, such as xs:integer? but not xs:integer.
            String calc = '(' + itemVar + "==null ? " + !disallowsZero + " : " + getTestExpression(itemVar, itemType, itemTypeVar) + ')';
            compiler.emit(outputAction.output(compiler, calc));
        }

        return result.getVariableName();
    }

    private String getTestExpression(String itemVar, ItemType itemType, String itemTypeVar) {
        // Node and any-atomic types are tested with a Java instanceof; any other type calls
        // matchesItem on the compiled type at run time.
        if (itemType == AnyNodeTest.getInstance()) {
            return "(" + itemVar + " instanceof NodeInfo)";
        } else if (itemType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
            return "(" + itemVar + " instanceof AtomicValue)";
        } else {
            return itemTypeVar + ".matchesItem(" + itemVar + ", false, config)";
        }
    }
}
