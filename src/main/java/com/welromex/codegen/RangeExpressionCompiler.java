package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RangeExpression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;

public class RangeExpressionCompiler extends SequenceExpressionCompiler {

    /* Handling of these expression types:
    RangeExpression
    */

    /**
     * Compile an expression that returns an iterator over a sequence of values
     * @param expr - the expression to be compiled
     * @param gen - the CompilerService to be used
     * @return the name given to a variable that will contain the value of this expression
     * once the code is executed
     */

    public String compileToIterator(CompilerService gen, Expression expr) {
        RangeExpression exp = (RangeExpression)expr;
        Expression[] operands = exp.getOperands();
        int n = gen.getUniqueNumber();
        int closers=0;
        String resultVar = "range" + n;
        // Declared with no initializer; every emitted branch below assigns it.
        gen.declare(
                SequenceIterator.class,
                resultVar, null, false);

        String op0Var = gen.compileToItem(operands[0]);
        // An empty operand makes the whole range empty. Otherwise an else block is opened, and
        // closers counts how many blocks must be closed at the end.
        if (Cardinality.allowsZero(operands[0].getCardinality())) {
            gen.emit("if (" + op0Var + " == null) {");
            gen.emit(resultVar + " = EmptyIterator.getInstance();");
            gen.emit("} else {");
            closers++;
        }
        String op1Var = gen.compileToItem(operands[1]);
        if (Cardinality.allowsZero(operands[1].getCardinality())) {
            gen.emit("if (" + op1Var + " == null) {");
            gen.emit(resultVar + " = EmptyIterator.getInstance();");
            gen.emit("} else {");
            closers++;
        }
        
        String vm = resultVar + "m";
        vm = gen.declare(NumericValue.class,
                vm, gen.cast(op0Var,
                NumericValue.class), true);
        String vn = resultVar + "n";
        vn = gen.declare(NumericValue.class,
                vn, gen.cast(op1Var,
                NumericValue.class), true);
        
        // Both ends are taken as long values. For example, 1 to 3 iterates over 1, 2 and 3.
        gen.emit(resultVar + " = new RangeIterator(" + vm + ".longValue(), " + vn + ".longValue());");
        // Closes one else block for each operand that could be empty.
        for (int i=0; i<closers; i++){
            gen.emit("}");
        }
        return resultVar;
    }

    /**
    * Compile code to generate the expression with appropriate loop statements
    * @param expr The expression which will be compiled
    * @param gen The generator to be used
    * @param code The code to be added to the loop
    */

    public void compileAsLoop(CompilerService gen, Expression expr, LoopAction code) {
        RangeExpression exp = (RangeExpression)expr;
        Expression[] operands = exp.getOperands();
        int n = gen.getUniqueNumber();
        int closers=0;

        String op0Var = gen.compileToItem(operands[0]);
        // In loop form, an empty operand simply runs no iterations of the loop body.
        if (Cardinality.allowsZero(operands[0].getCardinality())) {
            gen.emit("if (" + op0Var + " == null) {");
            gen.emit("// no action");
            gen.emit("} else {");
            closers++;
        }
        String op1Var = gen.compileToItem(operands[1]);
        if (Cardinality.allowsZero(operands[1].getCardinality())) {
            gen.emit("if (" + op1Var + " == null) {");
            gen.emit("// no action");
            gen.emit("} else {");
            closers++;
        }
        String startVar = "start"+n;
        String endVar = "end"+n;
        gen.declare(long.class, startVar,
                "((NumericValue)" +
                gen.cast(op0Var,
                AtomicValue.class) + ").longValue();", true);
        gen.declare(long.class, endVar,
                "((NumericValue)" +
                gen.cast(op1Var,
                AtomicValue.class) + ").longValue();", true);
        String intVar = "i"+n;
        String boxedVar = "ival"+n;
        // When start is greater than end the body is skipped, so 5 to 3 produces nothing. This if
        // and the for loop below account for the two extra closing braces.
        gen.emit("if (" + startVar + " <= " + endVar + ") {");
        gen.emit("for (long " + intVar + "=" + startVar + "; " + intVar + "<=" + endVar + "; " + intVar + "++) {");
        // Each long counter value is boxed as an Int64Value so the loop action receives an item
        // variable.
        gen.declare(
                Int64Value.class,
                boxedVar,
                "Int64Value.makeIntegerValue(" + intVar + ")",
                true);
        // The caller's action code is emitted inside the loop, before any braces are closed.
        code.compileAction(gen, boxedVar);
        closers += 2;
        for (int i=0; i<closers; i++){
            gen.emit("}");
        }
    }

}
