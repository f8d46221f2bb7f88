package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SingletonComparison;
import net.sf.saxon.expr.Token;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.CodepointCollatingComparer;
import net.sf.saxon.sort.ComparableAtomicValueComparer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * ExpressionCompiler for a SingletonComparison, a comparison between two operands each of which
 * is a single atomic value or empty.
 */

public class SingletonComparisonCompiler extends ToBooleanCompiler {

    public String compileToItem(CompilerService compiler, Expression exp) {
        return super.compileToItem(compiler, exp);
    }

    /**
     * Generated code yields false when either operand may be empty and is null at runtime;
     * otherwise it evaluates the comparison after any untypedAtomic conversion and NaN adjustment.
     */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        SingletonComparison exp = (SingletonComparison)expr;
        TypeHierarchy th = compiler.getTypeHierarchy();
        int n = compiler.getUniqueNumber();

        Expression[] op = exp.getOperands();
        int[] c = new int[2];
        c[0] = op[0].getCardinality();
        c[1] = op[1].getCardinality();
        AtomicComparer comparer = exp.getAtomicComparer();
        int operator = exp.getOperator();

        String[] opvar = new String[2];
        opvar[0] = compiler.compileToItem(op[0]);
        opvar[1] = compiler.compileToItem(op[1]);

        // A declaration target is turned into an assignment so the variable exists in scope before
        // the if/else emitted below and both branches can set it.
        if (result instanceof JavaDeclaration) {
            // declare the return variable up front, so that it can be assigned in either branch below
            compiler.declare(boolean.class, result.getVariableName(), "false", false);
            result = new JavaAssignment(boolean.class, result.getVariableName());
        }

        // we're sometimes going to have to check whether the operands are empty.
        
        boolean[] emptiable = new boolean[2];
        emptiable[0] = Cardinality.allowsZero(c[0]);
        emptiable[1] = Cardinality.allowsZero(c[1]);
        // The null test is emitted only for operands whose static cardinality allows zero, so a
        // required operand costs no runtime check.
        boolean conditional = emptiable[0] || emptiable[1];
        if (conditional) {
            String cond;
            if (emptiable[0]) {
                if (emptiable[1]) {
                    cond = opvar[0] + "==null || " + opvar[1] + "==null";
                } else {
                    cond = opvar[0] + "==null";
                }
            } else {
                cond = opvar[1] + "==null";
            }
            compiler.emit("if (" + cond + ") {");
            // An empty operand makes the comparison false, not an error.
            compiler.emit(result.output(compiler, "false"));
            compiler.emit("} else {");
            // The block opened here stays open until after the result is emitted, and the closing
            // brace below depends on this flag.
            conditional = true;
        }

        // generate the conversions needed to get the operands to the right type for the comparison

        String varConv0 = convertOperand(compiler, 0, n, op, opvar);
        String varConv1 = convertOperand(compiler, 1, n, op, opvar);

        // generate the expression for the result

        String s = compileComparison(comparer, varConv0, compiler, varConv1, operator);
        // NaN handling looks at the static primitive types of both operands, so it is applied once
        // per operand.
        ItemType t0 = op[0].getItemType(th).getPrimitiveItemType();
        ItemType t1 = op[1].getItemType(th).getPrimitiveItemType();
        // Each adjustment wraps the expression built so far, so the second call wraps the result
        // of the first.
        s = ValueComparisonCompiler.adjustForNaN(compiler, t0, varConv0, operator, s);
        s = ValueComparisonCompiler.adjustForNaN(compiler, t1, varConv1, operator, s);


