/*
 * Generates push code that writes an attribute whose name is computed at run time. The name code
 * comes from ComputedElementCompiler's shared name compiler, called with "attribute" as the kind.
 * The value is an escaped literal when the select expression is an atomic literal, and a compiled
 * character sequence otherwise. Both go into a single outputter attribute call.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.instruct.ComputedAttribute;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.value.AtomicValue;

public class ComputedAttributeCompiler extends PushExpressionCompiler {


    public void compilePush(CompilerService compiler, Expression expr) {
        ComputedAttribute exp = (ComputedAttribute)expr;
        int n = compiler.getUniqueNumber();
        compiler.emitComment("create computed attribute");

        Expression nameExp = exp.getNameExpression();
        Expression namespaceExp = exp.getNamespaceExpression();
        NamespaceResolver resolver = exp.getNamespaceResolver();

        String nameCodeVar = ComputedElementCompiler.compileComputedName(nameExp, namespaceExp,
                                      compiler, n, resolver, "attribute");

        Expression content = exp.getSelect();
        String stringVar;
        if (Literal.isAtomic(content)) {
            stringVar = CompilerService.javaEscape(((AtomicValue)((Literal)content).getValue()).getStringValue());
        } else {
            stringVar = compiler.compileToCharSequence(content);
        }

        // The emitted call always passes zero properties, the xs:untypedAtomic annotation and the
        // expression's location id.
        int properties = 0;

        // the attribute is annotated as xs:untypedAtomic
        compiler.emit(compiler.getOutputterVariableName() + ".attribute(" + nameCodeVar +
                ", " + StandardNames.XS_UNTYPED_ATOMIC + ", " + stringVar + ", " + exp.getLocationId() + ", " + properties + ");");

    }


}
