package com.welromex.codegen;

import com.welromex.extra.IndexedFilterExpression;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VariableReference;

/**
 * Generates code that finds items of an indexed base variable whose use-expression keys match the
 * search values through findItems, rather than testing each item of the base.
 */
public class IndexedFilterExpressionCompiler extends SequenceExpressionCompiler {
    public String compileToIterator(CompilerService compiler, Expression expr) {
        IndexedFilterExpression exp = (IndexedFilterExpression)expr;
        ComparisonExpression filter = exp.getFilter();
        VariableReference baseRef = exp.getBaseExpression();
        String baseVar = VariableReferenceCompiler.getJavaVariableName(compiler, baseRef);
        int uniqueNumber = compiler.getUniqueNumber();

        // Create the use expression as an iterable that acts as key values in the index

        String useVar = "use" + uniqueNumber;
        // The iterable is held in an instance variable that starts as null. The anonymous class
        // below is built on first evaluation and reused afterwards.
        compiler.emitInstanceVariable(sequenceIterableClass == null
                ? (sequenceIterableClass = loadClass("net.sf.saxon.expr.SequenceIterable")) : sequenceIterableClass,
                useVar, "null", false, false, null, null);
        String contextVar = compiler.getContextVariableName();

        Expression useExp = exp.getUseExpression();
        compiler.emit("if (" + useVar + " == null) " + useVar + " = new SequenceIterable() {");
        compiler.emit("public SequenceIterator iterate(final XPathContext context) throws XPathException {");
        // The context variables pushed here apply only to code emitted inside iterate(). They must
        // be popped in reverse order before the class is closed, or later code would refer to the
        // anonymous class's locals.
        compiler.pushContextVariable("context");
        String itemVar = "item" + uniqueNumber;
        compiler.declare(itemClass == null ? (itemClass = loadClass("net.sf.saxon.om.Item")) : itemClass,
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

        // Passed to findItems so the lookup converts untyped values the same way the original
        // comparison would.
        boolean convertUntypedToOther = filter.convertsUntypedToOther();

        String resultVar = "s" + uniqueNumber;
        compiler.declare(sequenceIteratorClass == null
                ? (sequenceIteratorClass = loadClass("net.sf.saxon.om.SequenceIterator")) : sequenceIteratorClass,
                resultVar, compiler.cast(baseVar, indexedValueClass == null
                ? (indexedValueClass = loadClass("com.welromex.extra.IndexedValue")) : indexedValueClass) + ".findItems(" + useVar + ", " + searchVar +
                ", " + convertUntypedToOther + ", " + compiler.compileAtomicComparer(filter.getAtomicComparer()) + ", " + contextVar + ")", true);
        return resultVar;
    }

    // Classes are loaded lazily by name

    static Class sequenceIterableClass;
    static Class itemClass;
    static Class sequenceIteratorClass;
    static Class indexedValueClass;

    /**
     * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError and keeps it as the cause,
     * so callers need no checked exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError err = new NoClassDefFoundError();
            throw (NoClassDefFoundError)err.initCause(e);
        }
    }
}
