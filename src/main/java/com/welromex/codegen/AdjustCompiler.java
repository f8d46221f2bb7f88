/*
 * Generates Java source for a Saxon Adjust call that moves a date, time or dateTime value into a
 * timezone or strips its timezone. compileToItem compiles the first argument to an item variable,
 * declares a CalendarValue variable named adjusted plus a unique number, emits assignments to it
 * through the CompilerService, and returns that variable's name to the caller.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Adjust;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DayTimeDurationValue;

public class AdjustCompiler extends SingletonExpressionCompiler {


    public String compileToItem(CompilerService compiler, Expression expr) {
        Adjust exp = (Adjust)expr;
        Expression[] args = exp.getArguments();
        String item = compiler.compileToItem(args[0]);
        boolean maybeEmpty;
        int unique = compiler.getUniqueNumber();
        String s = "adjusted" + unique;
        // Initialised to null; the code emitted below then assigns it in every branch.
        compiler.declare(calendarValueClass, s, "null", false);
        maybeEmpty = (Cardinality.allowsZero(args[0].getCardinality()));
        // The null test is emitted only when the argument's static cardinality allows an empty
        // sequence, so an empty input gives a null result instead of a call on a null reference.
        if (maybeEmpty) {
            compiler.emit("if (" + item + " == null) {");
            compiler.emit(s + " = null;");
            compiler.emit("} else {");
        }
        // With one argument the generated code adjusts to the implicit timezone, read from the
        // dynamic context variable at run time.
        if (exp.getNumberOfArguments() == 1) {
            compiler.assign(s, compiler.cast(item, calendarValueClass) +
                    ".adjustTimezone(" + compiler.getContextVariableName() + ".getImplicitTimezone())");
        } else {  // getNumberOfArguments() == 2
            Expression timezone = exp.getArguments()[1];
            // A literal empty sequence as timezone is known at compile time, so removeTimezone is
            // emitted with no runtime test; any other timezone expression gets a null test because
            // it may still be empty when evaluated.
            if (Literal.isEmptySequence(timezone)) {
                compiler.assign(s, compiler.cast(item, calendarValueClass) +
                        ".removeTimezone()");
            } else {
                String tz = compiler.compileToItem(exp.getArguments()[1]);
                compiler.emit("if (" + tz + " == null) {");
                compiler.assign(s, compiler.cast(item, calendarValueClass) +
                        ".removeTimezone()");
                compiler.emit("} else {");
                compiler.assign(s, compiler.cast(item, calendarValueClass) +
                        ".adjustTimezone(" + compiler.cast(tz, dayTimeDurationValueClass) + ")");
                compiler.emit("}");
            }
        }
        // Closes the else block opened above, under the same condition.
        if (maybeEmpty) {
            compiler.emit("}");
        }
        return s;
    }

    private static Class calendarValueClass = CalendarValue.class;

    private static Class dayTimeDurationValueClass = DayTimeDurationValue.class;

}
