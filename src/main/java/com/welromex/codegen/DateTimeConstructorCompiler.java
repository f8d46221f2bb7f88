/*
 * Generates code for the two-argument dateTime constructor, which combines a date and a time into
 * a single dateTime value. Both arguments are compiled to items first, so their code is emitted
 * before the declaration that combines them.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.DateTimeConstructor;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.TimeValue;

/**
* This class handles compilation of dateTime constructor calls
*/

public class DateTimeConstructorCompiler extends SingletonExpressionCompiler {


    public String compileToItem(CompilerService compiler, Expression expr) {
        DateTimeConstructor exp = (DateTimeConstructor)expr;
        // The arguments are compiled in order, date first and then time; each call returns the
        // name of a variable holding that item.
        String dateVar = compiler.compileToItem(exp.getArguments()[0]);
        String timeVar = compiler.compileToItem(exp.getArguments()[1]);
        String resultVar = "dt" + compiler.getUniqueNumber();
        // The variable is declared as CalendarValue, and the two inputs are cast to DateValue and
        // TimeValue in the generated call.
        compiler.declare(
                CalendarValue.class,
                resultVar, "DateTimeValue.makeDateTimeValue(" +
                           compiler.cast(dateVar,
                                DateValue.class) +
                           ", " + compiler.cast(timeVar,
                                TimeValue.class) +
                           ")", true);
        return resultVar;
    }

}
