/*
 * Generates Java code for a compare call that yields an Int64Value of -1, 0 or 1, or null when a
 * possibly empty operand is absent. The strategy is chosen at compile time. When a string collator
 * is known statically, the kind of comparer decides the emitted call. Otherwise the collation
 * argument is compiled and a GenericAtomicComparer is built at run time.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Compare;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.CodepointCollatingComparer;
import net.sf.saxon.sort.ComparableAtomicValueComparer;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

public class CompareCompiler extends SingletonExpressionCompiler {


    public String compileToItem(CompilerService compiler, Expression exp) {
        Compare comp = (Compare)exp;
        Expression[] operands = comp.getArguments();
        TypeHierarchy th = compiler.getTypeHierarchy();
        String op0var = compiler.compileToItem(operands[0]);
        String op1var = compiler.compileToItem(operands[1]);
        int n = compiler.getUniqueNumber();
        String resultVar = "comp" + n;
        // The result is declared without an initializer so that both branches of the optional null
        // guard can assign it.
        compiler.declare(Int64Value.class, resultVar, null, false);
        // The null guard is emitted only if either operand's static cardinality allows an empty
        // sequence. If neither does, the generated code compares the operands directly.
        boolean conditional =
                Cardinality.allowsZero(operands[0].getCardinality()) ||
                Cardinality.allowsZero(operands[1].getCardinality());
        if (conditional) {
            compiler.emit("if (" + op0var + " == null || " + op1var + " == null) {");
            compiler.emit(resultVar + " = null;");
            compiler.emit("} else {");
        }
        // The primitive item types of both operands, together with the static collator, select the
        // comparer through makeAtomicComparer.
        BuiltInAtomicType type0 = (BuiltInAtomicType)operands[0].getItemType(th).getPrimitiveItemType();
        BuiltInAtomicType type1 = (BuiltInAtomicType)operands[1].getItemType(th).getPrimitiveItemType();
        String jexp;
        StringCollator sc = comp.getStringCollator();
        if (sc != null) {
            AtomicComparer comparer = GenericAtomicComparer.makeAtomicComparer(type0, type1, sc, compiler.getConfiguration().getConversionContext());
            if (comparer instanceof CodepointCollatingComparer) {
                jexp = "CodepointCollatingComparer.getInstance().compareAtomicValues(" + compiler.cast(op0var, AtomicValue.class) +
                        ", " + compiler.cast(op1var, AtomicValue.class) + ")";
            } else if (comparer instanceof ComparableAtomicValueComparer) {
                // For comparers of comparable values, the operands are cast to Comparable and
                // compared with compareTo, so no comparer object is needed in the generated code.
                op0var = compiler.cast(op0var, Comparable.class);
                op1var = compiler.cast(op1var, Comparable.class);
                jexp = op0var + ".compareTo(" + op1var + ")";
            } else {
                // Any other comparer is compiled into a variable by compileAtomicComparer and
                // called on the operands cast to AtomicValue.
                String compVar = compiler.compileAtomicComparer(comparer);
                op0var = compiler.cast(op0var, AtomicValue.class);
                op1var = compiler.cast(op1var, AtomicValue.class);
                jexp = compVar + ".compareAtomicValues(" + op0var + ", " + op1var + ")";
            }
        } else {
            // With no static collator, the third argument supplies the collation, resolved against
            // the expression's base URI.
            String collationVar = compiler.compileStringCollator(operands[2], comp.getExpressionBaseURI());
            String comparerVar = "comparer" + n;
            compiler.declare(GenericAtomicComparer.class, comparerVar, "new GenericAtomicComparer(" +
                    collationVar + ", " + compiler.getContextVariableName() + ")", true);
            op0var = compiler.cast(op0var, AtomicValue.class);
            op1var = compiler.cast(op1var, AtomicValue.class);
            jexp = comparerVar + ".compareAtomicValues(" + op0var + ", " + op1var + ")";
        }
        // Every branch produces a raw int comparison. Int64Value.signum reduces it to a sign, so a
        // raw result of -5 becomes -1.
        compiler.emit(resultVar + " = Int64Value.signum(" + jexp + ");");
        if (conditional) {
            compiler.emit("}");
        }
        return resultVar;

        
    }

    


}
