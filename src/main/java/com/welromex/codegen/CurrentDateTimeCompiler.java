/*
 * Generates Java code for the current-date, current-time, current-dateTime and implicit-timezone
 * functions. The code declares a variable, named "now" plus a unique number, that holds a value
 * derived from the controller's current dateTime. The primitive type of the function's static item
 * type selects the branch. The method returns the variable's name, or null when that type matches
 * no branch.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.CurrentDateTime;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.TimeValue;

/**
* This class handles compilation of the functions current-date(), current-time(), current-dateTime(), and implicit-timezone().
*/

public class CurrentDateTimeCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        CurrentDateTime exp = (CurrentDateTime)expr;
        TypeHierarchy th = compiler.getTypeHierarchy();
        // For example, current-date() has static type xs:date, so it takes the XS_DATE branch.
        int targetType = exp.getItemType(th).getPrimitiveType();
        String resultVar = "now" + compiler.getUniqueNumber();
        switch (targetType) {
            case StandardNames.XS_DATE_TIME: {
                compiler.declare(DateTimeValue.class,
                        resultVar, compiler.getContextVariableName()+".getController().getCurrentDateTime()", true);
                return resultVar;
            }
            case StandardNames.XS_DATE: {
                compiler.declare(DateValue.class,
                        resultVar, "(DateValue)" + compiler.getContextVariableName()+".getController().getCurrentDateTime().convert(BuiltInAtomicType.DATE, " + compiler.getContextVariableName() + ")", true);
                return resultVar;
            }
            case StandardNames.XS_TIME: {
                compiler.declare(TimeValue.class,
                        resultVar, "(TimeValue)" + compiler.getContextVariableName()+".getController().getCurrentDateTime().convert(BuiltInAtomicType.TIME, " + compiler.getContextVariableName() + ")", true);
                return resultVar;
            }
            // implicit-timezone() is reached through the duration types; xs:dayTimeDuration also
            // takes this branch. It yields the timezone component of the current time.
            case StandardNames.XS_DURATION:
            case StandardNames.XS_DAY_TIME_DURATION: {
                // implicit-timezone()
                compiler.declare(DayTimeDurationValue.class,
                        resultVar, "(DayTimeDurationValue)" + compiler.getContextVariableName()+".getController().getCurrentDateTime().convert(BuiltInAtomicType.TIME, " + compiler.getContextVariableName() + ").getComponent(Component.TIMEZONE)", true);
                return resultVar;
            }
            // No variable is declared for any other primitive type, so callers receive null and
            // must handle it.
            default: return null;
        }
    }

}
