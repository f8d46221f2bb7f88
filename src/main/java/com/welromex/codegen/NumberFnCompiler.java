package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NumberFn;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;

/**
 * Generates code for a call on the number() function. The conversion chosen depends on
 * the static primitive type of the argument.
 */

public class NumberFnCompiler extends SingletonExpressionCompiler {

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
        compiler.declare(DoubleValue.class, outvar, null, false);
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
                    BooleanValue.class);
            compiler.emit(outvar + " = (" + bv + ".getBooleanValue() ? 1.0e0 : 0.0e0);");
        } else if (type != StandardNames.XS_NUMERIC && type != StandardNames.XS_INTEGER &&
                type != StandardNames.XS_DECIMAL && type != StandardNames.XS_FLOAT) {
            if (type != StandardNames.XS_STRING && type != StandardNames.XS_UNTYPED_ATOMIC) {
                // general case
                compiler.emit(outvar + " = NumberFn.convert(" + compiler.cast(invar,
                    AtomicValue.class) + ");");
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
                AtomicValue.class) +
                ".convert(BuiltInAtomicType.DOUBLE, " + compiler.getContextVariableName() + ");");
        }
        // Closes the else block opened for possibly empty input; it must be emitted only when that
        // block was opened.
        if (needCloser) {
            compiler.emit("}");
        }
        return outvar;
    }

}
