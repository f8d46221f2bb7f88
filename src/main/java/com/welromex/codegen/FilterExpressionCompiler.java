/*
 * Generates Java source text, through a CompilerService, that evaluates an XPath filter expression
 * (a base sequence with a predicate) as an iterator, an inline loop, a single item, or output
 * pushed to an outputter. compileToIterator picks a strategy from the predicate's static type.
 * Boolean, node, string and anyURI predicates keep items whose effective boolean value is true.
 * Numeric predicates select by position, and predicates of any other type are tested at run time.
 * When the predicate uses last(), the base is first buffered in a SequenceExtent so its length is
 * known. Before compiling the predicate, the code-generating paths push the generated variable
 * names for context item, position and size onto the compiler, and pop them afterwards in reverse
 * order. Every generated name carries a number from getUniqueNumber so that nested filters do not
 * clash.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * This class generates Java code to implement a filter expression
 */
public class FilterExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * Returns the name of a generated SequenceIterator variable holding the filtered result. The
     * base is compiled first, then one of four strategies is emitted, chosen by the predicate's
     * type.
     */
    public String compileToIterator(final CompilerService compiler, Expression expr) {
        final FilterExpression exp = (FilterExpression)expr;
        final Expression filter = exp.getFilter();
        // Set only when the predicate is a literal. A numeric literal here selects the
        // constant-index path below.
        Value optimizedValue = null;
        if (filter instanceof Literal) {
            optimizedValue = ((Literal)filter).getValue();
        }

        // The base iterator variable must exist before any generated code that wraps or buffers
        // it.
        String baseVar = compiler.compileToIterator(exp.getBaseExpression());
        // The number suffixes every name made in this call; for example, n = 7 gives extent7,
        // last7 and s7.
        int n = compiler.getUniqueNumber();

        // last() cannot be known while streaming, so the whole base is read into an extent. Its
        // length becomes the context size, and baseVar is redirected to an iterator over the
        // buffered items so every branch below reads from the buffer.
        if ((filter.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            String extent = "extent" + n;
            compiler.declare(SequenceExtent.class,
                        extent,
                        "new SequenceExtent("+baseVar+")",
                        true);
            String last = "last" + n;
            compiler.declare(
                        Int64Value.class,
                        last,
                        "new Int64Value("+extent+".getLength())",
                        true);
            // Lets last() inside the predicate compile to a reference to last<n>. It is popped at
            // the end of this method, after all branches.
            compiler.pushContextSizeVariable(last);
            String extentIter = "extentIter" + n;
            compiler.declare(SequenceIterator.class,
                        extentIter,
                        extent+".iterate()",
                        true);
            baseVar = extentIter;
        }

        String sv = "s"+n;

        TypeHierarchy th = compiler.getTypeHierarchy();
        ItemType type = filter.getItemType(th);

        // A predicate statically typed boolean, node, string or anyURI can never be numeric, so
        // membership depends only on its effective boolean value and no position comparison is
        // needed.
        if (th.isSubType(type, BuiltInAtomicType.BOOLEAN) ||
            th.isSubType(type, AnyNodeTest.getInstance()) ||
            th.isSubType(type, BuiltInAtomicType.STRING) ||
            th.isSubType(type, BuiltInAtomicType.ANY_URI)) {

            // this section generates an ItemMappingIterator which returns only those items in the underlying
            // iterator that satisfy the filter expression

            boolean keepPosition = (filter.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0;

            String pos = "pos" + n;
            String lpos = "position" + n;
            String cpf = "filter" + n;
            // Affects only whether the generated parameter is called node<n> or item<n>.
            boolean isNodeList = th.isSubType(exp.getItemType(th), AnyNodeTest.getInstance());
            String item = (isNodeList ? "node" : "item") + n;

            // Construct the item mapping function for the XPath predicate
            compiler.emit("ItemMappingFunction " + cpf + " = new ItemMappingFunction() { " +
                    "// boolean filter predicate");
            // The counter is emitted in the anonymous class body, before map(), so it keeps its
            // value across calls and counts the items seen so far.
            if (keepPosition) {
                compiler.declare(int.class, pos, "0", false);
            }
            compiler.emit("public Item map(Item " + item + ") throws XPathException {");
            compiler.pushContextItemVariable(item);
            // Pre-increment makes the first item's position 1, then 2, and so on.
            if (keepPosition) {
                compiler.declare(
                        Int64Value.class,
                        lpos,
                        "Int64Value.makeIntegerValue(++" + pos + ")",
                        true);
                compiler.pushContextPositionVariable(lpos);
            }
            // The predicate is compiled inside map() while item<n> is the context item, so its
            // generated code reads the current item.
            String b = compiler.compileToEffectiveBooleanValue(filter, new JavaDeclaration(boolean.class, "b" + n));
            // Returning null from an ItemMappingFunction makes ItemMappingIterator skip the item,
            // so only items that pass the test are delivered.
            compiler.emit("return (" + b + " ? " + item + " : null);");
            // Pops mirror the pushes above, so code compiled after this function sees the outer
            // context again.
            compiler.popContextItemVariable();
            if (keepPosition) {
                compiler.popContextPositionVariable();
            }
            compiler.emit("}");
            compiler.emit("};");

            // The mapping iterator is lazy: the predicate runs only as the caller pulls items from
            // s<n>.
            compiler.declare(SequenceIterator.class, sv, "new ItemMappingIterator(" + baseVar + ", " + cpf + ")", true);

        } else if (optimizedValue instanceof NumericValue) {
            // constant numeric index: select a single item by position
            NumericValue index = (NumericValue) optimizedValue;
            // Only a whole number of at least 1 can equal a position. For example, [3] emits
            // SubsequenceIterator.make(base, 3, 3). Values such as 0, -1 or 2.5 can match nothing,
            // so they emit an empty iterator.
            if (index.isWholeNumber() && index.compareTo(1L) >= 0) {
                // longValue() may throw XPathException. It is rethrown unchecked, which aborts
                // code generation for this expression.
                try {
                    compiler.declare(SequenceIterator.class,
                            sv,
                            "SubsequenceIterator.make(" + baseVar +
                                    ", " + index.longValue() +
                                    ", " + index.longValue() + ")",
                            true);
                } catch (XPathException err) {
                    throw new UnsupportedOperationException("Numeric index out of range");
                }
            } else {
                // No item can ever match, so the base iterator is left unused and the result is
                // always empty.
                compiler.declare(EmptyIterator.class, sv, "EmptyIterator.getInstance()", true);
            }
        } else if (
                th.isSubType(filter.getItemType(th), BuiltInAtomicType.NUMERIC) &&
                        !Cardinality.allowsMany(filter.getCardinality())) {
            // the index does not depend on the focus
            if ((filter.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) == 0) {
                // A predicate that does not depend on the focus has the same value for every item,
                // so it is evaluated once, outside any loop.
                final String indexName = compiler.compileToItem(filter);
                final String numericIndexName = compiler.cast(
                        indexName, NumericValue.class);

                // The cast truncates. For a non-integer type the expression is guarded, so 2.0
                // selects item 2 while 2.5 becomes 0, which selects nothing because positions
                // start at 1.
                String indexExp = "(int)" + numericIndexName + ".longValue()";
                if (!th.isSubType(filter.getItemType(th), BuiltInAtomicType.INTEGER)) {
                    indexExp = "(" + numericIndexName + ".isWholeNumber() ? " + indexExp + " : 0 )";
                }
                String valueExp = "SubsequenceIterator.make(" + baseVar +
                        ", " + indexExp +
                        ", " + indexExp + ")";
                // When the predicate may be empty, the index variable can be null at run time.
                // s<n> is then declared without a value and assigned in an if/else, and an empty
                // index gives an empty result.
                if (Cardinality.allowsZero(filter.getCardinality())) {
                    compiler.declare(
                            SequenceIterator.class,
                            sv, null, false);
                    compiler.emit("if (" + indexName + " == null) {");
                    compiler.assign(sv, "EmptyIterator.getInstance()");
                    compiler.emit("} else {");
                    compiler.assign(sv, valueExp);
                    compiler.emit("}");
                } else {
                    // Exactly one index value is guaranteed, so the subsequence is assigned
                    // directly.
                    compiler.declare(SequenceIterator.class, sv, valueExp, true);
                }
            } else {
                // the index depends on the focus, so it is evaluated afresh for each item

                boolean keepPosition = (filter.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0;

                // The index depends on the current item or position, so it is recomputed inside
                // map() for each item, and the item is kept when the number equals its position.
                boolean isNodeList = th.isSubType(exp.getItemType(th), AnyNodeTest.getInstance());
                String cpf = "filter" + n;
                String item = (isNodeList ? "node" : "item") + n;
                String pos = "p" + n;
                String lpos = "position" + n;

                compiler.emit("ItemMappingFunction " + cpf + " = new ItemMappingFunction() { " +
                        "// filter predicate");
                // Unlike the boolean branch, the counter is always declared, because the numeric
                // comparison needs the position even when the predicate never calls position().
                compiler.declare(int.class, pos, "0", false);
                compiler.emit("public Item map(Item " + item + ") throws XPathException {");
                compiler.pushContextItemVariable(item);
                // Incremented before the comparison, so the first item is compared against 1.
                compiler.emit(pos + "++;");
                // The position is exposed as a context variable only when the predicate reads
                // position().
                if (keepPosition) {
                    compiler.declare(
                            IntegerValue.class,
                            lpos,
                            "Int64Value.makeIntegerValue(" + pos + ")",
                            true);
                    compiler.pushContextPositionVariable(lpos);
                }
                String num = compiler.compileToItem(filter);
                // Keeps the item when the computed number equals its position. For example, at the
                // third item a value of 3 keeps it, while 3.5 or 4 drops it.
                compiler.emit("return (" + compiler.cast(num, NumericValue.class) + ".compareTo(" + pos + ") == 0" +
                        " ? " + item + " : null);");
                compiler.popContextItemVariable();
                compiler.emit("}");
                compiler.emit("};");

                // The mapping function is applied lazily, one base item at a time, through
                // ItemMappingIterator.
                compiler.declare(SequenceIterator.class, sv, "new ItemMappingIterator(" + baseVar + ", " + cpf + ")", true);
                if (keepPosition) {
                    compiler.popContextPositionVariable();
                }
            }
        } else {
            // this section generates an ItemMappingIterator which returns only those items in the underlying
            // iterator that satisfy the filter expression, whose type is only known at run time

            String lpos = "position" + n;
            // Here the predicate's type is unknown at compile time, so the generated map()
            // inspects the first item of its value on each call and applies the rule for that
            // item's runtime class.
            String cpf = "filter" + n;
            boolean isNodeList = th.isSubType(exp.getItemType(th), AnyNodeTest.getInstance());
            String item = (isNodeList ? "node" : "item") + n;
            String pos = "p" + n;

            // Construct the item mapping function for the XPath predicate
            compiler.emit("ItemMappingFunction " + cpf + " = new ItemMappingFunction() { " +
                    "// untyped filter predicate");
            // Position is always tracked and pushed in this branch, because a numeric result must
            // be compared with it.
            compiler.declare(int.class, pos, "0", false);
            compiler.emit("public Item map(Item " + item + ") throws XPathException {");
            compiler.pushContextItemVariable(item);
            compiler.emit(pos + "++;");
            compiler.declare(
                    IntegerValue.class,
                    lpos,
                    "Int64Value.makeIntegerValue(" + pos + ")",
                    true);
            compiler.pushContextPositionVariable(lpos);

            // Compiled to an iterator rather than a single item so that empty and multi-item
            // results can be detected.
            String iter = compiler.compileToIterator(filter);

            String first = "first" + n;
            compiler.declare(
                    Item.class,
                    first,
                    iter + ".next()",
                    true);
            // An empty predicate value drops the item.
            compiler.emit("if (" + first + " == null) {");
            compiler.emit("return null;");
            compiler.emit("}");

            // A node as the first item keeps the item without reading further values of the
            // predicate.
            compiler.emit("if (" + first + " instanceof NodeInfo) {");
            compiler.emit("return " + item + ";");
            compiler.emit("}");

            // After an atomic first item, a second item makes the generated code raise XPTY0004.
            compiler.emit("if (" + iter + ".next() != null) {");
            compiler.emitDynamicError("Filter expression evaluates to a sequence containing more than one atomic value", "XPTY0004");
            compiler.emit("return null;");
            compiler.emit("}");

            // Boolean results use their value, numeric results compare with the position, and
            // strings keep the item unless zero-length; for example, "" drops it and "a" keeps it.
            // Any other atomic type raises XPTY0004.
            compiler.emit("if (" + first + " instanceof BooleanValue) {");
            compiler.emit("return (((BooleanValue)" + first + ").getBooleanValue() ? " + item + " : null );");
            compiler.emit("} else if (" + first + " instanceof NumericValue) {");
            compiler.emit("return (((NumericValue)" + first + ").compareTo(" + pos + ") == 0 ? " + item + " : null );");
            compiler.emit("} else if (" + first + " instanceof StringValue) {");
            compiler.emit("return (((StringValue)" + first + ").isZeroLength() ? null : " + item + ");");
            compiler.emit("} else {");
            compiler.emitDynamicError("Filter expression evaluates to an atomic value that is not boolean, numeric, or string", "XPTY0004");
            compiler.emit("return null;");
            compiler.emit("}");
            // This brace closes map(), and the later "};" closes the anonymous
            // ItemMappingFunction.
            compiler.emit("}");

            compiler.popContextItemVariable();
            compiler.popContextPositionVariable();
            compiler.emit("};");

            compiler.declare(SequenceIterator.class, sv, "new ItemMappingIterator(" + baseVar + ", " + cpf + ")", true);

        }

        // Matches the push made when the base was buffered for last().
        if ((filter.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            compiler.popContextSizeVariable();
        }

        return sv;
    }

    /**
     * Emits an inline loop that runs action's generated code once for each item that passes the
     * predicate, without creating an iterator for the filtered result.
     */
    public void compileAsLoop(final CompilerService compiler, Expression expr, LoopAction action) {
        final FilterExpression exp = (FilterExpression)expr;
        final Expression filter = exp.getFilter();

        // Positional filters, such as numeric indexes, are left to the superclass implementation.
        if (exp.isPositional(compiler.getTypeHierarchy())) {
            // positional filters are handled by the superclass
            super.compileAsLoop(compiler, expr, action);
            return;
        }

        TypeHierarchy th = compiler.getTypeHierarchy();
        boolean isNodeList = th.isSubType(exp.getItemType(th), AnyNodeTest.getInstance());
        final int n = compiler.getUniqueNumber();
        final boolean keepPosition = (filter.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0;

        // With last(), the base is buffered and walked with an int index, so the position is
        // derived from the loop counter instead of a separate counter.
        if ((filter.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            String baseVar = compiler.compileToIterator(exp.getBaseExpression());
            String extent = compiler.declare(SequenceExtent.class,
                        "baseExtent" + n,
                        "new SequenceExtent("+baseVar+")",
                        true);
            String last = compiler.declare(
                        Int64Value.class,
                        "last" + n,
                        "new Int64Value("+extent+".getLength())",
                        true);
            final String posName = "pos" + n;
            compiler.pushContextSizeVariable(last);
            String ivar = "i" + n;
            // The loop bound re-reads the extent length on each pass. The items come from
            // itemAt(i), which is 0-based.
            compiler.emit("for (int " + ivar + "=0; " + ivar + "<" + extent + ".getLength(); " + ivar + "++) {");
            final String itemVar = (isNodeList ? "node" : "item") + n;
            compiler.declare(
                        Item.class,
                        itemVar,
                        extent+".itemAt(" + ivar + ")",
                        true);

            compiler.pushContextItemVariable(itemVar);
            if (keepPosition) {
                // XPath positions are 1-based: i = 0 gives position 1.
                compiler.declare(
                        Int64Value.class,
                        posName,
                        "new Int64Value(" + ivar + "+1)",
                        true);
                compiler.pushContextPositionVariable(posName);
            }
            // Uses a fresh unique number so the boolean variable name does not clash with other
            // names in the loop.
            final String b = compiler.compileToEffectiveBooleanValue(exp.getFilter(), new JavaDeclaration(boolean.class, "b"+compiler.getUniqueNumber()));
            compiler.emit("if (" + b + ") {");
            // The caller's action is generated inside the if, so it runs only for items whose
            // predicate is true.
            action.compileAction(compiler, itemVar);
            compiler.emit("}");
            compiler.popContextItemVariable();
            if (keepPosition) {
                compiler.popContextPositionVariable();
            }

            compiler.emit("}");
            compiler.popContextSizeVariable();
        } else {
            // Without last(), the base is streamed through its own loop and this filter wraps the
            // caller's action. The position variable is declared before the loop so it accumulates
            // across iterations.
            final String posVar = "position" + n;
            if (keepPosition) {
                compiler.declare(Int64Value.class, posVar, "IntegerValue.ZERO", false);
            }

            LoopAction outerAction = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    if (keepPosition) {
                        // Incremented at the start of each iteration, before the predicate is
                        // tested, so the first item has position 1.
                        compiler.emit(posVar + " = Int64Value.makeIntegerValue(" + posVar + ".longValue()+1);");
                        compiler.pushContextPositionVariable(posVar);
                    }
                    // Pushed after the position and popped before it, keeping the compiler's
                    // context stacks in order.
                    compiler.pushContextItemVariable(itemVar);
                    String b = compiler.compileToEffectiveBooleanValue(exp.getFilter(), new JavaDeclaration(boolean.class, "b"+compiler.getUniqueNumber()));
                    compiler.emit("if (" + b + ") {");
                    action.compileAction(compiler, itemVar);
                    compiler.emit("}");
                    compiler.popContextItemVariable();
                    if (keepPosition) {
                        compiler.popContextPositionVariable();
                    }
                }
            };

            // The base expression's loop compilation calls outerAction once for each base item,
            // with that item's variable name.
            compiler.compileAsLoop(exp.getBaseExpression(), outerAction);
        }
    }

    /**
     * Compile a filter expression to produce a single item. A numeric filter that does not
     * depend on the focus, applied to a variable reference, is compiled as direct indexing
     * into the variable's value; other cases use the superclass implementation.
     *
     */

    public String compileToItem(CompilerService compiler, Expression expr) {
        // Direct indexing is attempted only when both tests below pass. Every other case falls
        // through to the superclass.
        FilterExpression exp = (FilterExpression)expr;

        TypeHierarchy th = compiler.getTypeHierarchy();
        boolean isNodeList = th.isSubType(exp.getItemType(th), AnyNodeTest.getInstance());
        // The index must not depend on the focus, so it can be evaluated once, and the base must
        // be a variable whose whole value can be indexed.
        if ( exp.isIndependentNumericFilter() && exp.getBaseExpression() instanceof VariableReference) {
            VariableReference ref = (VariableReference)exp.getBaseExpression();
            String variable = VariableReferenceCompiler.getJavaVariableName(compiler, ref);
            // The optimisation needs the Java variable to hold a ValueRepresentation, so it can be
            // cast to Value for itemAt().
            if (compiler.isInstance(variable, ValueRepresentation.class)) {
                int n = compiler.getUniqueNumber();
                String pos = "i" + n;
                String item = (isNodeList ? "node" : "item") + n;
                pos = compiler.declare(
                        NumericValue.class,
                        pos,
                        compiler.cast(
                            compiler.compileToItem(exp.getFilter()),
                            NumericValue.class),
                        true);
                // XPath positions are 1-based and itemAt() is 0-based, so one is subtracted; for
                // example [3] reads itemAt(2). An index that is not a whole number selects nothing.
                item = compiler.declare(
                        Item.class,
                        item,
                        "(" + pos + ".isWholeNumber() ? ((Value)" + variable + ").itemAt((int)" + compiler.cast(pos, NumericValue.class) + ".longValue() - 1) : null)",
                        true);
                // The generated variable may hold null at run time, for example when the index is
                // not a whole number.
                return item;
            }
        }
        // Covers base expressions that are not variables, variables of other Java types, and
        // predicates that depend on the focus.
        return super.compileToItem(compiler, expr);
    }    

    /**
     * Compile an expression in push mode, which causes the results of the expression to be
     * written directly to the outputter
     *
     */

    public void compilePush(final CompilerService compiler, Expression expr) {
        // Chooses between an inline loop that appends matching items and the superclass
        // implementation.
        final FilterExpression exp = (FilterExpression)expr;
        final Expression filter = exp.getFilter();

        TypeHierarchy th = compiler.getTypeHierarchy();
        ItemType type = filter.getItemType(th);

        // Predicates that use last() need the whole base buffered first, so they go to the
        // superclass.
        if ((filter.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            super.compilePush(compiler, expr);
        } else if (th.isSubType(type, BuiltInAtomicType.BOOLEAN) ||
                   th.isSubType(type, AnyNodeTest.getInstance())) {

            // this section generates a conditional loop over the underlying
            // iterator that writes those items in the underlying
            // iterator that satisfy the filter expression
            
            boolean keepPosition = (filter.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0;
            // The unique number keeps position<n> and the b<n> variables distinct from those of
            // any enclosing filter.
            final int n = compiler.getUniqueNumber();
            final String posVar = "position" + n;
            // Declared before the loop so the count carries over from one item to the next.
            // Without position() no counter is generated.
            if (keepPosition) {
                compiler.declare(Int64Value.class, posVar, "IntegerValue.ZERO", false);
            }

            LoopAction action = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    if (keepPosition) {
                        // The position is advanced before the predicate is evaluated, so the first
                        // item is tested with position 1.
                        compiler.emit(posVar + " = Int64Value.makeIntegerValue(" + posVar + ".longValue()+1);");
                        compiler.pushContextPositionVariable(posVar);
                    }
                    compiler.pushContextItemVariable(itemVar);
                    String b = compiler.compileToEffectiveBooleanValue(exp.getFilter(), new JavaDeclaration(boolean.class, "b"+compiler.getUniqueNumber()));
                    compiler.emit("if (" + b + ") {");
                    // Matching items are appended straight to the outputter as they are found, so
                    // no filtered sequence is built.
                    compiler.emit(compiler.getOutputterVariableName() + ".append(" + itemVar + ", 0, NodeInfo.ALL_NAMESPACES);");
                    compiler.emit("}");
                    compiler.popContextItemVariable();
                    if (keepPosition) {
                        compiler.popContextPositionVariable();
                    }
                }
            };
            // The base expression is compiled as a loop whose body is the conditional append
            // above, generated once for each base item.
            compiler.compileAsLoop(exp.getBaseExpression(), action);

        } else {
            // fallback for cases other than boolean and node selections
            super.compilePush(compiler, expr);
        }
    }

}
