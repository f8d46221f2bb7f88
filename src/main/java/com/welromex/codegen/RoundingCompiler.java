/*
 * Generates Java source for abs, ceiling, floor, round and round-half-to-even on a single numeric
 * item, picking the NumericValue call from the opcode in the function details. The argument is
 * compiled to an item and cast to NumericValue. When the argument may be empty, the result
 * variable is declared first and set to null inside an emitted null test, and the computed value
 * is assigned in the else branch. The method returns the result variable's name.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Rounding;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

/**
  * This CompilerService class attempts to generate optimal code for the
  * rounding functions abs(), ceiling(), floor(), round() and round-half-to-even()
 */

public class RoundingCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expression) {

		Rounding exp = (Rounding)expression;
		Expression[] args = exp.getArguments();
        int operator = exp.getDetails().opcode;

        int number = compiler.getUniqueNumber();

        // The variable name is the function name made into a valid Java identifier, followed by
        // the unique number.
        String result = compiler.makeValidJavaName(exp.getDetails().name) + number;

        boolean conditional = false;
        String argVar = compiler.compileToItem(args[0]); // comes back as Item

        if (Cardinality.allowsZero(args[0].getCardinality())) {
            conditional = true;
            compiler.declare(numericValueClass, result, null, false);
            compiler.emit("if (" + argVar + " == null) {");
            compiler.emit(result + " = null;");
            compiler.emit("} else {");
        }

        String value = null;

        // The cast only changes the source text used in the calls below, which lands inside the
        // else branch when the null test was emitted.
        argVar = compiler.cast(argVar, numericValueClass);

		switch (operator) {
			case Rounding.CEILING: // ceiling
				value = argVar + ".ceiling()";
				break;
			case Rounding.FLOOR: // floor
				value = argVar + ".floor()";
				break;
			case Rounding.ROUND: // round
				value = argVar + ".round()";
				break;
            case Rounding.HALF_EVEN: // round-half-to-even
                if (args.length==2) {
                    if (Literal.isAtomic(args[1])) {
                        // A literal precision is spliced in as its string value, e.g. a literal 2
                        // yields roundHalfToEven(2). A computed precision is read as a long and
                        // narrowed to int at run time.
                        value = argVar + ".roundHalfToEven(" +
                                ((AtomicValue)((Literal)args[1]).getValue()).getStringValue() + ")";
                    } else {
                        String arg1Var = compiler.compileToItem(args[1]);
                        value = argVar + ".roundHalfToEven((int)" +
                                compiler.cast(arg1Var, integerValueClass) + ".longValue())";
                    }
                } else {
                    value = argVar + ".roundHalfToEven(0)";
                }
				break;
            case Rounding.ABS: // abs
				// abs keeps a value with non-negative signum and negates the rest, e.g. -2.5 has
				// signum -1 and becomes 2.5.
				value = "(" + argVar + ".signum() >= 0 ? " + argVar + " : " + argVar + ".negate())";
                break;
			default:
				throw new UnsupportedOperationException("Unrecognized rounding operator " + operator);
		}

        if (conditional) {
            compiler.assign(result, value);
            compiler.emit("}");
        } else {
            compiler.declare(numericValueClass, result, value, true);
        }
        return result;
    }

    static Class numericValueClass = NumericValue.class;
    static Class integerValueClass = IntegerValue.class;



}
