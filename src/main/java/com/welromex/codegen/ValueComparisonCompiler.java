package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compile code to evaluate a value comparison
 */
public class ValueComparisonCompiler extends ToBooleanCompiler {
    /**
     * Compile an expression so that it returns an item in Java
     *
     * @param compiler  the compilerService
     * @param expr      the expression to be evaluated
     * @return the name of a Java variable containing the result
     */

    public String compileToItem(CompilerService compiler, Expression expr) {
        // The generated code yields a BooleanValue, or null when an operand is empty and the
        // comparison defines no result for the empty case.
        ValueComparison exp = (ValueComparison) expr;
        final TypeHierarchy th = compiler.getTypeHierarchy();

        Expression[] operands = exp.getOperands();
        int n = compiler.getUniqueNumber();
        String resultVar = "vcomp" + n;

        BooleanValue resultWhenEmpty = exp.getResultWhenEmpty();
        int operator = exp.getOperator();

        // Both operands are compiled before any check is emitted, because the check and the
        // comparison both refer to these variables.
        String op0var = compiler.compileToItem(operands[0]);
        String op1var = compiler.compileToItem(operands[1]);

        // The comparability check runs before the comparison, so incomparable types raise XPTY0004
        // instead of reaching the comparer.
        if (exp.needsRuntimeComparabilityCheck()) {
            compileComparabilityCheck(compiler, exp, op0var, op1var);
        }

        // The null tests later on are emitted only for operands whose static cardinality allows
        // zero, so an operand that is known to be non-empty costs no test.
        boolean emptiable0 = Cardinality.allowsZero(operands[0].getCardinality());
        boolean emptiable1 = Cardinality.allowsZero(operands[1].getCardinality());

        ItemType t0 = operands[0].getItemType(th).getPrimitiveItemType();
        ItemType t1 = operands[1].getItemType(th).getPrimitiveItemType();

        String jexp = SingletonComparisonCompiler.compileComparison(
                exp.getAtomicComparer(), op0var, compiler, op1var, operator);

        // Each operand is wrapped in turn, so with two operands the outer guard tests op1 and the
        // inner guard tests op0.
        jexp = adjustForNaN(compiler, t0, op0var, operator, jexp);
        jexp = adjustForNaN(compiler, t1, op1var, operator, jexp);
        jexp = "BooleanValue.get(" + jexp + ")";

        // The empty test wraps the whole comparison, including the NaN guards, so isNaN() is never
        // called on a null operand. For example, if only op1 can be empty, this gives "( op1==null
        // ? ... : BooleanValue.get(...) )".
        if (emptiable0 || emptiable1) {
            String condition;
            if (emptiable0) {
                condition = op0var + "==null";
                if (emptiable1) {
                    condition += " || " + op1var + "==null";
                }
            } else {
                condition = op1var + "==null";
            }
            // A resultWhenEmpty that is neither TRUE nor FALSE makes the generated expression
            // yield null, which means an empty result.
            String resultWhenEmptyExp = "null";
            if (resultWhenEmpty == BooleanValue.TRUE) {
                resultWhenEmptyExp = "BooleanValue.TRUE";
            } else if (resultWhenEmpty == BooleanValue.FALSE) {
                resultWhenEmptyExp = "BooleanValue.FALSE";
            }
            jexp = "( " + condition + " ? " + resultWhenEmptyExp + " : " + jexp + " )";
        }
        compiler.declare(BooleanValue.class, resultVar, jexp, true);

        return resultVar;
    }

    /**
     * Prefixes a NaN test on one operand to the comparison. With operator ne a NaN operand makes
     * the result true; with any other operator it makes the result false. The operator is not
     * otherwise evaluated for NaN.
     */
    protected static String adjustForNaN(
            CompilerService compiler, ItemType t, String operandVar, int operator, String jexp) {
        final TypeHierarchy th = compiler.getTypeHierarchy();

        // The guard is added unless the type is disjoint from both double and float.
        boolean nanable = th.relationship(t, BuiltInAtomicType.DOUBLE) != TypeHierarchy.DISJOINT ||
                            th.relationship(t, BuiltInAtomicType.FLOAT) != TypeHierarchy.DISJOINT;
        if (nanable) {
            operandVar = compiler.cast(operandVar, AtomicValue.class);
            if (operator == Token.FNE) {
                jexp = operandVar + ".isNaN() || " + jexp;
            } else {
                jexp = "!" + operandVar + ".isNaN() && " + jexp;
            }
        }
        return jexp;
    }

    /**
     * Compile an expression to return a boolean result
     *
     * @param compiler the compilerService
     * @param expr     the expression to be compiled
     * @param result   defines how the effective boolean value should be returned
     * @return the name of the Java variable used to hold the result. This will normally
     *         be the name passed as an argument (if not null), but in some cases the Java code
     *         may introduce a different variable in which to place the result
     */

