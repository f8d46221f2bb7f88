package com.welromex.codegen;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.ExtensionFunctionCall;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Value;

/**
* Compilation of a call to extension Functions loaded dynamically
*/

public class ExtensionFunctionCallCompiler extends SequenceExpressionCompiler {

//////////////////////////////////////////////////////////////////////////////
// Public Methods
//////////////////////////////////////////////////////////////////////////////

    public ExtensionFunctionCallCompiler() {

    }

    /**
     * compileToIterator(). Construct native code for the expression, returning a SequenceIterator
     */

    public String compileToIterator (CompilerService compiler, Expression exp) {
        ExtensionFunctionCall expr = (ExtensionFunctionCall)exp;

        final int unique = compiler.getUniqueNumber();

        // The raw call comes first. The result adaptation below depends only on the declared
        // return class of the target.
        String resultVar = compileRawCall(expr, unique, compiler);

        String iterResult = "resultIterator" + unique;
        String iterExp;
        // The tests run from most to least specific. Value is checked before ValueRepresentation
        // because a Value can be iterated directly, without the generic adapter.
        if (Value.class.isAssignableFrom(expr.getReturnClass())) {
            // the result is a Value, so it can be iterated directly
            iterExp = resultVar + ".iterate()";

        } else if (ValueRepresentation.class.isAssignableFrom(expr.getReturnClass())) {
            // Convert the ValueRepresentation to an iterator
            iterExp = "Value.asIterator(" + resultVar + ")";
        } else if (SequenceIterator.class.isAssignableFrom(expr.getReturnClass())) {
            // the result is already a SequenceIterator
            return resultVar;
        } else {
            // Any other Java return type goes through the function's result converter before being
            // wrapped as an iterator.
            JPConverter jp = expr.getResultConverter();
            iterExp = "Value.asIterator(" + jp.compile(resultVar, compiler) + ")";
        }
        compiler.declare(SequenceIterator.class,
                         iterResult,
                         iterExp,
                         true);
        return iterResult;
    }

    /**
     * Construct java code for the raw evaluation of the external function
     * @param expr the expression to be evaluated
     * @param unique unique id used to generate variable names
     * @param compiler the compiler
     * @return the name of the java variable that holds the external function's raw result
     */
    private String compileRawCall(ExtensionFunctionCall expr, int unique, CompilerService compiler)  {

        // An argument that allows several items is compiled to a value representation, any other
        // to an item, which is what the argument converters cast it to. For instance methods
        // argument 0 is the target object, so it becomes the receiver rather than a parameter.
        Expression argExps[] = expr.getArguments();
        String[] argVal = new String[argExps.length];
        String resultVar = ("extResult" + unique);

        for (int i = 0; i < argExps.length; i++) {
            argVal[i] = (Cardinality.allowsMany(argExps[i].getCardinality())
                    ? compiler.compileToValueRepresentation(argExps[i])
                    : compiler.compileToItem(argExps[i]));
        }

        FastStringBuffer call = new FastStringBuffer(100);
        AccessibleObject theMethod = expr.getTargetMethod();

        if (theMethod instanceof Constructor) {
            call.append("new ");
            call.append(expr.getTargetClass().getName());
            call.append('(');
            for (int i=0; i<argExps.length; i++) {
                call.append(processArgument(compiler, argVal[i], ((Constructor)theMethod).getParameterTypes()[i], expr.getArgumentConverters()[i]));
                if (i != argExps.length-1) {
                    call.append(", ");
                }
            }
            call.append(')');

        } else if (theMethod instanceof Method) {
            boolean isStatic = Modifier.isStatic(((Method)theMethod).getModifiers());
            boolean usesContext = false;

            Class[] theParameterTypes = ((Method)theMethod).getParameterTypes();
            usesContext = theParameterTypes.length > 0 && theParameterTypes[0] == XPathContext.class;

            final int convert;
            if (isStatic) {
                call.append(expr.getTargetClass().getName());
                convert = 0;
            } else {
                // For an instance method the first XPath argument is converted to the target class
                // and used as the receiver. The remaining arguments therefore start at index 1.
                call.append(processArgument(compiler, argVal[0], expr.getTargetClass(), expr.getArgumentConverters()[0]));
                convert = 1;
            }
            // the context parameter, if present, shifts the remaining parameters by one
            final int paramOffset = usesContext ? 1 : 0;
            call.append('.');
            call.append(((Method)theMethod).getName());
            call.append('(');
            if (usesContext) {
                call.append(compiler.getContextVariableName());
                // The comma is added only when at least one ordinary argument follows the context.
                if (argExps.length > convert) call.append(", ");
            }
            for (int i=convert; i<argExps.length; i++) {
                call.append(processArgument(compiler, argVal[i], ((Method)theMethod).getParameterTypes()[i-convert+paramOffset], expr.getArgumentConverters()[i]));
                if (i != argExps.length-1) {
                    call.append(", ");
                }
            }
            call.append(')');

        } else if (theMethod instanceof Field) {
            boolean isStatic = Modifier.isStatic(((Field)theMethod).getModifiers());
            if (isStatic) {
                call.append(expr.getTargetClass().getName());
            } else {
                // For an instance field, the first argument is converted to the target class, as
                // for an instance method, and the field is read from it.
                call.append(processArgument(compiler, argVal[0], expr.getTargetClass(), expr.getArgumentConverters()[0]));
            }
            call.append('.');
            call.append(((Field)theMethod).getName());
        }

        // The variable is declared uninitialised outside the try block so it stays in scope after
        // it. Any exception from the Java call is wrapped in an XPathException.
        compiler.declare(expr.getReturnClass(), resultVar, null, false);
        compiler.emit("try {");
        compiler.assign(resultVar, call.toString());
        compiler.emit("} catch (Exception e) {");
        compiler.emit("throw new XPathException(e);");
        compiler.emit("}");

        return resultVar;
    }

    /**
     * Each converter emits Java source that turns the value representation into the parameter's
     * Java type.
     */
    private String processArgument(CompilerService compiler, String argExp, Class targetClass, PJConverter converter) {
        return converter.compile(argExp, targetClass, compiler);
    }

    /**
     * Compile an expression to an item in the XPath sense (i.e. an atomic value or a node)
     * Returns the name of a Java variable whose value, in the generated code, is the
     * resulting net.sf.saxon.om.Item.
     */

    public String compileToItem(CompilerService compiler, Expression exp) {
        ExtensionFunctionCall expr = (ExtensionFunctionCall)exp;

        final int unique = compiler.getUniqueNumber();

        String resultVar = compileRawCall(expr, unique, compiler);

        // An Item result needs no conversion. Any other type is converted and narrowed by
        // Value.asItem.
        if (Item.class.isAssignableFrom(expr.getReturnClass())) {
            // the extension function returns an Item, so we are ready
            return resultVar;
        } else {
            String resultItem = ("resultItem" + unique);
            JPConverter jp = expr.getResultConverter();
            String itemExp = "Value.asItem(" + jp.compile(resultVar, compiler) + ")";
            compiler.declare(Item.class,
                             resultItem,
                             itemExp,
                             true);
            return resultItem;
        }
    }

}
