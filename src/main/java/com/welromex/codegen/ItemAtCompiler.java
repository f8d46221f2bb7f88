/*
 * Generates Java source for a positional item lookup: the item at a 1-based index within a
 * sequence. The base sequence is compiled to an iterator, and the result comes from
 * `TailIterator.make(base, index).next()`, which is the first item from that position onward. An
 * integer literal index is inlined directly. Any other index is compiled to a `NumericValue` and
 * guarded at runtime against fractions, values below 1 and, when its cardinality allows it, an
 * empty index.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.ItemAt;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

public class ItemAtCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        TypeHierarchy th = compiler.getTypeHierarchy();

        int n = compiler.getUniqueNumber();
        ItemAt exp = (ItemAt)expr;
        Expression arg0 = exp.getArguments()[0];

        // The base is compiled before the index, so its generated statements come first in the
        // output.
        String baseVar = compiler.
            compileToIterator(arg0);

        Expression arg1 = exp.getArguments()[1];
        if (arg1 instanceof Literal && ((Literal)arg1).getValue() instanceof IntegerValue) {
            String intVar = "";
            try {
                // String concatenation turns the literal's long into decimal text, so the literal
                // 3 gives `TailIterator.make(s5, (int)3).next()`.
                intVar += ((IntegerValue)((Literal)arg1).getValue()).longValue();
            } catch (XPathException err) {
                throw new AssertionError(err);
            }
            String resultVar = "itemAt" + n;
            String javaCode = "TailIterator.make(" + baseVar + ", " +
                    "(int)" + intVar + ").next()";
            
            compiler.declare(Item.class, resultVar, javaCode, true);
            return resultVar;
        }

        String indexVar = compiler.compileToItem(arg1);
        indexVar = compiler.cast(indexVar, NumericValue.class);

        // A non-integer index must be tested at runtime; a fractional value maps to 0, which,
        // like any index below 1, selects nothing.
        boolean indexIsInteger = th.isSubType(arg1.getItemType(th), BuiltInAtomicType.INTEGER);
        // When the index is statically an integer, the whole-number test is omitted. Otherwise an
        // index of 2.0 gives 2, and 2.5 gives 0.
        String intVar = (indexIsInteger ?
                indexVar + ".longValue()" :
                "(" + indexVar + ".isWholeNumber() ? " + indexVar + ".longValue() : 0 )"
        );

        // True only when the index's static cardinality excludes the empty sequence, so no null
        // test is needed.
        boolean indexExists = !Cardinality.allowsZero(arg1.getCardinality());

        String resultVar = "itemAt" + n;
        // With an index variable `i7` that is known to be an integer, this becomes
        // `(i7.longValue() < 1 ? null : TailIterator.make(s5, (int)i7.longValue()).next())`.
        String javaCode = "(" + intVar + " < 1 ? null : TailIterator.make(" + baseVar + ", " +
                "(int)" + intVar + ").next())";
        if (!indexExists) {
            // Handle the case where the subscript is an empty sequence
            javaCode  = "("+ indexVar + "==null ? null : " + javaCode + ")";
        }
        compiler.declare(Item.class, resultVar, javaCode, true);

        return resultVar;
    }

    
}
