/*
 * Generates Java source for expressions that yield at most one item, building every other form
 * from the subclass's compileToItem. compilePush appends the item to the current outputter,
 * compileToIterator wraps it in a singleton iterator, and compileToCharSequence reads its string
 * value. compileToEffectiveBooleanValue chooses code from the static item type, so that common
 * atomic types are tested directly on the item and only other types go through an iterator.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * ExpressionCompiler class for expressions that return at most one item
 */

public abstract class SingletonExpressionCompiler extends ExpressionCompiler {

    /**
     * Generate code to write the item (if any) returned by the expression to the current output destination
     */


    public void compilePush(CompilerService compiler, Expression exp) {
        String var = compileToItem(compiler, exp);
        // If the static cardinality allows zero, the item variable may be null at runtime, so the
        // append is wrapped in a null check; otherwise the append is emitted unguarded.
        if (Cardinality.allowsZero(exp.getCardinality())) {
            compiler.emit("if (" + var + " != null) { ");
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + var + ", 0, NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        } else {
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + var + ", 0, NodeInfo.ALL_NAMESPACES);");
        }
    }

    /**
     * Main entry point for compiling an expression in a context that needs its value as a iterator
     */

    public String compileToIterator(CompilerService compiler, Expression exp) {
        String itemVar = compileToItem(compiler, exp);
        // A prefix plus the compiler's unique number gives a fresh local name for the iterator
        // that wraps the single item.
        String var = "s" + compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class, var,
                "SingletonIterator.makeIterator(" + itemVar + ")", true);
        return var;
    }

    /**
     * Main entry point for compiling an expression where the result is to be used as a boolean
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {


        TypeHierarchy th = compiler.getTypeHierarchy();
        ItemType type = expr.getItemType(th);
        // The static item type picks the branch. For example, for xs:integer the numeric branch
        // emits the item cast to NumericValue followed by effectiveBooleanValue(), with no
        // iterator built.
        if (th.isSubType(type, BuiltInAtomicType.BOOLEAN)) {
            String var = compiler.compileToItem(expr);
            String jexp = compiler.cast(var, BooleanValue.class) + ".getBooleanValue()";
            if (Cardinality.allowsZero(expr.getCardinality())) {
                // An empty operand gives false, which is the effective boolean value of an empty
                // sequence.
                jexp = "(" + var + "==null ? false : " + jexp + ")";
            }
            compiler.emit(result.output(compiler, jexp));
        } else if (th.isSubType(type, BuiltInAtomicType.NUMERIC)) {
            String var = compiler.compileToItem(expr);
            String jexp = compiler.cast(var, NumericValue.class) + ".effectiveBooleanValue()";
            if (Cardinality.allowsZero(expr.getCardinality())) {
                jexp = "(" + var + "==null ? false : " + jexp + ")";
            }
            compiler.emit(result.output(compiler, jexp));
        } else if (th.isSubType(type, BuiltInAtomicType.STRING) ||
                th.isSubType(type, BuiltInAtomicType.ANY_URI) ||
                th.isSubType(type, BuiltInAtomicType.UNTYPED_ATOMIC)) {
            String var = compiler.compileToItem(expr);
            // Values of type string, anyURI and untypedAtomic are all read through StringValue and
            // are true only when non-empty; for example, "" gives false and "a" gives true.
            String jexp = compiler.cast(var, StringValue.class) +
                    ".getStringValueCS().length() > 0";
            if (Cardinality.allowsZero(expr.getCardinality())) {
                jexp = "(" + var + "==null ? false : " + jexp + ")";
            }
            compiler.emit(result.output(compiler, jexp));
        } else {
            // Any other item type falls back to an iterator and the general runtime
            // effective-boolean-value routine.
            String iterVar = compileToIterator(compiler, expr);
            compiler.emit(result.output(compiler, "ExpressionTool.effectiveBooleanValue(" + iterVar + ");"));
        }
        return result.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        // The result is a Java expression on the item variable, not a declared variable.
        String var = compileToItem(compiler, expr);
        return var + ".getStringValueCS()";
    }

}
