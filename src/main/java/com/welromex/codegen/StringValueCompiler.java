/*
 * Generates Java source from StringValue constants known at compile time. It produces an inlined
 * boolean for their effective boolean value, an escaped Java literal for their characters, and an
 * expression that rebuilds the value with its type label.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for String values
 */

public class StringValueCompiler extends ValueCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value expr, ReturnAction options) {
        // The result is fixed at compile time: false for a zero-length string, true otherwise,
        // written through the return action.
        compiler.emit(options.output(compiler, (((StringValue)expr).isZeroLength() ? "false" : "true")));
        return options.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, AtomicValue exp) {
        return CompilerService.javaEscape(((StringValue)exp).getStringValue());
    }

    /**
     * Picks the construction by type label: plain xs:string uses makeStringValue and other
     * built-in types use makeRestrictedString with the compiled type. Any other type label builds
     * a plain string and applies copyAsSubType.
     */
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {

        AtomicType type = value.getTypeLabel();
        // One escaped literal serves all three branches below.
        String strVal = CompilerService.javaEscape(((StringValue)value).getStringValue());

        // If type is xs:string, then we can make the value directly

        if (type.equals(BuiltInAtomicType.STRING)) {

            // simplest case
            return "StringValue.makeStringValue("+ strVal + ")";

        } else if (type instanceof BuiltInAtomicType) {

            // string subtypes can be constructed directly
            return "(StringValue)StringValue.makeRestrictedString(" +
                    strVal + ", (BuiltInAtomicType)" +
                    compiler.compileItemType(value.getTypeLabel()) + ", null)";

        } else {

            // construct a string and validate it
            return "(StringValue)StringValue.makeStringValue(" +
                    strVal + ")" +
                    ".copyAsSubType((AtomicType)" +
                    compiler.compileItemType(value.getTypeLabel()) +
                    ")";

        }

    }

}
