/*
 * Generates Java code that evaluates a collection call through two declared locals sharing one
 * unique number. The first is an iterator from the configuration's collection URI resolver, and
 * the second comes from Collection.getResolverResults over it; the second's name is returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.functions.Collection;
import net.sf.saxon.om.SequenceIterator;

public class CollectionCompiler extends SequenceExpressionCompiler {


    public String compileToIterator(CompilerService compiler, Expression expr) {

        Collection exp = (Collection)expr;
        int n = compiler.getUniqueNumber();
        String resultVar = "collection" + n;

        String hrefVar;
        // With no argument the generated code passes a Java null href. A string literal argument
        // is embedded as an escaped Java literal, and any other argument is compiled as a
        // character sequence and turned into a String with toString().
        if (exp.getNumberOfArguments() == 0) {
            hrefVar = "null";
        } else if (exp.getArguments()[0] instanceof StringLiteral) {
            hrefVar = CompilerService.javaEscape( ((StringLiteral) exp.getArguments()[0]).getStringValue());
        } else {
            hrefVar = compiler.compileToCharSequence(exp.getArguments()[0]) + ".toString()";
        }
        String baseURI = exp.getStaticBaseURI();


        String iterVar = "iter" + n;
        // The name returned by declare replaces iterVar, so the second declaration refers to
        // whatever name was actually declared.
        iterVar = compiler.declare(SequenceIterator.class, iterVar,
                "config.getCollectionURIResolver().resolve(" +
                hrefVar + ", " + CompilerService.javaEscape(baseURI) + ", " + compiler.getContextVariableName() + ")", true);

        compiler.declare(SequenceIterator.class, resultVar, 
                "net.sf.saxon.functions.Collection.getResolverResults(" +
                iterVar + ", " + CompilerService.javaEscape(baseURI) + ", " + compiler.getContextVariableName() + ", null)", true);

        return resultVar;

    }


}