        compiler.emit(result.output(compiler, s));
        if (conditional) {
            compiler.emit("}");
        }
        return result.getVariableName();
    }

    /**
     * Helper function for compiling the comparison. This function generates the necessary
     * conversion of an untyped operand depending on the types of the operands.
     *
     * @param compiler used to generate the Java code
     * @param arg      index of operand ( 0 or 1 )
     * @param n        unique number used to name the generated variable
     * @param operands the operand expressions
     * @param opvar    the names of the variables holding the operand values
     * @return the name of the variable holding the (possibly converted) operand
     */
    private String convertOperand(CompilerService compiler, int arg, int n, Expression[] operands, String[] opvar) {
        int other = 1 - arg;
        TypeHierarchy th = compiler.getTypeHierarchy();
        int[] relUntyped = new int[2];
        // Both relationships are computed because the decision for one operand depends on what the
        // other may be.
        relUntyped[0] = th.relationship(operands[0].getItemType(th), BuiltInAtomicType.UNTYPED_ATOMIC);
        relUntyped[1] = th.relationship(operands[1].getItemType(th), BuiltInAtomicType.UNTYPED_ATOMIC);
        boolean[] mayBeUntyped = new boolean[2];
        mayBeUntyped[0] = relUntyped[0] != TypeHierarchy.DISJOINT;
        mayBeUntyped[1] = relUntyped[1] != TypeHierarchy.DISJOINT;
        boolean[] isUntyped = new boolean[2];
        isUntyped[0] = relUntyped[0] == TypeHierarchy.SAME_TYPE;
        isUntyped[1] = relUntyped[1] == TypeHierarchy.SAME_TYPE;

        // an operand that can never be untypedAtomic needs no conversion

        if (!mayBeUntyped[arg]) {
            return opvar[arg];
        }
        // the conversion is unconditional only when this operand is known to be untypedAtomic
        // and the other one is known either to be untypedAtomic or never to be; otherwise
        // the decision is made at runtime

        boolean conditionalConversion = !isUntyped[arg] || (mayBeUntyped[other] && !isUntyped[other]);

        String castToAtomic = compiler.cast(opvar[arg], AtomicValue.class);
        String otherType = compiler.cast(opvar[other], AtomicValue.class) + ".getPrimitiveType()";

        // The target type follows the other operand: numeric becomes double, otherwise its
        // primitive type.
        int relNumeric = th.relationship(operands[other].getItemType(th), BuiltInAtomicType.NUMERIC);
        boolean isNumeric = relNumeric == TypeHierarchy.SAME_TYPE || relNumeric == TypeHierarchy.SUBSUMED_BY;
        boolean mayBeNumeric = relNumeric != TypeHierarchy.DISJOINT;

        String targetType;
        if (isNumeric) {
            targetType = "BuiltInAtomicType.DOUBLE";
        } else if (mayBeNumeric) {   // dynamically typed comparand
            // When the other operand might or might not be numeric, the choice is deferred to a
            // runtime instanceof test.
            targetType = "(" + opvar[other] + " instanceof NumericValue ? BuiltInAtomicType.DOUBLE : " + otherType + ")";
        } else {
            targetType = otherType;
        }

        String convertExp = castToAtomic + ".convert(" + targetType + ", " + compiler.getContextVariableName() + ")";
        String opvarConv = "conv" + arg + n;
        // The variable starts as the unconverted operand, so it holds the original value whenever
        // the guard below skips conversion.
        opvarConv = compiler.declare(AtomicValue.class, opvarConv, castToAtomic, false);
        if (conditionalConversion) {
            String guard = "";
            if (mayBeUntyped[other]) {
                // The guard is added only when the other operand may also be untyped, because
                // otherwise that test is statically known to pass.
                guard = " && !(" + opvar[other] + " instanceof UntypedAtomicValue)";
            }
            compiler.emit("if ((" + opvar[arg] + " instanceof UntypedAtomicValue) " + guard + ") {");
            compiler.assign(opvarConv, convertExp);
            compiler.emit("}");
        } else {
            compiler.assign(opvarConv, convertExp);
        }
        return opvarConv;
    }

    /**
     * Compile a comparison of two atomic values using a given AtomicComparer.
     * @param comparer AtomicComparer used to compare the values
     * @param op0var name of the first operand (an expression that yields an AtomicValue)
     * @param compiler used to generate the Java code
     * @param op1var name of the second operand (an expression that yields an AtomicValue)
     * @param operator the comparison operator (eq, ne, etc)
     * @return an expression which in context may be evaluated to yield the comparison result
     */

    protected static String compileComparison(AtomicComparer comparer, String op0var, CompilerService compiler, String op1var, int operator) {
        // The comparer's class picks the generated form; any class not matched here falls back to
        // calling the comparer at runtime.
        if (comparer instanceof CodepointCollatingComparer) {
            return compileCodepointComparison(op0var, compiler, op1var, operator);
        } else if (comparer instanceof ComparableAtomicValueComparer) {
            return compileComparableAtomicComparison(compiler, op0var, op1var, operator);
        } else {
            return compileAtomicValueComparison(comparer, compiler, op0var, op1var, operator);
        }
    }

    /**
     * Compile a comparison of two strings using the codepoint collation
     */

    private static String compileCodepointComparison(String op0var, CompilerService compiler, String op1var, int operator) {
        String cast0 = compiler.cast(op0var, StringValue.class);
        String cast1 = compiler.cast(op1var, StringValue.class);
        switch (operator) {
            case Token.FEQ:
                // Equality uses codepointEquals directly and skips the collator, which is needed
                // only for ordering.
                return cast0 + ".codepointEquals(" + cast1 + ")";
            case Token.FNE:
                return "!" + cast0 + ".codepointEquals(" + cast1 + ")";
            case Token.FGT:
                return "CodepointCollator.getInstance().compareCS(" + cast0 + ".getStringValueCS(), " +
                        cast1 + ".getStringValueCS()) > 0";
            case Token.FLT:
                return "CodepointCollator.getInstance().compareCS(" + cast0 + ".getStringValueCS(), " +
                        cast1 + ".getStringValueCS()) < 0";
            case Token.FGE:
                return "CodepointCollator.getInstance().compareCS(" + cast0 + ".getStringValueCS(), " +
                        cast1 + ".getStringValueCS()) >= 0";
            case Token.FLE:
                return "CodepointCollator.getInstance().compareCS(" + cast0 + ".getStringValueCS(), " +
                        cast1 + ".getStringValueCS()) <= 0";
            default:
                throw new UnsupportedOperationException("Unknown operator " + operator);
        }
    }

    /**
     * Compile a comparison where the operator doesn't permit any special optimizations
     */

    private static String compileAtomicValueComparison(AtomicComparer comparer,
                                                       CompilerService compiler,
                                                       String op0var,
                                                       String op1var,
                                                       int operator) {
        // The comparer is compiled into a variable of the generated code so that one instance
        // serves all the branches below.
        String compVar = compiler.compileAtomicComparer(comparer);
        String cast0 = compiler.cast(op0var, AtomicValue.class);
        String cast1 = compiler.cast(op1var, AtomicValue.class);
        switch (operator) {
            case Token.FEQ:
                return compVar + ".comparesEqual(" + cast0 + ", " + cast1 + ")";
            case Token.FNE:
                return "!" + compVar + ".comparesEqual(" + cast0 + ", " + cast1 + ")";
            case Token.FGT:
                return compVar + ".compareAtomicValues(" + cast0 + ", " + cast1 + ") > 0";
            case Token.FLT:
                return compVar + ".compareAtomicValues(" + cast0 + ", " + cast1 + ") < 0";
            case Token.FGE:
                return compVar + ".compareAtomicValues(" + cast0 + ", " + cast1 + ") >= 0";
            case Token.FLE:
                return compVar + ".compareAtomicValues(" + cast0 + ", " + cast1 + ") <= 0";
            default:
                throw new UnsupportedOperationException("Unknown operator " + operator);
        }
    }

    /**
     *  Compile a comparison where the the values being compared are Comparable objects
     */

    private static String compileComparableAtomicComparison(CompilerService compiler, String op0var, String op1var, int operator) {
        String cast0 = compiler.cast(op0var, Comparable.class);
        String cast1 = compiler.cast(op1var, Comparable.class);
        switch (operator) {
            case Token.FEQ:
                // Equality uses equals() rather than compareTo()==0, so the outcome depends on
                // equals() in the operand classes.
                return cast0 + ".equals(" + cast1 + ")";
            case Token.FNE:
                return "!" + cast0 + ".equals(" + cast1 + ")";
            case Token.FGT:
                return cast0 + ".compareTo(" + cast1 + ") > 0";
            case Token.FLT:
                return cast0 + ".compareTo(" + cast1 + ") < 0";
            case Token.FGE:
                return cast0 + ".compareTo(" + cast1 + ") >= 0";
            case Token.FLE:
                return cast0 + ".compareTo(" + cast1 + ") <= 0";
            default:
                throw new UnsupportedOperationException("Unknown operator " + operator);
        }
    }


}
