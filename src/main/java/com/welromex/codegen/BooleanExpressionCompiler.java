/*
 * Compiles XPath and/or into short-circuiting Java if/else code that writes the effective boolean
 * value through a ReturnAction, placing the second operand's code inside the branch reached only
 * when the first does not decide the result.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Token;

public class BooleanExpressionCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction result) {
        BooleanExpression bin = (BooleanExpression)exp;
        Expression[] operands = bin.getOperands();
        int operator = bin.getOperator();
        compiler.getUniqueNumber();

        boolean doReturn = false;
        // A declaration can be emitted only once, so it is hoisted above both branches and each
        // branch then assigns through a JavaAssignment.
        if (result instanceof JavaDeclaration) {

            // Declare the variable to hold the result up front, then assign to it in each branch

            compiler.declare(boolean.class, result.getVariableName(), null, false);
            result = new JavaAssignment(boolean.class, result.getVariableName());
        }

        if (operator == Token.AND) {
            String op0var = compiler.compileToEffectiveBooleanValue(operands[0], result);
            compiler.emit("if (" + op0var + ") {");
            String op1var = compiler.compileToEffectiveBooleanValue(operands[1], result);
            if (!op1var.equals(result.getVariableName())) {
                compiler.emit(result.output(compiler, op1var));
            }
            // When operand 0 wrote into the result variable itself, a false first operand has
            // already left false there, so no else branch is needed.
            if (op0var.equals(result.getVariableName())) {
                compiler.emit("}");
            } else {
                compiler.emit("} else {");
                compiler.emit(result.output(compiler, "false"));
                compiler.emit("}");
            }
        } else {  // OR
            String op0var = compiler.compileToEffectiveBooleanValue(operands[0], result);
            // The result already holds operand 0's value, so only a false value needs the second
            // operand; e.g. true or X leaves true untouched.
            if (op0var.equals(result.getVariableName())) {
                compiler.emit("if (!" + op0var + ") {");
            } else {
                compiler.emit("if (" + op0var + ") {");
                compiler.emit(result.output(compiler, "true"));
                compiler.emit("} else {");
            }
            String op1var = compiler.compileToEffectiveBooleanValue(operands[1], result);
            if (!op1var.equals(result.getVariableName())) {
                compiler.emit(result.output(compiler, op1var));
            }
            compiler.emit("}");
        }
        if (doReturn) {
            compiler.emit("return " + result.getVariableName() + ";");
        }
        return result.getVariableName();
    }

}
