/*
 * Compiles a tuple expression into a generated ValueRepresentation array, built from one Java
 * array initialiser that holds each component, and wraps the array in an ObjectValue.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.TupleExpression;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Class to compile an Expression that constructs a tuple of values, wrapped in an ObjectValue
 */

public class TupleExpressionCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        TupleExpression exp = (TupleExpression)expr;
        int n = compiler.getUniqueNumber();
        String resultVar = "tuple" + n;
        String arrayVar = "values" + n;

        Expression[] components = exp.getComponents();
        FastStringBuffer sb = new FastStringBuffer(100);
        sb.append("{");
        for (int i=0; i<components.length; i++) {
            // A component that may hold several items is kept whole as a ValueRepresentation. A
            // singleton component is compiled to an item and wrapped with Value.asValue, unless it
            // is already known to be an AtomicValue.
            if (Cardinality.allowsMany(components[i].getCardinality())) {
                String c = compiler.compileToValueRepresentation(components[i]);
                sb.append(c);
            } else {
                String c = compiler.compileToItem(components[i]);
                if (!compiler.isInstance(c, AtomicValue.class)) {
                    c = "Value.asValue(" + c + ")";
                }
                sb.append(c);
            }
            // The closing brace follows the last component, and a comma separates the others,
            // giving {a, b, c} for three components.
            if (i == components.length-1) {
                sb.append("}");
            } else {
                sb.append(", ");
            }
        }
        compiler.declare(ValueRepresentation[].class, arrayVar, sb.toString(), true);
        compiler.emit("ObjectValue " + resultVar + " = new ObjectValue(" + arrayVar + ");");
        return resultVar;
    }
}
