package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NumberFn;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.value.Cardinality;

/**
 * Generates code for a call on the number() function. The conversion chosen depends on
 * the static primitive type of the argument.
 */

public class NumberFnCompiler extends SingletonExpressionCompiler {

    /**
     * Class objects are looked up by name on first use and then cached in these fields, so later
     * calls skip the lookup.
     */
    static Class doubleValueClass;
    static Class booleanValueClass;
    static Class atomicValueClass;

    /**
     * Generate code that evaluates the function call to a single DoubleValue
     */

    public String compileToItem(CompilerService compiler, Expression exp0) {
        // The cast assumes the caller only passes NumberFn expressions; any other expression fails
        // with ClassCastException.
        NumberFn exp = (NumberFn)exp0;
        Expression arg = exp.getArguments()[0];
        // The argument is compiled first so that its generated code comes before the declaration
        // of the result variable.
        String invar = compiler.compileToItem(arg);
        String outvar = "nr" + compiler.getUniqueNumber();
        compiler.declare(doubleValueClass == null ? (doubleValueClass = loadClass("net.sf.saxon.value.DoubleValue")) : doubleValueClass, outvar, null, false);
        boolean needCloser = false;
        // When the argument may be empty, the generated code yields NaN for a null item, and every
        // branch below is placed inside the else block opened here.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            compiler.emit("if (" + invar + " == null) {");
            compiler.emit(outvar + " = DoubleValue.NaN;");
            compiler.emit("} else {");
            needCloser = true;
        }
        // The branch is chosen from the static primitive type, so the generated code does no
        // runtime type dispatch when that type is known.
        int type = arg.getItemType(compiler.getTypeHierarchy()).getPrimitiveType();
        // A boolean argument gives 1.0e0 for true and 0.0e0 for false.
        if (type == StandardNames.XS_BOOLEAN) {
            String bv = compiler.cast(invar,
                    booleanValueClass == null ? (booleanValueClass = loadClass("net.sf.saxon.value.BooleanValue")) : booleanValueClass);
            compiler.emit(outvar + " = (" + bv + ".getBooleanValue() ? 1.0e0 : 0.0e0);");
        } else if (type != StandardNames.XS_NUMERIC && type != StandardNames.XS_INTEGER &&
                type != StandardNames.XS_DECIMAL && type != StandardNames.XS_FLOAT) {
            if (type != StandardNames.XS_STRING && type != StandardNames.XS_UNTYPED_ATOMIC) {
                // general case
                compiler.emit(outvar + " = NumberFn.convert(" + compiler.cast(invar,
                    atomicValueClass == null ? (atomicValueClass = loadClass("net.sf.saxon.value.AtomicValue")): atomicValueClass) + ");");
            } else {
                // parse the string value, giving NaN if it is not a number
                compiler.emit("try {");
                // A NumberFormatException from parsing the string value is turned into NaN, so
                // malformed strings never raise an error here.
                compiler.emit(outvar + " = new DoubleValue(Value.stringToNumber(" + invar + ".getStringValueCS()));");
                compiler.emit("} catch (NumberFormatException e) {");
                compiler.emit(outvar + " = DoubleValue.NaN;");
                compiler.emit("}");
            }
        } else {
            compiler.emit(outvar + " = (DoubleValue)" + compiler.cast(invar,
                atomicValueClass == null ? (atomicValueClass = loadClass("net.sf.saxon.value.AtomicValue")): atomicValueClass) +
                ".convert(BuiltInAtomicType.DOUBLE, " + compiler.getContextVariableName() + ");");
        }
        // Closes the else block opened for possibly empty input; it must be emitted only when that
        // block was opened.
        if (needCloser) {
            compiler.emit("}");
        }
        return outvar;
    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError and rethrows any Throwable unchecked,
     * so callers need no throws clause.
     */
    static Class loadClass(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked generic cast lets a checked exception leave without being declared. The return
     * type exists only so callers can write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }
}
