/*
 * Generates Java code that decides at run time whether a node sequence needs document-order
 * sorting. The condition is evaluated into a boolean. The sorted iterator, or the base
 * expression's unsorted one, is then assigned to a variable declared up front, and that variable's
 * name is returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.ConditionalSorter;

public class ConditionalSorterCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        ConditionalSorter exp = (ConditionalSorter)expr;
        Expression condition = exp.getCondition();
        int id = compiler.getUniqueNumber();
        String manyVar = "many" + id;
        String sortedVar = "sorted" + id;
        // The result variable is declared before the if, so that both branches can assign it and
        // it stays in scope after the closing brace.
        compiler.declare(SequenceIterator.class, sortedVar, null, false);

        // The condition's effective boolean value is written into a new boolean variable named
        // many<id>.
        String conditionVar = compiler.compileToEffectiveBooleanValue(condition,
              new JavaDeclaration(boolean.class, manyVar));

        compiler.emit("if (" + conditionVar + ") {");
        String trueSorted = compiler.compileToIterator(exp.getDocumentSorter());
        compiler.assign(sortedVar, trueSorted);
        compiler.emit("} else {");
        // When the condition is false, the document sorter's base expression is iterated directly,
        // so no sort happens.
        String falseSorted = compiler.compileToIterator(exp.getDocumentSorter().getBaseExpression());
        compiler.assign(sortedVar, falseSorted);
        compiler.emit("}");
        return sortedVar;   // the iterator to be supplied as result value
    }

}
