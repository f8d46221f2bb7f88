package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compile code to evaluate union, intersect, and except expressions
 */
public class VennExpressionCompiler extends SequenceExpressionCompiler {
    /**
     * Compile an expression so that it returns a SequenceIterator in Java
     *
     * @param compiler the CompilerService
     * @param expr     the expression to be evaluated
     * @return the name of a Java variable containing the result
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {

        VennExpression exp = (VennExpression) expr;
        int n = compiler.getUniqueNumber();
        String var = "s" + n;
        Expression[] operands = exp.getOperands();

        int operator = exp.getOperator();
        // Each operand is made to deliver nodes in global document order, since all three
        // enumerations merge two sorted streams using GlobalOrderComparer.
        String op0 = compiler.compileToIterator(operands[0]);

        // An operand lacking the ORDERED_NODESET special property is wrapped in a
        // DocumentOrderIterator before being combined.

        if ((operands[0].getSpecialProperties() & StaticProperty.ORDERED_NODESET) == 0) {
            // The names s0b and s1b carry n, so they cannot clash with other expressions in the
            // same generated method.
            String op0b = "s0b" + n;
            compiler.declare(SequenceIterator.class, op0b, "new DocumentOrderIterator("+op0+", GlobalOrderComparer.getInstance())", true);
            op0 = op0b;
        }
        String op1 = compiler.compileToIterator(operands[1]);
        if ((operands[1].getSpecialProperties() & StaticProperty.ORDERED_NODESET) == 0) {
            String op1b = "s1b" + n;
            compiler.declare(SequenceIterator.class, op1b, "new DocumentOrderIterator("+op1+", GlobalOrderComparer.getInstance())", true);
            op1 = op1b;
        }

        // Any operator other than union, intersect and except declares nothing, yet var is still returned.
        switch (operator) {
            case Token.UNION:
                compiler.declare(SequenceIterator.class, var,
                        "new UnionEnumeration(" + op0 + ", " + op1 + ", " +
                                "GlobalOrderComparer.getInstance())", true);
                break;
            case Token.INTERSECT:
                compiler.declare(SequenceIterator.class, var,
                        "new IntersectionEnumeration(" + op0 + ", " + op1 + ", " +
                                "GlobalOrderComparer.getInstance())", true);
                break;
            case Token.EXCEPT:
                compiler.declare(SequenceIterator.class, var,
                        "new DifferenceEnumeration(" + op0 + ", " + op1 + ", " +
                                "GlobalOrderComparer.getInstance())", true);
                break;
        }
        return var;
    }
}
