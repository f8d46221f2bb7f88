/*
 * Generates Java source for Saxon's sum, avg and count functions, choosing the form from the
 * function's opcode. Each case writes code that stores the result in a variable named agg plus a
 * unique number, and that name is returned. sum and avg delegate to Aggregate.total and
 * Aggregate.average over an iterator compiled from the argument. count picks the cheapest form the
 * argument allows: a length lookup, a null test or a counting loop. Any other opcode throws
 * UnsupportedOperationException.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.functions.Aggregate;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.Value;

public class AggregateCompiler extends SingletonExpressionCompiler {


    public String compileToItem(CompilerService compiler, Expression expr) {
        Aggregate exp = (Aggregate)expr;
        Expression[] args = exp.getArguments();
        int func = exp.getDetails().opcode;
        String iter;
        int u = compiler.getUniqueNumber();
        String s = "agg" + u;
        String context = compiler.getContextVariableName();
        switch(func) {
            case Aggregate.SUM: // sum
                iter = compiler.compileToIterator(args[0]);
                boolean canReturnEmpty = Cardinality.allowsZero(args[0].getCardinality());
                compiler.declare(atomicValueClass, s,
                        "Aggregate.total(" + iter +
                                ", " + context +
                                ", null)", !canReturnEmpty);
                if (canReturnEmpty) {
                    // if the sequence is empty, return the supplied zero value, or zero, as required
                    compiler.emit("if (" + s + " == null) {");
                    // The two-argument form supplies its own zero, as in sum($s, 0.0), which is
                    // compiled and cast to AtomicValue; otherwise the integer zero is used.
                    if (args.length == 2) {
                        String zeroVariable = compiler.compileToItem(args[1]);
                        compiler.assign(s, compiler.cast(zeroVariable, atomicValueClass));
                    } else {
                        compiler.assign(s, "IntegerValue.ZERO");
                    }
                    compiler.emit("}");
                }
                break;

            case Aggregate.AVG: // avg
                iter = compiler.compileToIterator(args[0]);
                // avg gets no empty-input fix-up; whatever Aggregate.average returns is stored
                // directly.
                compiler.declare(atomicValueClass, s,
                        "Aggregate.average(" + iter +
                                ", " + context +
                                ", null)", true);
                break;

            case Aggregate.COUNT: // count
                String variableName;

                Expression arg = args[0];
                // A reference to a local variable whose Java counterpart is statically a Value can
                // be counted with getLength without iterating; if the isInstance check fails,
                // control falls through to the general cases below.
                if (arg instanceof LocalVariableReference) {
                    int slot = ((LocalVariableReference) arg).getSlotNumber();
                    variableName = compiler.getXPathVariableName(slot);
                    if (compiler.isInstance(variableName, valueClass)) {
                        compiler.declare(int64ValueClass, s,
                                "new Int64Value(" + variableName + ".getLength())", true);
                        return s;
                    }
                }

                // With at most one item the result is 0 when the compiled item is null and 1
                // otherwise, so no loop is generated.
                if (!Cardinality.allowsMany(arg.getCardinality())) {
                    variableName = compiler.compileToItem(arg);
                    compiler.declare(int64ValueClass, s,
                            "(" + variableName + "==null ? IntegerValue.ZERO : IntegerValue.PLUS_ONE)", true);
                } else {
                    // count the items one by one
                    final String countVariable = "count" + u;
                    // The counter is a primitive long, incremented once per item by the loop
                    // action and then wrapped in an Int64Value after the loop closes.
                    compiler.declare(long.class, countVariable, "0L", false);
                    LoopAction action = new LoopAction() {
                        public void compileAction(CompilerService compiler, String itemName) {
                            compiler.emit(countVariable + "++;");
                        }
                    };
                    compiler.compileAsLoop(arg, action);
                    compiler.declare(int64ValueClass, s,
                            "new Int64Value(" + countVariable + ")", false);
                }
                break;

            default:
                throw new UnsupportedOperationException("Unrecognized aggregate operator " + func);
        }

        return s;
    }


    private static Class valueClass = Value.class;
    private static Class int64ValueClass = Int64Value.class;

    private static Class atomicValueClass = AtomicValue.class;
}
