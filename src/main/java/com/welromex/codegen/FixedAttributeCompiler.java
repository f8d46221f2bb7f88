/*
 * Generates push code that writes one attribute with a fixed name to the current outputter. The
 * attribute's value is either inlined from an atomic literal or computed at run time as a
 * CharSequence. The type annotation depends on the validation mode.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.instruct.FixedAttribute;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.value.AtomicValue;

/**
 * Compiler for the instruction FixedAttribute, which in the interpreter is implemented
 * using the class FixedAttribute
 */
public class FixedAttributeCompiler extends PushExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expr) {
        FixedAttribute exp = (FixedAttribute)expr;
        // The name is evaluated once at compile time, with a null context, and its name code is
        // then declared for the generated code.
        int nameCode = exp.evaluateNameCode(null);
        int validation = exp.getValidationAction();
        // PRESERVE annotates the attribute as xs:anyType, and every other mode annotates it as
        // xs:untypedAtomic.
        int typeCode = (validation == Validation.PRESERVE ? StandardNames.XS_ANY_TYPE : StandardNames.XS_UNTYPED_ATOMIC);
        compiler.emitComment("create attribute " + compiler.getNamePool().getDisplayName(nameCode));

        Expression content = exp.getSelect();
        String stringVar;
        if (Literal.isAtomic(content)) {
            // For an atomic literal, the value's string becomes an escaped Java string literal, so
            // no evaluation code is emitted.
            stringVar = CompilerService.javaEscape(((AtomicValue)((Literal)content).getValue()).getStringValue());
        } else {
            stringVar = compiler.compileToCharSequence(content);
        }

        final int properties = 0;
        final String jname = compiler.declareNameCode(nameCode);
        String jtype;
        // A type code below 1024 is written as a plain number; otherwise the declared name code is
        // masked with NamePool.FP_MASK when the generated code runs.
        if (typeCode < 1024) {
            jtype = typeCode + "";
        } else {
            jtype = compiler.declareNameCode(typeCode) + " & NamePool.FP_MASK";
        }
        compiler.emit(compiler.getOutputterVariableName() + ".attribute(" + jname + ", " + jtype + ", " + stringVar + ", " + exp.getLocationId() + ", " + properties + ");");
    }
}
