/*
 * Generates Java source for a Saxon arithmetic expression such as a + b or a idiv b. Both operands
 * are compiled to item variables first. A single declaration is then emitted that calls compute on
 * the Calculator chosen from the operands' primitive types and the operator, casting the result to
 * a Java class derived from the expression's static result type. When either operand may be empty,
 * the call is wrapped in a conditional that yields null instead. The returned name comes from
 * CompilerService.declare.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.TimeValue;
import net.sf.saxon.value.YearMonthDurationValue;

public class ArithmeticCompiler extends SingletonExpressionCompiler {

    /**
     * Compiles an ArithmeticExpression to an item, as a call on the compute() method of the
     * Calculator selected by the primitive types of the operands. The result is null if
     * either operand may be empty and is empty.
     */

    public String compileToItem(CompilerService compiler, Expression expr) {

        ArithmeticExpression exp = (ArithmeticExpression)expr;
        Expression[] args = exp.getOperands();
        int op = exp.getOperator();
        int u = compiler.getUniqueNumber();
        String s = "m" + u;
        TypeHierarchy th = compiler.getTypeHierarchy();

        AtomicType resultType = (AtomicType)exp.getItemType(th);
        Class resultClass;
        // Maps the static result type to the most specific value class the generated cast can
        // name; xs:decimal and the generic numeric type both map to NumericValue, and any type not
        // listed falls back to AtomicValue.
        if (resultType.equals(BuiltInAtomicType.NUMERIC)) {
            resultClass = numericValueClass;
        } else if (resultType.equals(BuiltInAtomicType.DOUBLE)) {
            resultClass = doubleValueClass;
        } else if (resultType.equals(BuiltInAtomicType.FLOAT)) {
            resultClass = floatValueClass;
        } else if (resultType.equals(BuiltInAtomicType.DECIMAL)) {
            resultClass = numericValueClass;
        } else if (resultType.equals(BuiltInAtomicType.INTEGER)) {
            resultClass = integerValueClass;
        } else if (resultType.equals(BuiltInAtomicType.DAY_TIME_DURATION)) {
            resultClass = dayTimeDurationValueClass;
        } else if (resultType.equals(BuiltInAtomicType.YEAR_MONTH_DURATION)) {
            resultClass = yearMonthDurationValueClass;
        } else if (resultType.equals(BuiltInAtomicType.DATE_TIME)) {
            resultClass = dateTimeValueClass;
        } else if (resultType.equals(BuiltInAtomicType.DATE)) {
            resultClass = dateValueClass;
        } else if (resultType.equals(BuiltInAtomicType.TIME)) {
            resultClass = timeValueClass;
        } else {
            resultClass = atomicValueClass;
        }

        // Operands are compiled, in order, before the expression string is built, because their
        // variable names are spliced into it.
        String op0var = compiler.compileToItem(args[0]);
        String op1var = compiler.compileToItem(args[1]);

        int type0 = args[0].getItemType(th).getPrimitiveType();
        int type1 = args[1].getItemType(th).getPrimitiveType();

        // The set name picks the static field on Calculator that holds the calculators for this
        // pair of primitive types; when the lookup gives null, the generic ANY_ANY set is used
        // instead.
        String calcName = Calculator.getCalculatorSetName(type0, type1);
        if (calcName == null) {
            calcName = "ANY_ANY";
        }

        // The operator becomes an index through mapOpCode and then a field name through
        // operatorName; for index 3 the text reads Calculator.<set>[Calculator.DIV].compute(a, b,
        // context), with each operand cast to AtomicValue.
        String jexp = "(" + compiler.getClassName(resultClass) + ")" +
                "Calculator." + calcName + "[" + operatorName[ArithmeticExpression.mapOpCode(op)] + "]" +
                ".compute(" +
                compiler.cast(op0var, atomicValueClass) + ", " +
                compiler.cast(op1var, atomicValueClass) + ", " +
                compiler.getContextVariableName() + ")";

        boolean maybeEmpty0 = Cardinality.allowsZero(args[0].getCardinality());
        boolean maybeEmpty1 = Cardinality.allowsZero(args[1].getCardinality());
        // The null test covers only the operands whose cardinality allows zero; with both optional
        // the condition is a == null || b == null, and either being null makes the whole value
        // null without calling compute.
        if (maybeEmpty0 || maybeEmpty1) {
            String condition = "";
            if (maybeEmpty0) {
                condition = op0var + " == null";
                if (maybeEmpty1) {
                    condition += " || " + op1var + " == null";
                }
            } else if (maybeEmpty1) {
                condition = op1var + " == null";
            }
            jexp = "( " + condition + " ? null : " + jexp + ")";
        }

        return compiler.declare(resultClass, s, jexp, true);

    }

    /**
     * Indexed by the result of ArithmeticExpression.mapOpCode, so the order of these six names
     * must match the codes that method returns.
     */
    private static String[] operatorName =
    {"Calculator.PLUS",
            "Calculator.MINUS",
            "Calculator.TIMES",
            "Calculator.DIV",
            "Calculator.MOD",
            "Calculator.IDIV"};

    private static Class numericValueClass = NumericValue.class;
    private static Class doubleValueClass = DoubleValue.class;
    private static Class floatValueClass = FloatValue.class;
    private static Class integerValueClass = IntegerValue.class;
    private static Class dayTimeDurationValueClass = DayTimeDurationValue.class;
    private static Class yearMonthDurationValueClass = YearMonthDurationValue.class;
    private static Class dateTimeValueClass = DateTimeValue.class;
    private static Class dateValueClass = DateValue.class;
    private static Class timeValueClass = TimeValue.class;
    private static Class atomicValueClass = AtomicValue.class;


}
