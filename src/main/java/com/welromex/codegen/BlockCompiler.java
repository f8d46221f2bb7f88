package com.welromex.codegen;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.instruct.Block;
import net.sf.saxon.instruct.BlockIterator;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compiles a sequence constructor (Block) in push mode, as an in-memory value, or as a
 * BlockIterator over its children.
 */
public class BlockCompiler extends PushExpressionCompiler {

    /**
     * Compile code to perform a sequence constructor in push mode. A sequence constructor
     * is a set of instructions whose results are appended together; each child instruction
     * is compiled in turn, in order.
     */

    public void compilePush(final CompilerService compiler, Expression exp) {

        Block block = (Block)exp;
        Expression[] children = block.getChildren();

        // Children must be compiled in order, because their outputs are appended in this order.
        for (int c=0; c<children.length; c++) {
            compiler.compilePush(children[c]);
        }
    }

    /**
     * Evaluate as an Expression that returns a Value (not necessarily in memory)
     */

    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        int n = compiler.getUniqueNumber();
        final String listVar = "list" + n;
        // The list collects every item in order. 50 is only an initial capacity.
        compiler.declare(List.class, listVar, "new ArrayList(50)", true);

        final LoopAction action = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemVar) {
                compiler.emit(listVar + ".add(" + itemVar + ");");
            }
        };

        compiler.compileAsLoop(expr, action);

        // This returns an expression string, not a variable name. Each use creates a new
        // SequenceExtent over the list.
        return "new SequenceExtent(" + listVar + ")";
    }


    /**
     * Create an iterator over the instances of a sequence
     */

    public String compileToIterator(CompilerService compiler, Expression expr) {

        int n = compiler.getUniqueNumber();
        Expression[] childExpressions = ((Block)expr).getChildren();

        // Create an array of (compiled) SequenceIterable objects, one for each child expression

        String arrayVar = "block" + n;
        // Any closures for multi-item children are emitted while the array text is built. This
        // must happen before the array declaration that refers to them.
        FastStringBuffer buff = makeIterableArray(childExpressions, compiler);

        // Declare the array of SequenceIterable objects to store the compiled child expressions

        compiler.declare(SequenceIterable[].class, arrayVar, buff.toString(), true);

        // Create the BlockIterator
        String iterVar = "blockIterator" + n;

        // The iterator gets the current context variable and passes it to each child's iterate
        // call.
        compiler.declare(
                BlockIterator.class,
                iterVar,
                "new BlockIterator(" + arrayVar + ", " + compiler.getContextVariableName() + ")",
                true);
        return iterVar;

    }

    /**
     * Make the array of clauses represented in the form {clause1, clause2, ...., clauseN}
     * @param childExpressions the clauses
     * @param compiler the generation context
     * @return the textual form of the array
     */

    private FastStringBuffer makeIterableArray(Expression[] childExpressions, CompilerService compiler) {
        TypeHierarchy th = compiler.getTypeHierarchy();

        List vars = new ArrayList(childExpressions.length);

        // One number is shared by all closures in this block, and the child index tells them
        // apart. For example, n=7 gives seq7_0, seq7_3.
        int n = compiler.getUniqueNumber();

        // Compile the complex child expressions as separate functions, one function for each child.

        for (int i=0; i<childExpressions.length; i++) {
            Expression exp = childExpressions[i];
            // The cases run from cheapest to most general: an atomic literal, a single atomic
            // item, at most one item, and finally a closure for sequences that may hold many
            // items.
            if (Literal.isAtomic(exp)) {
                // create an atomic value literal
                AtomicValue av = (AtomicValue)((Literal)exp).getValue();
                ValueCompiler avc = compiler.getValueCompiler(av);
                vars.add(avc.compileToItem(compiler, av));
            } else if (exp.getCardinality() == StaticProperty.EXACTLY_ONE && th.isSubType(exp.getItemType(th), BuiltInAtomicType.ANY_ATOMIC)) {
                vars.add(compiler.cast(compiler.compileToItem(exp), AtomicValue.class));
            } else if (!Cardinality.allowsMany(exp.getCardinality())) {
                // create a Value object on the stack
                vars.add("Value.fromItem(" + compiler.compileToItem(exp) + ")");
            } else {
                // Define an anonymous class (a closure) representing the clause as a sequence construction function
                // The declaration is generated at this point
                String v = "seq" + n + "_" + i;
                String contextVar = "context" + n;
                vars.add(v);
                // The closure is declared at this point, so it appears before the array that lists
                // it.
                compiler.emit("SequenceIterable " + v + " = new SequenceIterable() {");
                compiler.emit("public SequenceIterator iterate(final XPathContext " + contextVar + ") throws XPathException {");
                // Code compiled inside the closure must use the closure's own context parameter.
                // The push comes before compiling and the pop after, which restores the outer
                // context.
                compiler.pushContextVariable(contextVar);
                String s = compiler.compileToIterator(exp);
                compiler.emit("return " + s + ";");
                compiler.popContextVariable();
                compiler.emit("}");
                compiler.emit("};");
            }
        }

        // Create the array of steps

        FastStringBuffer buff = new FastStringBuffer(100);
        // This builds initializer text such as {seq7_0, Value.fromItem(x), seq7_2}.
        buff.append("{");
        // At least one child is required. With none, vars.get(0) throws IndexOutOfBoundsException.
        buff.append((String)vars.get(0));
        for (int i=1; i<childExpressions.length; i++) {
            buff.append(", ");
            buff.append((String)vars.get(i));
        }
        buff.append("}");
        return buff;
    }
}
