/*
 * Generates Java source for the XPath node comparisons "is", "<<" and ">>", chosen by the operator
 * token. compileToItem yields a BooleanValue variable that is null when either operand is empty.
 * compileToEffectiveBooleanValue routes a plain boolean through a ReturnAction, with false for an
 * empty operand. Both compile operand 0 and then operand 1. Each operand whose cardinality allows
 * zero gets an if/else null guard, and a counter records how many closing braces to emit after the
 * comparison.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IdentityComparison;
import net.sf.saxon.expr.Token;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

public class IdentityComparisonCompiler extends ToBooleanCompiler {

    /**
    * Generate a Java expression that returns the result of the expression
    */

	public String compileToItem(CompilerService compiler, Expression expr) {		
		IdentityComparison exp = (IdentityComparison)expr;
		Expression[] operands = exp.getOperands();
		// The unique number keeps the generated name, for example is7, distinct from other
		// generated variables.
		int n = compiler.getUniqueNumber();
		String resultVar = "is" + n;
		int operator = exp.getOperator();

		boolean conditional = false;
		int closers = 0;

	    // Operand 0 is compiled outside any guard. Operand 1 is compiled after operand 0's else
	    // branch opens, so its code runs only when operand 0 is non-null.
	    String op0var = compiler.compileToItem(operands[0]);

		// An operand that may be empty arrives as null at run time, and the comparison then gives
		// an empty result, held here as a null BooleanValue. The variable is declared without a
		// value before the if, so it stays in scope after the braces close.
		if (Cardinality.allowsZero(operands[0].getCardinality())) {
			conditional = true;
			closers++;
			compiler.declare(BooleanValue.class, resultVar, null, false);
			compiler.emit("if (" + op0var + " == null) {");
			compiler.emit(resultVar + " = null;");
			compiler.emit("} else {");
		}
		String op1var = compiler.compileToItem(operands[1]);
		if (Cardinality.allowsZero(operands[1].getCardinality())) {
	 		closers++;
	 		// The result variable is declared once, by whichever operand first needs a guard.
	 		if (!conditional) {
				conditional = true;
				compiler.declare(BooleanValue.class, resultVar, null, false);
			}
			compiler.emit("if (" + op1var + " == null) {");
			compiler.emit(resultVar + " = null;");
			compiler.emit("} else {");
		}
		String jexp = null;
		switch (operator) {
			case Token.IS:
				jexp = compiler.cast(op0var, NodeInfo.class) + ".isSameNodeInfo(" +
						compiler.cast(op1var, NodeInfo.class) + ')';
				break;
			case Token.PRECEDES:
				jexp =
						"GlobalOrderComparer.getInstance().compare(" +
						compiler.cast(op0var, NodeInfo.class) + ", " +
						compiler.cast(op1var, NodeInfo.class) +
						") < 0";
				break;
			case Token.FOLLOWS:
				jexp =
						"GlobalOrderComparer.getInstance().compare(" +
						compiler.cast(op0var, NodeInfo.class) + ", " +
						compiler.cast(op1var, NodeInfo.class) +
						") > 0";
				break;
			default:
				throw new UnsupportedOperationException("Unknown operator " + operator);
		}
		jexp = "BooleanValue.get(" + jexp + ")";
	    if (conditional) {
		    compiler.assign(resultVar, jexp);
		    // closers counts the else blocks opened: with both operands optional it is 2, so two
		    // braces follow the assignment.
		    for (int i=0; i<closers; i++) {
		    	compiler.emit("}");
		    }
	    } else {
			// With neither operand optional no guard exists, so the variable is declared directly
			// with its value.
			compiler.declare(BooleanValue.class, resultVar, jexp, true);
	    }
	 	return resultVar;
   }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
		IdentityComparison exp = (IdentityComparison)expr;
		Expression[] operands = exp.getOperands();
		int operator = exp.getOperator();
		ReturnAction action = result;

		boolean conditional = false;
		int closers = 0;

	    String op0var = compiler.compileToItem(operands[0]);
		
		if (Cardinality.allowsZero(operands[0].getCardinality())) {
			conditional = true;
			closers++;
			// A declaration emitted inside a branch would be out of scope after the braces. So the
			// boolean is declared up front and every branch assigns it instead.
			if (result instanceof JavaDeclaration) {
				compiler.declare(Boolean.TYPE, result.getVariableName(), null, false);
				action = new JavaAssignment(Boolean.TYPE, result.getVariableName());
			}
			compiler.emit("if (" + op0var + " == null) {");
			// An empty operand makes the effective boolean value false.
			compiler.emit(action.output(compiler, "false"));
			compiler.emit("} else {");
		}		

		String op1var = compiler.compileToItem(operands[1]);
		if (Cardinality.allowsZero(operands[1].getCardinality())) {
	 		closers++;
	 		// If operand 0's guard already turned the action into an assignment, that assignment
	 		// is reused here.
	 		if (!conditional && result instanceof JavaDeclaration) {
				compiler.declare(Boolean.TYPE, result.getVariableName(), null, false);
				action = new JavaAssignment(Boolean.TYPE, result.getVariableName());
				conditional = true;
			}
			compiler.emit("if (" + op1var + " == null) {");
			compiler.emit(action.output(compiler, "false"));
			compiler.emit("} else {");
		}		

	    switch (operator) {
	        case Token.IS:
	            compiler.emit(
						action.output(compiler,
									  compiler.cast(op0var, NodeInfo.class) + ".isSameNodeInfo(" +
									  compiler.cast(op1var, NodeInfo.class) + ')'));
	            break;
	        case Token.PRECEDES:
	            compiler.emit(
				        action.output(compiler,
										"GlobalOrderComparer.getInstance().compare(" +
										compiler.cast(op0var, NodeInfo.class) + ", " +
										compiler.cast(op1var, NodeInfo.class) +
										") < 0"));
	            break;
	        case Token.FOLLOWS:
	            compiler.emit(
                        action.output(compiler,
										"GlobalOrderComparer.getInstance().compare(" +
										compiler.cast(op0var, NodeInfo.class) + ", " +
										compiler.cast(op1var, NodeInfo.class) +
										") > 0"));
	            break;
	        default:
	            throw new UnsupportedOperationException("Unknown operator " + operator);
	    }
		for (int i=0; i<closers; i++) {
			compiler.emit("}");
		}
		return result.getVariableName();
    }
}
