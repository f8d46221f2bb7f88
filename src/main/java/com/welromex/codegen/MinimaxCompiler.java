/*
 * Generates Java code that yields the minimum or maximum item of the argument to fn:min or fn:max,
 * in a variable named from a unique number. A sequence of two single values of the same primitive
 * type becomes an inline conditional. Any other argument is handed at run time to Minimax.minimax
 * with a compiled comparer. Both paths need a collator fixed at compile time.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.Token;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.instruct.Block;
import net.sf.saxon.om.Item;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;

/**
* A compiler for min and max expressions.
*
*/

public class MinimaxCompiler extends SingletonExpressionCompiler {

    /**
    * Generate Java code to evaluate the expression, returning a single item that is
    * the result of evaluation
    */

    public String compileToItem(CompilerService compiler, Expression expr) {
        Minimax mm = (Minimax)expr;
        Expression[] operands = mm.getArguments();
        // The opcode selects min or max, and on the general path it is also written as a number
        // into the generated call.
        int operator = mm.getDetails().opcode;
        int number = compiler.getUniqueNumber();
        TypeHierarchy th = compiler.getTypeHierarchy();
        String resultVar = "minmax" + number;

        // For an expression of the form fn:min((a, b)) where the two operands are known to
        // be non-empty and of the same primitive type, we compile it directly to a conditional
        // expression

        if (operands[0] instanceof Block &&
                ((Block)operands[0]).getChildren().length==2 &&
                ((Block)operands[0]).getChildren()[0].getCardinality() == StaticProperty.EXACTLY_ONE &&
                ((Block)operands[0]).getChildren()[1].getCardinality() == StaticProperty.EXACTLY_ONE &&
                ((Block)operands[0]).getChildren()[0].getItemType(th).getPrimitiveType() ==
                ((Block)operands[0]).getChildren()[1].getItemType(th).getPrimitiveType()) {
            String leftVar = compiler.compileToItem(((Block)operands[0]).getChildren()[0]);
            String rightVar = compiler.compileToItem(((Block)operands[0]).getChildren()[1]);
            BuiltInAtomicType type = (BuiltInAtomicType)operands[0].getItemType(th).getPrimitiveItemType();
            StringCollator sc = mm.getStringCollator();
            // Without a collator fixed at compile time, no comparer can be built, so compilation
            // fails with UnsupportedOperationException.
            if (sc == null) {
                throw new UnsupportedOperationException("min/max with dynamic collation");
            }
            AtomicComparer comp = GenericAtomicComparer.makeAtomicComparer(
                    type, type, sc, compiler.getConfiguration().getConversionContext());
            // the comparison operator code depends on whether min or max is required
            String jexp = SingletonComparisonCompiler.compileComparison(
                     comp, leftVar, compiler, rightVar, (operator==Minimax.MIN ? Token.FLT : Token.FGT));
            // The declared item is the left operand when the comparison holds and the right
            // operand otherwise: for min((3, 5)) the test 3 < 5 is true and 3 is chosen, while for
            // max the test 3 > 5 is false and 5 is chosen.
            compiler.declare(
                    Item.class, resultVar,
                    "(" + jexp + " ? " +
                          "(AtomicValue)" + leftVar + " : " +
                          "(AtomicValue)" + rightVar + ")", true);
            return resultVar;
        }

        String iterVar = compiler.compileToIterator(operands[0]);
        StringCollator sc = mm.getStringCollator();
        if (sc == null) {
            throw new UnsupportedOperationException("Collation must be known statically");
        }
        BuiltInAtomicType type = (BuiltInAtomicType)operands[0].getItemType(th).getPrimitiveItemType();

        AtomicComparer comp = GenericAtomicComparer.makeAtomicComparer(
                                type, type, sc, compiler.getConfiguration().getConversionContext());

        // The comparer is turned into a generated variable, and that variable's name is passed to
        // the runtime call.
        String compVar = compiler.compileAtomicComparer(comp);

        // The generated call also receives the ignore-NaN flag and the context variable, so
        // iteration and comparison happen at run time.
        compiler.emit("AtomicValue " + resultVar + " = Minimax.minimax(" +
                iterVar + ", " +
                operator + ", " +
                compVar + ", " +
                mm.isIgnoreNaN() + ", " +
                compiler.getContextVariableName() + ");");

        return resultVar;
    }
}