    public String compileToEffectiveBooleanValue(
            CompilerService compiler, Expression expr, ReturnAction result) {
        // This mirrors compileToItem but produces a Java boolean, so an empty operand can only
        // give true or false.
        ValueComparison exp = (ValueComparison) expr;

        final TypeHierarchy th = compiler.getTypeHierarchy();
        Expression[] operands = exp.getOperands();

        BooleanValue resultWhenEmpty = exp.getResultWhenEmpty();

        int operator = exp.getOperator();

        String op0var = compiler.compileToItem(operands[0]);
        String op1var = compiler.compileToItem(operands[1]);

        if (exp.needsRuntimeComparabilityCheck()) {
            compileComparabilityCheck(compiler, exp, op0var, op1var);
        }

        boolean emptiable0 = Cardinality.allowsZero(operands[0].getCardinality());
        boolean emptiable1 = Cardinality.allowsZero(operands[1].getCardinality());

        String jexp = SingletonComparisonCompiler.compileComparison(
                exp.getAtomicComparer(), op0var, compiler, op1var, operator);

        ItemType t0 = operands[0].getItemType(th).getPrimitiveItemType();
        ItemType t1 = operands[1].getItemType(th).getPrimitiveItemType();
        jexp = adjustForNaN(compiler, t0, op0var, operator, jexp);
        jexp = adjustForNaN(compiler, t1, op1var, operator, jexp);

        if (emptiable0 || emptiable1) {
            String condition;
            if (emptiable0) {
                condition = op0var + "==null";
                if (emptiable1) {
                    condition += " || " + op1var + "==null";
                }
            } else {
                condition = op1var + "==null";
            }
            // Any resultWhenEmpty other than TRUE, including null, gives false here, since an
            // empty sequence has an effective boolean value of false.
            jexp = "( " + condition + " ? " +
                    (resultWhenEmpty == BooleanValue.TRUE ? "true" : "false") +
                    " : " + jexp + " )";
        }
        compiler.emit(result.output(compiler, jexp));
        return result.getVariableName();
    }

    /**
     * Emits a runtime test that raises XPTY0004 when the two operand types cannot be compared with
     * this operator.
     */
    private void compileComparabilityCheck(CompilerService compiler, ValueComparison exp, String op0var, String op1var) {
        final TypeHierarchy th = compiler.getTypeHierarchy();
        Expression[] operands = exp.getOperands();
        boolean emptiable0 = Cardinality.allowsZero(operands[0].getCardinality());
        boolean emptiable1 = Cardinality.allowsZero(operands[1].getCardinality());
        boolean ordered = Token.isOrderedOperator(exp.getOperator());
        String guard = "";
        // These guards make the check pass over empty operands, leaving the empty case to the
        // comparison's own null handling.
        if (emptiable0) guard = op0var + "!=null && ";
        if (emptiable1) guard += op1var + "!=null && ";
        int primitiveType0 = operands[0].getItemType(th).getPrimitiveType();
        int primitiveType1 = operands[1].getItemType(th).getPrimitiveType();
        op0var = compiler.cast(op0var, AtomicValue.class);
        op1var = compiler.cast(op1var, AtomicValue.class);
        // When the static primitive type is xs:anyAtomicType, the type is taken from the runtime value;
        // otherwise the static type number is fixed into the generated code.
        String typeName0 = primitiveType0 == StandardNames.XS_ANY_ATOMIC_TYPE
                ? "(BuiltInAtomicType)" + op0var + ".getItemType(config.getTypeHierarchy()).getPrimitiveItemType()"
                : "(BuiltInAtomicType)BuiltInType.getSchemaType(" + primitiveType0 + ")";
        String typeName1 = primitiveType1 == StandardNames.XS_ANY_ATOMIC_TYPE
                ? "(BuiltInAtomicType)" + op1var + ".getItemType(config.getTypeHierarchy()).getPrimitiveItemType()"
                : "(BuiltInAtomicType)BuiltInType.getSchemaType(" + primitiveType1 + ")";
        // The display names follow the same rule, so the error message names the types that were
        // actually compared.
        String displayName0 = primitiveType0 == StandardNames.XS_ANY_ATOMIC_TYPE
                ? "StandardNames.getDisplayName(" + op0var + ".getItemType(config.getTypeHierarchy()).getPrimitiveType())"
                : CompilerService.javaEscape(StandardNames.getDisplayName(primitiveType0));
        String displayName1 = primitiveType1 == StandardNames.XS_ANY_ATOMIC_TYPE
                ? "StandardNames.getDisplayName(" + op1var + ".getItemType(config.getTypeHierarchy()).getPrimitiveType())"
                : CompilerService.javaEscape(StandardNames.getDisplayName(primitiveType1));
        compiler.emit("if (" + guard + "!Type.isComparable(" + typeName0 + ", " + typeName1 + ", " + ordered + ")) {");
        compiler.emit("dynamicError(\"Cannot compare \" + " + displayName0 + " + \" to \" + " + displayName1 + ", \"XPTY0004\", " + compiler.getContextVariableName() + ");");
        compiler.emit("}");
    }

}
