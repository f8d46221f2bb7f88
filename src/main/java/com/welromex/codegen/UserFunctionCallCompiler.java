/*
 * Generates Java source for calls to Saxon user functions, turning one UserFunctionCall into
 * statements emitted through a CompilerService. Each public entry point first checks for a
 * recursive tail call, which is compiled as assignments to the function's parameter variables plus
 * a doTailCall flag rather than a real call. Otherwise it asks the compiler for the callee's
 * evaluation mode and adapts the call's result to the shape the caller wants: iterator, item,
 * pushed output or value. compileCall and compileTailCall convert arguments the same way, by
 * static cardinality and then by evaluation mode or declared type. The emitted call passes the
 * converted arguments in order, followed by the current context variable.
 */
package com.welromex.codegen;

import com.welromex.deploy.CompiledClosure;
import com.welromex.deploy.CompiledMemoClosure;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Each compileTo... method returns the name or text of a Java expression that holds the call's
 * result in the generated code, and emits any statements it needs first. Cases it does not handle
 * itself go to SequenceExpressionCompiler.
 */
public class UserFunctionCallCompiler extends SequenceExpressionCompiler {

    public UserFunctionCallCompiler() {
    }

    // Function evaluation modes: MAKE_CLOSURE = the compiled method returns a SequenceIterator,
    // CALL_EVALUATE_ITEM = it returns an Item, ITERATE_AND_MATERIALIZE = it returns a
    // ValueRepresentation, PROCESS = it pushes to the outputter.
    public String compileToIterator(CompilerService compiler, Expression expr) {
        // The cast throws ClassCastException if this compiler is used for any expression other
        // than a user function call.
        UserFunctionCall exp = (UserFunctionCall)expr;
        // A tail call produces no result value, so null is returned in place of a variable name.
        if (exp.isRecursiveTailCall()) {
            compileTailCall(compiler, exp);
            return null;
        } else {
            // n keeps resultN unique. compileCall draws its own number, so a call can yield
            // result7 here and value8 inside compileCall.
            int n = compiler.getUniqueNumber();
            String resultVar = "result" + n;
            int mode = compiler.getFunctionEvaluationMode(exp.getFunction());
            switch (mode) {
                case ExpressionTool.MAKE_CLOSURE:
                    // The compiled method already returns a SequenceIterator, so compileCall's
                    // variable is returned unwrapped.
                    return compileCall(compiler, exp, SequenceIterator.class);
                case ExpressionTool.PROCESS:
                    // In PROCESS mode the function pushes to an outputter, so a temporary outputter is
                    // set up and made current for the call. The context and outputter are then
                    // popped and the outputter closed before iterate() is read. Changing this
                    // order would read an unfinished result.
                    String outVar = PushExpressionCompiler.prepareToPush(n, compiler, exp, null);
                    compileCall(compiler, exp, null);
                    compiler.popContextVariable();
                    compiler.popOutputterVariable();
                    compiler.emit(outVar + ".close();");
                    return compiler.declare(SequenceIterator.class,
                            resultVar, outVar + ".iterate()", true);
                case ExpressionTool.CALL_EVALUATE_ITEM:
                    // The single item from the call is turned into a one-item iterator so callers
                    // of this method always get a SequenceIterator.
                    String itemVar = compileCall(compiler, exp, Item.class);
                    compiler.declare(SequenceIterator.class,
                            resultVar, "SingletonIterator.makeIterator(" + itemVar + ")", true);
                    return resultVar;
                case ExpressionTool.ITERATE_AND_MATERIALIZE:
                    // The materialized value is turned back into an iterator with
                    // Value.asIterator.
                    String valVar = compileCall(compiler, exp, ValueRepresentation.class);
                    compiler.declare(SequenceIterator.class,
                            resultVar, "Value.asIterator(" + valVar + ")", true);
                    return resultVar;
                default:
                    // This is thrown while the Java source is being generated, not when it runs,
                    // and it carries no message.
                    throw new IllegalArgumentException();
            }
        }
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        UserFunctionCall exp = (UserFunctionCall)expr;
        if (exp.isRecursiveTailCall()) {
            compileTailCall(compiler, exp);
            return null;
        } else {
            // Only the callee's mode is consulted. The argument modes matter only inside
            // compileCall.
            int mode = compiler.getFunctionEvaluationMode(exp.getFunction());
            if (mode == ExpressionTool.CALL_EVALUATE_ITEM) {
                return compileCall(compiler, exp, Item.class);
            } else {
                // CALL_EVALUATE_ITEM is the only mode that yields an Item directly. Any other mode uses the
                // general sequence-to-item path of the superclass.
                return super.compileToItem(compiler, expr);
            }
        }
    }

