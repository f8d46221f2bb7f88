/*
 * Generates Java source that computes the effective boolean value of an XPath general comparison,
 * emitting statements through the CompilerService and returning the name of the variable that
 * holds the boolean. If either operand allows at most one item, the entry method hands off to
 * compileManyToOne, which emits a loop over the other operand that stops at the first match. If
 * both operands may hold many items, it emits an anonymous SimpleAtomicComparer and passes it to a
 * runtime generalCompare call. Both paths build the actual test text with comparisonExpression,
 * using the atomic comparer compiled once up front.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Token;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class GeneralComparisonCompiler extends ToBooleanCompiler {
	
	public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
		GeneralComparison exp = (GeneralComparison)expr;
		Expression[] operands = exp.getOperands();
		int operator = exp.getOperator();
		int c0 = operands[0].getCardinality();
        int c1 = operands[1].getCardinality();
		// compVar names the generated atomic comparer variable, and both paths below share it.
		String compVar = compiler.compileAtomicComparer(exp.getAtomicComparer());
		if (!Cardinality.allowsMany(c1)) {
			return compileManyToOne(compiler, operands[0], operands[1], result, c1, operator, compVar);
		} else if (!Cardinality.allowsMany(c0)) {
			// Swapping the operands requires inverting the operator: for example `$one < $many`
			// becomes `$many > $one`, so compileManyToOne can always put the sequence item on the
			// left.
			return compileManyToOne(compiler, operands[1], operands[0], result, c0, Token.inverse(operator), compVar);
		} else {
			// The unique number keeps the comparer variable name "comp" + n distinct from other
			// generated variables in the same method.
			int n = compiler.getUniqueNumber();
			String op0var = compiler.compileToIterator(operands[0]);
			String op1var = compiler.compileToIterator(operands[1]);
			compiler.emit("SimpleAtomicComparer comp" + n + " =  new SimpleAtomicComparer() {");
            compiler.emit("public boolean compare(AtomicValue v0, AtomicValue v1) {");
            compiler.emit("try{");
            // Java rejects a catch of a checked exception that the try body cannot throw, so this
            // never-taken throw lets the catch clause compile whatever the comparison expression
            // declares.
            compiler.emit("if (false) throw new net.sf.saxon.trans.NoDynamicContextException(\"\");");
            compiler.emit("return " + comparisonExpression(compiler, operator, compVar, "v0", "v1") + ";");
            compiler.emit("} catch (net.sf.saxon.trans.NoDynamicContextException e) {" +
                "throw new AssertionError(e);}");
            compiler.emit("}");
            compiler.emit("};");
            compiler.emit(result.output(compiler, "generalCompare(" + op0var + ", " + op1var + ", comp" + n + ", " + compiler.getContextVariableName() + ")"));
			return result.getVariableName();
		}
	}
	
	/**
	 * Emits a loop that compares each item of opMany with the single value of opOne, sets the
	 * result to true and breaks on the first match, and otherwise leaves it false. The operator
	 * must already be oriented as "opMany operator opOne".
	 */
	private String compileManyToOne(CompilerService compiler, Expression opMany, Expression opOne, ReturnAction result, int cardOne, int operator, String compVar) {
		String opManyVar = compiler.compileToIterator(opMany);
		String opOneVar = compiler.compileToItem(opOne);
		TypeHierarchy th = compiler.getTypeHierarchy();
		// Runtime untypedAtomic conversion code is emitted only for an operand whose static type
		// the hierarchy cannot prove disjoint from xs:untypedAtomic.
		boolean oneMayBeUntyped = th.relationship(opOne.getItemType(th), BuiltInAtomicType.UNTYPED_ATOMIC) != TypeHierarchy.DISJOINT;
		boolean manyMayBeUntyped = th.relationship(opMany.getItemType(th), BuiltInAtomicType.UNTYPED_ATOMIC) != TypeHierarchy.DISJOINT;
		
		int n = compiler.getUniqueNumber();
		String opLoopItemVar = "item" + n;
		
        // The result is assigned in several branches and must read false when no item matches, so
        // a declaration is turned into a prior declaration initialised to false followed by plain
        // assignments.
        if (result instanceof JavaDeclaration) {
            compiler.declare(boolean.class, result.getVariableName(), "false", false);
            result = new JavaAssignment(boolean.class, result.getVariableName());
        }

		boolean conditional = false;
		// An empty singleton makes the comparison false without iterating the sequence at all.
		if (Cardinality.allowsZero(cardOne)) {
			compiler.emit("if (" + opOneVar + " == null) {");
			compiler.emit(result.output(compiler, "false"));
			compiler.emit("} else {");
			conditional = true;
		}
		compiler.emit("while (true) {");
		compiler.declare(AtomicValue.class, opLoopItemVar, compiler.cast(opManyVar + ".next()", AtomicValue.class), true);
		// The iterator's next() returns null at the end of the sequence, which ends the loop with
		// the result still false.
		compiler.emit("if (" + opLoopItemVar + " == null) break;");
		
		String opOneVarConverted = opOneVar;
        String opLoopItemVarConverted = opLoopItemVar;
		// An untyped singleton is converted to the primitive type of the current loop item, so the
		// conversion is redone on each pass. The guard skips it when the item is itself untyped,
		// leaving both values untyped.
		if (oneMayBeUntyped) {
			String guard = "";
			if (manyMayBeUntyped) {
				guard = " && !(" + opLoopItemVar + " instanceof UntypedAtomicValue)";
			}
			opOneVarConverted = opOneVarConverted + "conv";
			opOneVarConverted = compiler.declare(AtomicValue.class, opOneVarConverted, compiler.cast(opOneVar, AtomicValue.class), false);
			compiler.emit("if ((" + opOneVar + " instanceof UntypedAtomicValue) " + guard + ") {");
			compiler.assign(opOneVarConverted, compiler.cast(opOneVar, AtomicValue.class) + 
					".convert(" + compiler.cast(opLoopItemVar, AtomicValue.class) + ".getPrimitiveType(), " + compiler.getContextVariableName() + ")");
			compiler.emit("}");
		}

		// This mirrors the block above: an untyped loop item is converted to the singleton's
		// primitive type unless the singleton is also untyped.
		if (manyMayBeUntyped) {
			String guard = "";
			if (oneMayBeUntyped) {
				guard = " && !(" + opOneVar + " instanceof UntypedAtomicValue)";
			}
			opLoopItemVarConverted = opLoopItemVarConverted + "conv";
			opLoopItemVarConverted = compiler.declare(AtomicValue.class, opLoopItemVarConverted, compiler.cast(opLoopItemVar, AtomicValue.class), false);
			compiler.emit("if ((" + opLoopItemVar + " instanceof UntypedAtomicValue) " + guard + ") {");
			compiler.assign(opLoopItemVarConverted, compiler.cast(opLoopItemVar, AtomicValue.class) + 
					".convert(" + compiler.cast(opOneVar, AtomicValue.class) + ".getPrimitiveType(), " + compiler.getContextVariableName() + ")");
			compiler.emit("}");
		}

		
		// The loop item is passed as v0 and the singleton as v1, which matches the operator
		// orientation the caller supplied.
		compiler.emit("if (" + comparisonExpression(compiler, operator, compVar, opLoopItemVarConverted, opOneVarConverted) + ") {");
		compiler.emit(result.output(compiler, "true"));
		compiler.emit("break;");
		compiler.emit("}");
		compiler.emit("}");
        // This closes the else branch that was opened for the null check on the singleton.
        if (conditional) {
            compiler.emit("}");
        }
        return result.getVariableName();
	}
	
	/**
	 * Returns the text of a Java boolean expression. EQUALS and NE use comparesEqual, while the
	 * ordering operators test the sign of compareAtomicValues; for example, LE with values a and b
	 * yields "compVar.compareAtomicValues(a, b) <= 0". Any other token throws at code-generation
	 * time.
	 */
	private String comparisonExpression(CompilerService compiler, int operator, String compVar, String v0, String v1) {
        v0 = compiler.cast(v0, AtomicValue.class);
        v1 = compiler.cast(v1, AtomicValue.class);
        switch (operator) {
		case Token.EQUALS:
			return compVar + ".comparesEqual(" + v0 + ", " + v1 + ")";
		case Token.NE:
			return "!" + compVar + ".comparesEqual(" + v0 + ", " + v1 + ")";
		case Token.LT:
			return compVar + ".compareAtomicValues(" + v0 + ", " + v1 + ") < 0";
		case Token.GT:
			return compVar + ".compareAtomicValues(" + v0 + ", " + v1 + ") > 0";
		case Token.LE:
			return compVar + ".compareAtomicValues(" + v0 + ", " + v1 + ") <= 0";
		case Token.GE:
			return compVar + ".compareAtomicValues(" + v0 + ", " + v1 + ") >= 0";
		default:
			throw new UnsupportedOperationException("Unknown operator " + operator);
		}
	}

}
