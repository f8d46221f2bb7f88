/*
 * Compiles a call to the QName function into Java that builds a QNameValue from a namespace
 * argument and a lexical QName argument. When the lexical argument is a string literal that the
 * configuration's name checker can split, the prefix and local part are fixed at compile time and
 * emitted as string literals. Otherwise the generated code splits the name when it runs. isString
 * decides whether each argument expression needs a toString call.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.QNameFn;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * A Compiler for QName expressions
 */
public class QNameFnCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        QNameFn exp = (QNameFn)expr;
        Expression nsArg = exp.getArguments()[0];
        Expression lexArg = exp.getArguments()[1];
        Value lexVal = lexArg instanceof Literal ? ((Literal)lexArg).getValue() : null;
        int n = compiler.getUniqueNumber();
        String nsVar = compiler.compileToCharSequence(nsArg);
        // The literal "null" is passed as it stands, and any expression not known to be a String
        // gets ".toString()" appended, so a variable cs becomes "cs.toString()".
        if (!isString(nsVar, compiler) && !(nsVar.equals("null"))) {
            nsVar = nsVar + ".toString()";
        }
        String lexVar = compiler.compileToCharSequence(lexArg);
        if (!isString(lexVar, compiler) && !(lexVar.equals("null"))) {
            lexVar = lexVar + ".toString()";
        }

        String partsVar = "parts" + n;
        String resultVar = "qname" + n;
        String checkerVar = "checker" + n;
        // The checker is declared on both paths and is read by partsExp and by the run-time
        // QNameValue constructor.
        compiler.declare(NameChecker.class, checkerVar, "config.getNameChecker()", true);
        String partsExp = checkerVar + ".checkQNameParts(" + lexVar + ")";
        // optimize statically for the case where the QName is fixed.
        boolean unrolled = false;
        if (lexVal instanceof StringValue) {
            try {
                // Index 0 holds the prefix and index 1 the local part, so "xs:integer" yields "xs"
                // and "integer".
                String[] parts = compiler.getConfiguration().getNameChecker().getQNameParts(((StringValue)lexVal).getStringValueCS());
                compiler.declare(QNameValue.class, resultVar,
                        "new QNameValue(" +
                        CompilerService.javaEscape(parts[0]) + ", " + nsVar + ", " +
                        CompilerService.javaEscape(parts[1]) + ", " +
                        "BuiltInAtomicType.QNAME, " + "config.getNameChecker())",
                        true);
                unrolled = true;
            } catch (QNameException err) {
                // no action: the QNameException will be thrown when we evaluate the expression
            }
        }
        // Taken for a non-literal name, or for a literal that failed to split, so the generated
        // code splits lexVar when it executes.
        if (!unrolled) {
            compiler.declare(String[].class, partsVar, partsExp, true);
            compiler.declare(QNameValue.class, resultVar,
                    "new QNameValue(" + partsVar + "[0], " + nsVar + ", " + partsVar + "[1], " +
                    "BuiltInAtomicType.QNAME, " + checkerVar + ")",
                    true);
        }

        return resultVar;

    }

    // Ideally, we want a quick way of determining all the cases where we can guarantee the variable contains
    // a String with minimal effort.

    private boolean isString(String var, CompilerService compiler) {
            // A leading quote marks a Java string literal, and a name ending in getStringValue()
            // is a String-returning call in the generated code.
            return var.charAt(0) == '"' ||
                    compiler.isInstance(var, String.class) ||
                    var.endsWith(".getStringValue()");
    }

}