    public void compilePush(CompilerService compiler, Expression expr) {
        UserFunctionCall exp = (UserFunctionCall)expr;
        if (exp.isRecursiveTailCall()) {
            compileTailCall(compiler, exp);
            return;
        }
        // n names both the result iterator and the loop's item variable, for example result7 and
        // item7, so nested pushes in the same method do not clash.
        final int n = compiler.getUniqueNumber();
        String resultVar = "result" + n;
        int mode = compiler.getFunctionEvaluationMode(exp.getFunction());
        // ITERATE_AND_MATERIALIZE and MAKE_CLOSURE yield a sequence, which is copied item by item
        // to the current outputter until next() returns null. CALL_EVALUATE_ITEM appends a single
        // item, and PROCESS has already written to the outputter during the call itself.
        if (mode == ExpressionTool.ITERATE_AND_MATERIALIZE) {
            String valVar = compileCall(compiler, exp, ValueRepresentation.class);
            compiler.declare(SequenceIterator.class,
                    resultVar, "Value.asIterator(" + valVar + ")", true);
            // The emitted loop reads the iterator to its end and appends each item to the current
            // outputter. The 0 and NodeInfo.ALL_NAMESPACES are passed on unchanged to each append.
            compiler.emit("while (true) {");
            compiler.declare(Item.class,
                    "item" + n, resultVar + ".next()", true);
            compiler.emit("if (item" + n + "== null) break;");
            compiler.emit(compiler.getOutputterVariableName() + ".append(item" + n + ", 0, NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        } else if (mode == ExpressionTool.MAKE_CLOSURE) {
            // Here the call result is already the iterator, so no Value.asIterator step is needed
            // before the loop.
            String iterVar = compileCall(compiler, exp, SequenceIterator.class);
            String itemVar = "item" + n;
            compiler.emit("while (true) {");
            compiler.declare(Item.class,
                    itemVar, iterVar + ".next()", true);
            compiler.emit("if (" + itemVar + "== null) break;");
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + itemVar + ", 0, NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        } else if (mode == ExpressionTool.CALL_EVALUATE_ITEM) {
            String itemVar = compileCall(compiler, exp, Item.class);
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + itemVar + ", 0, NodeInfo.ALL_NAMESPACES);");
        } else if (mode == ExpressionTool.PROCESS) {
            // With a null result class the call is emitted as a bare statement, and the returned
            // variable name is never declared, so it is discarded.
            compileCall(compiler, exp, null);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        UserFunctionCall exp = (UserFunctionCall)expr;
        if (exp.isRecursiveTailCall()) {
            compileTailCall(compiler, exp);
            return null;
        } else {
            int mode = compiler.getFunctionEvaluationMode(exp.getFunction());
            if (mode == ExpressionTool.ITERATE_AND_MATERIALIZE) {
                return compileCall(compiler, exp, ValueRepresentation.class);

            } else if (mode == ExpressionTool.MAKE_CLOSURE) {
                // The call's static primitive type and cardinality are read now and written into
                // the generated source as integer literals.
                int type = exp.getItemType(compiler.getTypeHierarchy()).getPrimitiveType();
                int card = exp.getCardinality();
                // compileCall emits the declaration of the iterator variable first. Only the
                // constructor expression is returned, so it is evaluated wherever the caller
                // places it.
                return "new CompiledMemoClosure(" +
                        compileCall(compiler, exp, SequenceIterator.class) +
                        ", " + type + ", " + card + ")";
            } else if (mode == ExpressionTool.CALL_EVALUATE_ITEM) {
                // CALL_EVALUATE_ITEM reuses the item path, relying on the generated Item being usable wherever
                // a ValueRepresentation is expected.
                return compileToItem(compiler, exp);
            } else if (mode == ExpressionTool.PROCESS) {
                // PROCESS writes to an outputter and has no direct value form, so the superclass's
                // general path is used.
                return super.compileToValueRepresentation(compiler, exp);
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Converts each argument into a Java expression string, then emits a call to the method the
     * compiler assigned to the function, with the context variable as the final argument.
     * resultClass sets the declared type of the result variable. When it is null, the call is
     * emitted as a statement and the returned name stays undeclared.
     */
    private String compileCall(CompilerService compiler, UserFunctionCall exp, Class resultClass) {
        // This unique number also names the per-argument temporaries valueN_a, so they cannot
        // collide with the caller's resultN.
        int n = compiler.getUniqueNumber();
        String resultVar = "value" + n;

        // compile the arguments as Java expressions.

        UserFunction fn = exp.getFunction();
        String methodName = compiler.getMethodName(fn);

        Expression[] arguments = exp.getArguments();
        int[] argumentEvaluationModes = exp.getArgumentEvaluationModes();
        // Holds one Java expression string per argument, in argument order, and is read back by
        // position when the call text is built.
        List argumentNames = new ArrayList();

        TypeHierarchy th = compiler.getTypeHierarchy();
        for (int a=0; a<exp.getNumberOfArguments(); a++) {
            // refs counts how often the matching parameter is referenced in the function body.
            // Parameter definitions and arguments share the same index.
            int refs = fn.getParameterDefinitions()[a].getReferenceCount();
            // Arguments are split three ways by static cardinality: may hold many items, zero or
            // one item, or exactly one item.
            if (Cardinality.allowsMany(arguments[a].getCardinality())) {
                int mode = argumentEvaluationModes[a];
                // An argument with evaluation mode NO_EVALUATION_NEEDED that is a Literal is treated
                // as EVALUATE_AND_MATERIALIZE_VARIABLE, so its value is built from an iterator. Only a
                // non-literal NO_EVALUATION_NEEDED argument falls through to the empty-sequence case.
                if (mode == ExpressionTool.NO_EVALUATION_NEEDED && arguments[a] instanceof Literal) {
                    mode = ExpressionTool.EVALUATE_AND_MATERIALIZE_VARIABLE;
                }
                switch (mode) {
                    case ExpressionTool.EVALUATE_VARIABLE:
                        // A local variable passed to a parameter that is read more than once is
                        // wrapped in CompiledMemoClosure when the compiler knows it holds a
                        // CompiledClosure that is not already a memo closure. A parameter read
                        // once, or any other argument, takes the ordinary value path.
                        if (refs>1 && arguments[a] instanceof LocalVariableReference) {
                            String variableName = compiler.getXPathVariableName(((LocalVariableReference)arguments[a]).getSlotNumber());
                            if (compiler.isInstance(variableName, CompiledClosure.class) &&
                                    !compiler.isInstance(variableName, CompiledMemoClosure.class)) {
                                argumentNames.add("new CompiledMemoClosure(" + variableName + ")");
                            } else {
                                argumentNames.add(compiler.compileToValueRepresentation(arguments[a]));
                            }
                        } else {
                            argumentNames.add(compiler.compileToValueRepresentation(arguments[a]));
                        }
                        break;
                    case ExpressionTool.CALL_EVALUATE_ITEM:
                        String itemVar = compiler.compileToItem(arguments[a]);
                        argumentNames.add(itemVar);
                        break;
                    case ExpressionTool.NO_EVALUATION_NEEDED:
                    case ExpressionTool.RETURN_EMPTY_SEQUENCE:
                        // Both modes pass the shared empty sequence and do not compile the
                        // argument expression at all.
                        argumentNames.add("EmptySequence.getInstance()");
                        break;
                    case ExpressionTool.ITERATE_AND_MATERIALIZE:
                        String iterVar = compiler.compileToIterator(arguments[a]);
                        // The iterator is fully read into a SequenceExtent before the call, so the
                        // callee receives a materialized value.
                        argumentNames.add("SequenceExtent.makeSequenceExtent(" + iterVar + ")");
                        break;
                    case ExpressionTool.UNDECIDED:
                    case ExpressionTool.EVALUATE_AND_MATERIALIZE_VARIABLE:
                    case ExpressionTool.PROCESS:
                    case ExpressionTool.LAZY_TAIL_EXPRESSION:
                    case ExpressionTool.SHARED_APPEND_EXPRESSION: {
                        // All these modes are handled like ITERATE_AND_MATERIALIZE: iterate, then
                        // materialize.
                        String tempIterVar = compiler.compileToIterator(arguments[a]);
                        argumentNames.add("SequenceExtent.makeSequenceExtent(" + tempIterVar + ")");
                        break;
                    }
                    case ExpressionTool.MAKE_INDEXED_VARIABLE:
                        String ci = compiler.compileToIterator(arguments[a]);
                        // The argument's iterator is wrapped in an IndexedValue instead of being
                        // passed as a plain extent.
                        argumentNames.add("new IndexedValue(" + ci + ")");
                        break;
                    case ExpressionTool.MAKE_CLOSURE:
                        // Type and cardinality become decimal text in the source. For an iterator
                        // variable iter5 this emits new CompiledClosure(iter5,T,C), with T and C
                        // as integers.
                        String type = arguments[a].getItemType(th).getPrimitiveType() + "";
                        String card = arguments[a].getCardinality() + "";
                        String iter = compiler.compileToIterator(arguments[a]);
                        argumentNames.add("new CompiledClosure(" + iter + "," + type + "," + card + ")");
                        break;
                    case ExpressionTool.MAKE_MEMO_CLOSURE:
                    case ExpressionTool.MAKE_SINGLETON_CLOSURE:
                        String typev = arguments[a].getItemType(th).getPrimitiveType() + "";
                        String cardv = arguments[a].getCardinality() + "";
                        String iterv = compiler.compileToIterator(arguments[a]);
                        argumentNames.add("new CompiledMemoClosure(" + iterv + "," + typev + "," + cardv + ")");
                        break;
                    default:
                        // The message shows the mode as the function call reported it, before any
                        // Literal remapping.
                        throw new IllegalArgumentException("Unknown expression evaluation mode " + argumentEvaluationModes[a]);
                }
            } else if (Cardinality.allowsZero(arguments[a].getCardinality())) {
                // compileToItem may yield null for an empty argument. The conditional swaps that
                // for the empty sequence, so the callee gets a ValueRepresentation and never null.
                // If item4 is null at run time, value9_1 becomes EmptySequence.getInstance().
                String var = compiler.compileToItem(arguments[a]);
                String valueVar = "value" + n + "_" + a;
                compiler.declare( ValueRepresentation.class, valueVar,
                        "(" + var + " == null ? EmptySequence.getInstance() : (ValueRepresentation)" + var + ")", true);
                argumentNames.add(valueVar);
            } else {
                String var = compiler.compileToItem(arguments[a]);
                // Exactly-one arguments are cast according to the parameter's declared primary
                // type. Node types are cast to NodeInfo and atomic types to AtomicValue, and
                // anything wider, such as item(), is passed uncast.
                ItemType type = fn.getArgumentType(a).getPrimaryType();
                if (compiler.getTypeHierarchy().isSubType(type, AnyNodeTest.getInstance())) {
                    argumentNames.add(compiler.cast(var, NodeInfo.class));
                } else if (compiler.getTypeHierarchy().isSubType(type, BuiltInAtomicType.ANY_ATOMIC)) {
                    argumentNames.add(compiler.cast(var, AtomicValue.class));
                } else {
                    argumentNames.add(var);
                }
            }
        }

        // Each argument is followed by ", ", so the context variable can be appended last with no
        // special case. Two arguments a and b give fn(a, b, context), and no arguments give
        // fn(context).
        FastStringBuffer sb = new FastStringBuffer(80);
        for (int a=0; a<exp.getNumberOfArguments(); a++) {
            sb.append((String)argumentNames.get(a));
            sb.append(", ");
        }
        // A comment naming the function is written into the generated source just before the call.
        compiler.emitComment("call " + exp.getDisplayName());
        if (resultClass == null) {
            compiler.emit(methodName + "(" + sb + compiler.getContextVariableName() + ");");
        } else {
            compiler.declare(resultClass, resultVar, methodName + "(" + sb + compiler.getContextVariableName() + ")", true);
        }
        return resultVar;
    }

    /**
     * Compiles a self-recursive call in tail position by assigning each converted argument to the
     * matching parameter variable of the current generated method, then setting doTailCall to
     * true. No call is emitted. The conversion follows compileCall, except where the switch below
     * differs.
     */
    private String compileTailCall(CompilerService compiler, UserFunctionCall exp) {
        UserFunction fn = exp.getFunction();
        Expression[] arguments = exp.getArguments();
        int[] argumentEvaluationModes = exp.getArgumentEvaluationModes();

        TypeHierarchy th = compiler.getTypeHierarchy();

        for (int a=0; a<exp.getNumberOfArguments(); a++) {
            // Parameter a is looked up by slot number a. A name ending in Final has that
            // five-character suffix removed, so pFinal is assigned as p.
            String argName = compiler.getXPathVariableName(a);
            if (argName.endsWith("Final")) {
                argName = argName.substring(0, argName.length()-5);
            }
            int refs = fn.getParameterDefinitions()[a].getReferenceCount();
            if (Cardinality.allowsMany(arguments[a].getCardinality())) {
                int mode = argumentEvaluationModes[a];
                // As in an ordinary call, a Literal with NO_EVALUATION_NEEDED is built from an iterator.
                if (mode == ExpressionTool.NO_EVALUATION_NEEDED && arguments[a] instanceof Literal) {
                    mode = ExpressionTool.EVALUATE_AND_MATERIALIZE_VARIABLE;
                }
                switch (mode) {
                    case ExpressionTool.EVALUATE_VARIABLE:
                        if (refs>1 && arguments[a] instanceof LocalVariableReference) {
                            String variableName = compiler.getXPathVariableName(((LocalVariableReference)arguments[a]).getSlotNumber());
                            if (compiler.isInstance(variableName, CompiledClosure.class) &&
                                    !compiler.isInstance(variableName, CompiledMemoClosure.class)) {
                                compiler.assign(argName, "new CompiledMemoClosure(" + variableName + ")");
                            } else {
                                compiler.assign(argName, compiler.compileToValueRepresentation(arguments[a]));
                            }
                        } else {
                            compiler.assign(argName, compiler.compileToValueRepresentation(arguments[a]));
                        }
                        break;
                    case ExpressionTool.CALL_EVALUATE_ITEM:
                        String itemVar = compiler.compileToItem(arguments[a]);
                        compiler.assign(argName, itemVar);
                        break;
                    // In a tail call, a non-literal NO_EVALUATION_NEEDED assigns null and
                    // RETURN_EMPTY_SEQUENCE assigns the empty sequence. In an ordinary call
                    // (compileCall), both pass EmptySequence.
                    case ExpressionTool.NO_EVALUATION_NEEDED:
                        compiler.assign(argName, "null");
                        break;
                    case ExpressionTool.RETURN_EMPTY_SEQUENCE:
                        compiler.assign(argName, "EmptySequence.getInstance()");
                        break;
                    case ExpressionTool.UNDECIDED:
                    case ExpressionTool.EVALUATE_AND_MATERIALIZE_VARIABLE:
                    // ITERATE_AND_MATERIALIZE shares this branch here. MAKE_INDEXED_VARIABLE has
                    // no case in this switch, so it reaches the default and throws.
                    case ExpressionTool.ITERATE_AND_MATERIALIZE:
                    case ExpressionTool.PROCESS:
                    case ExpressionTool.LAZY_TAIL_EXPRESSION:
                    case ExpressionTool.SHARED_APPEND_EXPRESSION:
                        String iterVar = compiler.compileToIterator(arguments[a]);
                        compiler.assign(argName, "SequenceExtent.makeSequenceExtent(" + iterVar + ")");
                        break;
                    case ExpressionTool.MAKE_CLOSURE:
                        String type = arguments[a].getItemType(th).getPrimitiveType() + "";
                        String card = arguments[a].getCardinality() + "";
                        String iter = compiler.compileToIterator(arguments[a]);
                        compiler.assign(argName, "new CompiledClosure(" + iter + "," + type + "," + card + ")");
                        break;
                    case ExpressionTool.MAKE_MEMO_CLOSURE:
                    case ExpressionTool.MAKE_SINGLETON_CLOSURE:
                        String typev = arguments[a].getItemType(th).getPrimitiveType() + "";
                        String cardv = arguments[a].getCardinality() + "";
                        String iterv = compiler.compileToIterator(arguments[a]);
                        compiler.assign(argName, "new CompiledMemoClosure(" + iterv + "," + typev + "," + cardv + ")");
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown expression evaluation mode " + argumentEvaluationModes[a]);
                }
            } else if (Cardinality.allowsZero(arguments[a].getCardinality())) {
                String var = compiler.compileToItem(arguments[a]);
                // As in compileCall, an empty optional argument becomes the empty sequence, but
                // here it is assigned straight to the parameter with no temporary variable.
                compiler.assign(argName, "(" + var + " == null ? EmptySequence.getInstance() : (ValueRepresentation)" + var + ")");
            } else {
                String var = compiler.compileToItem(arguments[a]);
                ItemType type = fn.getArgumentType(a).getPrimaryType();
                if (compiler.getTypeHierarchy().isSubType(type, AnyNodeTest.getInstance())) {
                    compiler.assign(argName, compiler.cast(var, NodeInfo.class));
                } else if (compiler.getTypeHierarchy().isSubType(type, BuiltInAtomicType.ANY_ATOMIC)) {
                    compiler.assign(argName, compiler.cast(var, AtomicValue.class));
                } else {
                    compiler.assign(argName, var);
                }
            }
        }
        // The flag is set only after every parameter has been reassigned, so all argument values
        // are in place when it is seen.
        compiler.assign("doTailCall", "true");
        compiler.emitComment("tail call " + exp.getDisplayName());
        // The string "null" is returned, but all public callers ignore it and return their own
        // null.
        return "null";
    }
}
