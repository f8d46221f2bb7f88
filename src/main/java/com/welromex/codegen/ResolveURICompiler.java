/*
 * Generates Java source for resolve-uri() and leaves the result in a generated AnyURIValue
 * variable, which is null for an empty input. The relative reference is the first argument's
 * string value. The base is the static base URI, a string literal folded into the source, or a
 * second argument evaluated at run time. The platform's makeAbsolute does the resolution inside an
 * emitted try block that maps URISyntaxException to FORG0002.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
  * This CompilerService class attempts to generate optimal code for the
  * resolve-uri() function
 */

public class ResolveURICompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expression) {

		ResolveURI exp = (ResolveURI)expression;
		Expression arg0 = exp.getArguments()[0];
        int number = compiler.getUniqueNumber();

        String uri = "uri" + number;

        boolean conditional = false;

        // Declared up front as null so the emitted if/else and try blocks can assign it and the
        // caller can read it after them.
        compiler.declare(anyURIValueClass, uri, "null", false);

        int card = arg0.getCardinality();
        // When the argument is statically empty, no code for it is generated and the result stays
        // null.
        if (card == StaticProperty.EMPTY) {
            compiler.assign(uri, "null");
            return uri;

        } else {

            // TODO: we can optimize further when the value of arg0 is known to be absolute,
            // because then the base URI is irrelevant.

            String targetVar = compiler.compileToItem(arg0);

            // If the argument may be empty, the emitted null test opens a block that the
            // conditional flag closes at the end.
            if (Cardinality.allowsZero(card)) {
                conditional = true;
                compiler.emit("if (" + targetVar + " == null) {");
                compiler.assign(uri, "null");
                compiler.emit("} else {");
            }
            targetVar += ".getStringValue()";

            String baseVar;
            if (exp.getNumberOfArguments()==1) {
                baseVar = CompilerService.javaEscape(exp.getStaticBaseURI());
            } else {
                Expression arg1 = exp.getArguments()[1];
                StringValue base = null;
                // A string literal base is written into the source as an escaped constant. Any
                // other base expression is compiled and its string value is used at run time.
                if (arg1 instanceof Literal) {
                    Value constant = ((Literal)arg1).getValue();
                    if (constant instanceof StringValue) {
                        base = (StringValue)constant;
                    }
                }
                if (base != null) {
                    baseVar = CompilerService.javaEscape(base.getStringValue());
                } else {
                    baseVar = compiler.compileToItem(arg1);
                    baseVar += ".getStringValue()";
                }
            }
            String callRA = "new AnyURIValue(config.getPlatform().makeAbsolute(" + targetVar + ", " + baseVar + ").toString())";
            compiler.emit("try {");
            compiler.assign(uri, callRA);
            compiler.emit("} catch (java.net.URISyntaxException err) {");
            compiler.emitDynamicError("Base URI is invalid", "FORG0002");
            compiler.emit("}");
            if (conditional) {
                compiler.emit("}");
            }
        }

        return uri;

    }

    static Class anyURIValueClass = AnyURIValue.class;


}
