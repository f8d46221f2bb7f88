/*
 * Generates Java that atomizes the result of an expression statically known to give at most one
 * atomic value. It raises a dynamic error if more than one value results, or if none results and
 * the expression does not allow empty. A counter tracks how many atomic values have been seen, and
 * the result variable holds the value taken. Atomic items are used as they are; other items are
 * cast to NodeInfo and atomized, and the atomized value's length is added to the count.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Value;

/**
 * Implements mapping of an expression to an atomic value, for cases where the result is
 * known statically to be a singleton (either one or zero items)
 */
public class SingletonAtomizerCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {

        SingletonAtomizer exp = (SingletonAtomizer) expr;
        RoleLocator role = exp.getRole();
        int n = compiler.getUniqueNumber();
        String foundVar = "found" + n;
        String resultVar = "m" + n;
        boolean closeWhile = false;
        compiler.declare(int.class, foundVar, "0", false);
        compiler.declare(AtomicValue.class, resultVar, "null", false);
        String itemVar;
        // When the base may yield many items, they are consumed in a loop, and the count check is
        // emitted inside that loop so it runs after each item.
        if (Cardinality.allowsMany(exp.getBaseExpression().getCardinality())) {
            String iterVar = compiler.compileToIterator(exp.getBaseExpression());
            compiler.emit("while (true) {");
            closeWhile = true;
            itemVar = resultVar + "item";
            compiler.emit("Item " + itemVar + " = " + iterVar + ".next();");
            compiler.emit("if (" + itemVar + " == null) break;");
        } else {
            itemVar = compiler.compileToItem(exp.getBaseExpression());
        }

        TypeHierarchy th = compiler.getTypeHierarchy();
        boolean closeOuterIf = false;
        // The instanceof test is emitted only when the base's static item type is not known to be
        // a node type; node-typed input goes straight to atomization.
        if (!(th.isSubType(exp.getBaseExpression().getItemType(th), Type.NODE_TYPE))) {
            compiler.emit("if (" + itemVar + " instanceof AtomicValue) {");
            compiler.emit(foundVar + "++;");
            compiler.emit(resultVar + " = (AtomicValue)" + itemVar + ";");
            compiler.emit("} else {");
            closeOuterIf = true;
        }
        String valueVar = resultVar + "value";
        boolean closeInnerIf = false;
        // A null item can occur only when the base allows empty; the result is then set to null
        // and the count stays unchanged.
        if (Cardinality.allowsZero(exp.getBaseExpression().getCardinality())) {
            closeInnerIf = true;
            compiler.emit("if (" + itemVar + " == null) {");
            compiler.assign(resultVar, "null");
            compiler.emit("} else {");
        }
        String jexp = compiler.cast(itemVar, NodeInfo.class) + ".atomize()";
        compiler.declare(Value.class, valueVar, jexp, true);
        compiler.emit(foundVar + " += " + valueVar + ".getLength();");
        // A node that atomizes to nothing leaves the count and result as they were, while one that
        // atomizes to two values raises the count to 2 and triggers the error below.
        compiler.emit("if (" + valueVar + ".getLength() != 0) " + resultVar + " = (AtomicValue)" + valueVar + ".itemAt(0);");

        if (closeInnerIf) {
            compiler.emit("}");
        }
        if (closeOuterIf) {
            compiler.emit("}");
        }

        compiler.emit("if (" + foundVar + " > 1) {");
        compiler.emitDynamicError("A sequence of more than one item is not allowed as the " + role.getMessage(),
                role.getErrorCode());
        compiler.emit("}");
        if (closeWhile) {
            compiler.emit("}");
        }
        // Checked after the loop, so an empty input gives a count of 0 and raises the error only
        // when the expression's own cardinality forbids empty.
        if (!Cardinality.allowsZero(exp.getCardinality())) {
            compiler.emit("if (" + foundVar + " == 0) {");
            compiler.emitDynamicError("An empty sequence is not allowed as the " + role.getMessage(), role.getErrorCode());
            compiler.emit("}");
        }
        return resultVar;
    }

}
