/*
 * Supplies default Java code generation for sequence-valued expressions, all built on the
 * subclass's compileToIterator. A single item is the first next() result, the effective boolean
 * value is computed over the iterator, and push output is chosen by static cardinality. Methods
 * emit source through the CompilerService and return the name of a generated variable or
 * expression.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.Cardinality;

public abstract class SequenceExpressionCompiler extends ExpressionCompiler {

    /**
     * Takes only the first item; next() gives null for an empty sequence, so the returned variable
     * may hold null.
     */
    public String compileToItem(CompilerService compiler, Expression exp) {
        String iter = compileToIterator(compiler, exp);
        String vbl = "item" + compiler.getUniqueNumber();
        compiler.declare(Item.class, vbl, iter + ".next()", true);
        return vbl;
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        String iter = compileToIterator(compiler, expr);
        compiler.emit(result.output(compiler,
                    "ExpressionTool.effectiveBooleanValue(" + iter + ")"));
        return result.getVariableName();
    }

    /**
     * Generate Java code evaluate the expression and output the result. Default implementation
     * for sequence-valued expressions
     */

    public void compilePush(CompilerService compiler, Expression exp)  {

        int loc = exp.getLocationId();
        // Static cardinality picks the code shape: many items need a loop, zero-or-one needs a
        // null guard, and exactly one is appended unconditionally.
        if (Cardinality.allowsMany(exp.getCardinality())) {
            String iter = compileToIterator(compiler, exp);
            String vbl = "it" + compiler.getUniqueNumber();
            compiler.emit("while (true) {");
            compiler.emit("Item " + vbl + " = " + iter + ".next();");
            compiler.emit("if (" + vbl + " == null) break;");
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + vbl + ", " + loc + ", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        } else if (Cardinality.allowsZero(exp.getCardinality())) {
            String item = compileToItem(compiler, exp);
            compiler.emit("if (" + item + " != null) {");
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + item + ", " + loc + ", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        } else {
            String item = compileToItem(compiler, exp);
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + item + ", " + loc + ", NodeInfo.ALL_NAMESPACES);");
        }
    }

    public String compileToCharSequence(CompilerService compiler, Expression exp) {
        String itemVar = compileToItem(compiler, exp);
        String jexp = itemVar + ".getStringValueCS()";
        // An optional item may be null, so null maps to the empty string instead of being
        // dereferenced.
        if (Cardinality.allowsZero(exp.getCardinality())) {
            jexp = "(" + itemVar + "==null ? \"\" : " + jexp + ")";
        }
        return jexp;
    }

}
