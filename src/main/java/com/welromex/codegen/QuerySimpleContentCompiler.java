package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.instruct.QuerySimpleContentConstructor;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Generates Java that computes the string content of a QuerySimpleContentConstructor as a single
 * StringValue, or null when no node is to be built.
 */
public class QuerySimpleContentCompiler extends SingletonExpressionCompiler {

    /**
     * Compile a QuerySimpleContentConstructor
     * @param expr - the expression to be compiled
     * @param gen - the CompilerService to be used
     * @return the name given to a variable that will contain the value of this expression
     * once the code is executed
     */

    public String compileToItem(CompilerService gen, Expression expr) {
        QuerySimpleContentConstructor exp = (QuerySimpleContentConstructor)expr;
        int n = gen.getUniqueNumber();
        String returnVar = "content" + n;
        // A single atomic value needs no joining; it only has to be made a string.
        if (exp.isSingleton() && exp.isAtomic()) {
            String itemVar = gen.compileToItem(exp.getSelectExpression());
            // When the select can be empty and an empty result must still produce a node, an
            // absent value becomes a zero-length string, so the result is never null.
            if (Cardinality.allowsZero(exp.getSelectExpression().getCardinality())
                    && !exp.isNoNodeWhenEmpty()) {
                String newItemVar = "sn" + n;       // put a zero-length string in place of an absent value
                gen.declare(
                        AtomicValue.class,
                        newItemVar,
                        "(" + itemVar + " == null ? StringValue.EMPTY_STRING : " +
                                gen.cast(itemVar, AtomicValue.class) + ")",
                        true);
                itemVar = newItemVar;
            }
            // If the value is already a StringValue, it is returned with no conversion code
            // emitted.
            if (gen.isInstance(itemVar,
                        StringValue.class)) {
                return itemVar;
            } else {
                gen.declare(
                    AtomicValue.class,
                    returnVar,
                    "((AtomicValue)" + itemVar + ").convert(BuiltInAtomicType.STRING, context)",
                    true);
                return returnVar;
            }
        } else {
            // create an iterator over a sequence of atomic values
            String iterVar = gen.compileToIterator(exp.getSelectExpression());
            if (!exp.isAtomic()) {
                // insert code to atomize the input sequence
                String iterVar2 = "atomized" + n;
                gen.declare(
                        SequenceIterator.class,
                        iterVar2,
                        "Atomizer.getAtomizingIterator(" + iterVar + ")",
                        true);
                iterVar = iterVar2;
            }
            // now generate code that joins the string values of the items, space-separated
            String buffVar = "sb" + n;
            String firstVar = "first" + n;
            String itemVar = "item" + n;
            gen.declare(FastStringBuffer.class,
                    buffVar,
                    "new FastStringBuffer(1024)",
                    true);
            gen.emit("boolean " + firstVar + " = true;");
            gen.emit("while (true) {");
            gen.declare(
                Item.class,
                itemVar, iterVar + ".next();", true);
            gen.emit("if (" + itemVar + " == null) break;");
            // A space goes before every item except the first. For example, items 1, 2 and 3 give
            // "1 2 3".
            gen.emit("if (!" + firstVar + ") " + buffVar + ".append(\" \");");
            gen.emit(firstVar + " = false;");
            gen.emit(buffVar + ".append(" + itemVar + ".getStringValueCS());");
            gen.emit("}");

            // If first is still true after the loop, no item was read, and the result is null so
            // that no node is built.
            if (exp.isNoNodeWhenEmpty()) {
                gen.declare(
                    StringValue.class,
                    returnVar,
                    "(" + firstVar + " ? null : StringValue.makeStringValue(" +
                    buffVar + ".condense()))", true);
            } else {
                gen.declare(
                    StringValue.class,
                    returnVar,
                    "StringValue.makeStringValue(" + buffVar + ".condense())", true);
            }
            return returnVar;
        }
    }

}
