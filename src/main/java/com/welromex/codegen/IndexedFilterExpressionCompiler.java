/*
 * Generates Java source that evaluates an indexed filter by calling findItems on the base value,
 * cast to IndexedValue. The use expression, which computes the key of each indexed item, is
 * emitted as an anonymous SequenceIterable held in an instance variable and built on first use.
 * The search expression supplies the key values sought. The method returns the name of the
 * declared SequenceIterator that holds the matches.
 */
package com.welromex.codegen;

import com.welromex.extra.IndexedFilterExpression;
import com.welromex.extra.IndexedValue;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class IndexedFilterExpressionCompiler extends SequenceExpressionCompiler {
    public String compileToIterator(CompilerService compiler, Expression expr) {
        IndexedFilterExpression exp = (IndexedFilterExpression)expr;
        ComparisonExpression filter = exp.getFilter();
        VariableReference baseRef = exp.getBaseExpression();
        String baseVar = VariableReferenceCompiler.getJavaVariableName(compiler, baseRef);
        // Appended to every generated name so several such expressions in one generated class
        // don't clash; with 7 the names are use7, item7 and s7.
        int uniqueNumber = compiler.getUniqueNumber();

        // Create the use expression as an iterable that acts as key values in the index

        String useVar = "use" + uniqueNumber;
        compiler.emitInstanceVariable(SequenceIterable.class,
                useVar, "null", false, false, null, null);
        // Taken before the push below, so the findItems call gets the enclosing context rather
        // than the anonymous class's parameter.
        String contextVar = compiler.getContextVariableName();

        Expression useExp = exp.getUseExpression();
        compiler.emit("if (" + useVar + " == null) " + useVar + " = new SequenceIterable() {");
        compiler.emit("public SequenceIterator iterate(final XPathContext context) throws XPathException {");
        // These pushes make the use expression compile against the iterate parameter and its
        // context item; they are popped in reverse order before the closing braces.
        compiler.pushContextVariable("context");
        String itemVar = "item" + uniqueNumber;
        compiler.declare(Item.class,
                itemVar, "context.getContextItem()", true);
        compiler.pushContextItemVariable(itemVar);
        String bodyVar = compiler.compileToIterator(useExp);
        compiler.emit("return " + bodyVar + ";");
        compiler.popContextItemVariable();
        compiler.popContextVariable();
        compiler.emit("}");
        compiler.emit("};");

        // Search expression is the key value to search for in the index: a single atomic value or sequence of atomic values

        Expression searchExp = exp.getSearchExpression();

        String searchVar = compiler.compileToIterator(searchExp);

        boolean convertUntypedToOther = filter.convertsUntypedToOther();

        String resultVar = "s" + uniqueNumber;
        compiler.declare(SequenceIterator.class,
                resultVar, compiler.cast(baseVar, IndexedValue.class) + ".findItems(" + useVar + ", " + searchVar +
                ", " + convertUntypedToOther + ", " + compiler.compileAtomicComparer(filter.getAtomicComparer()) + ", " + contextVar + ")", true);
        return resultVar;
    }

}
