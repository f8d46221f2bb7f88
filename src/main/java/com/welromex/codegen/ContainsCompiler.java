/*
 * Generates Java code for contains, starts-with, ends-with, substring-after and substring-before,
 * all using the codepoint collator. The boolean path hands the test to a ReturnAction, and the
 * item path builds a BooleanValue or StringValue. The character-sequence path delegates for the
 * three tests and takes the string value of the item for the two substring functions. In every
 * path an argument that may be empty is read as "".
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.Contains;
import net.sf.saxon.sort.SubstringMatcher;
import net.sf.saxon.value.Cardinality;

public class ContainsCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        Contains exp = (Contains)expr;
        int id = compiler.getUniqueNumber();
        // The opcode selects which of the five functions to generate; any other opcode throws
        // UnsupportedOperationException at compile time.
        int operation = exp.getDetails().opcode;
        String collVar = "coll" + id;
        String s0Var = "str0_" + id;
        String s1Var = "str1_" + id;
        // The codepoint collator is declared through its SubstringMatcher type, which supplies all
        // five operations used below.
        compiler.declare(SubstringMatcher.class, collVar, "CodepointCollator.getInstance()", true);
        String item0Var = compiler.compileToItem(exp.getArguments()[0]);
        int card0 = exp.getArguments()[0].getCardinality();
        // Each argument becomes a String in one of three ways. A statically empty argument is the
        // literal "". A possibly empty one gets a null test that falls back to "", for example
        // contains($a, "x") with $a absent compares "" with "x". Any other argument reads
        // getStringValue directly.
        if (card0 == StaticProperty.EMPTY) {
            compiler.declare(String.class, s0Var, "\"\"", true);
        } else if (Cardinality.allowsZero(card0)) {
            compiler.declare(String.class, s0Var, "(" + item0Var + " == null ? \"\" : " + item0Var + ".getStringValue())", true);
        } else {
            compiler.declare(String.class, s0Var, item0Var + ".getStringValue()", true);
        }
        String item1Var = compiler.compileToItem(exp.getArguments()[1]);
        int card1 = exp.getArguments()[1].getCardinality();
        if (card1 == StaticProperty.EMPTY) {
            compiler.declare(String.class, s1Var, "\"\"", true);
        } else if (Cardinality.allowsZero(card1)) {
            compiler.declare(String.class, s1Var, "(" + item1Var + " == null ? \"\" : " + item1Var + ".getStringValue())", true);
        } else {
            compiler.declare(String.class, s1Var, item1Var + ".getStringValue()", true);
        }
        switch (operation) {
        case Contains.CONTAINS: // contains
            compiler.emit(result.output(compiler, collVar + ".contains(" + s0Var + ", " + s1Var + ")"));
            break;
        case Contains.STARTSWITH: // starts-with
            compiler.emit(result.output(compiler, collVar + ".startsWith(" + s0Var + ", " + s1Var + ")"));
            break;
        case Contains.ENDSWITH: // ends-with
            compiler.emit(result.output(compiler, collVar + ".endsWith(" + s0Var + ", " + s1Var + ")"));
            break;
        case Contains.AFTER: // substring-after
            // In boolean context substring-after counts as true when its result is non-empty; for
            // example, "abc" after "b" gives "c", which is true, but "abc" after "c" gives "",
            // which is false.
            compiler.emit(result.output(compiler, "!" + collVar + ".substringAfter(" + s0Var + ", " + s1Var + ").equals(\"\")"));
            break;
        case Contains.BEFORE: // substring-before
            compiler.emit(result.output(compiler, "!" + collVar + ".substringBefore(" + s0Var + ", " + s1Var + ").equals(\"\")"));
            break;
        default:
            throw new UnsupportedOperationException("Unknown substring comparison function");
        }
        return result.getVariableName();
    }


    public String compileToItem(CompilerService compiler, Expression expr) {
        String resultVar = "m" + compiler.getUniqueNumber();
        // The Item variable is declared without a value; each switch branch that does not throw
        // assigns it.
        compiler.emit("Item " + resultVar + ";");
        Contains exp = (Contains)expr;
        int operation = exp.getDetails().opcode;
        // A second unique number names the collator and string variables separately from m<n>.
        int id = compiler.getUniqueNumber();
        String collVar = "coll" + id;
        String s0Var = "str0_" + id;
        String s1Var = "str1_" + id;
        compiler.emit("SubstringMatcher " + collVar + " = CodepointCollator.getInstance();");
        String item0Var = compiler.compileToItem(exp.getArguments()[0]);
        int card0 = exp.getArguments()[0].getCardinality();
        if (card0 == StaticProperty.EMPTY) {
            // Here each branch only builds the conversion expression, and a single declaration
            // follows, with the same empty and nullable rules as the boolean path.
            item0Var = "\"\"";
        } else if (Cardinality.allowsZero(card0)) {
            item0Var = "(" + item0Var + " == null ? \"\" : " + item0Var + ".getStringValue())";
        } else {
            item0Var =item0Var + ".getStringValue()";
        }
        compiler.declare(String.class, s0Var, item0Var, true);
        String item1Var = compiler.compileToItem(exp.getArguments()[1]);
        int card1 = exp.getArguments()[1].getCardinality();
        if (card1 == StaticProperty.EMPTY) {
            item1Var = "\"\"";
        } else if (Cardinality.allowsZero(card1)) {
            item1Var = "(" + item1Var + " == null ? \"\" : " + item1Var + ".getStringValue())";
        } else {
            item1Var = item1Var + ".getStringValue()";
        }
        compiler.declare(String.class, s1Var, item1Var, true);
        switch (operation) {
        case Contains.CONTAINS: // contains
            compiler.assign(resultVar, "BooleanValue.get(" + collVar + ".contains(" + s0Var + ", " + s1Var + "))");
            break;
        case Contains.STARTSWITH: // starts-with
            compiler.assign(resultVar, "BooleanValue.get(" + collVar + ".startsWith(" + s0Var + ", " + s1Var + "))");
            break;
        case Contains.ENDSWITH: // ends-with
            compiler.assign(resultVar, "BooleanValue.get(" + collVar + ".endsWith(" + s0Var + ", " + s1Var + "))");
            break;
        case Contains.AFTER: // substring-after
            // The substring functions yield a StringValue; the three tests yield a BooleanValue.
            compiler.assign(resultVar, "StringValue.makeStringValue(" + collVar + ".substringAfter(" + s0Var + ", " + s1Var + "))");
            break;
        case Contains.BEFORE: // substring-before
            compiler.assign(resultVar, "StringValue.makeStringValue(" + collVar + ".substringBefore(" + s0Var + ", " + s1Var + "))");
            break;
        default:
            throw new UnsupportedOperationException("Unknown substring comparison function");
        }
        return resultVar;
    }

        public String compileToCharSequence(CompilerService compiler, Expression expr) {
        Contains exp = (Contains)expr;
        int operation = exp.getDetails().opcode;
        switch (operation) {
        case Contains.CONTAINS: // contains
            // fall through
        case Contains.STARTSWITH: // starts-with
            // fall through
        case Contains.ENDSWITH: // ends-with
            // For the three tests the superclass's character-sequence compilation is used
            // unchanged.
            return super.compileToCharSequence(compiler, expr);
        case Contains.AFTER: // substring-after
            // For the substring functions the item is compiled first, and its string value is the
            // resulting sequence.
            String afterValue = compileToItem(compiler, expr);
            return afterValue + ".getStringValue()";
        case Contains.BEFORE: // substring-before
            String beforeValue = compileToItem(compiler, expr);
            return beforeValue + ".getStringValue()";
        default:
            throw new UnsupportedOperationException("Unknown substring comparison function");
        }
    }

}
