/*
 * Chooses the code generator for each node of a query's expression tree. Two static tables, filled
 * once when the class is loaded, map a fully qualified class name to one shared compiler instance:
 * one table holds expressions, the other constant values. Both map methods pass the run-time class
 * of their argument to lookup. lookup tries that class's name and then each superclass's name in
 * turn, so a subclass with no entry of its own is compiled by its nearest registered ancestor's
 * compiler. Each compiler instance is reused for every expression or value it is found for, in
 * every compilation.
 */
package com.welromex.codegen;

import java.util.HashMap;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.value.Value;

/**
 * Maps each class of expression and value in the expression tree to the compiler that
 * generates Java code for it. A class with no compiler of its own uses the compiler of its
 * nearest superclass that has one.
 */

public class ExpressionClassMapper {

    /**
     * Keys are class names as Strings, not Class objects, so a registration needs only the name
     * and never loads the class it names. Values are raw Objects that the map methods cast back.
     * HashMap rounds the requested capacity of 150 up to 256, whose resize threshold of 192 leaves
     * room for the 118 entries below without rehashing.
     */
    private static HashMap expressions = new HashMap(150);
    /**
     * Holds 27 entries; the capacity of 40 is rounded up to 64, with a resize threshold of 48.
     */
    private static HashMap values = new HashMap(40);

    static {
        // Each key must equal exactly what Class.getName() returns for the class, or lookup never
        // matches it. A class whose name is not found falls through to its superclass's entry, or
        // to null if no ancestor has one. A second put with the same key would replace the first
        // compiler silently.
        expressions.put("net.sf.saxon.functions.Adjust", new AdjustCompiler());
        expressions.put("net.sf.saxon.functions.Aggregate", new AggregateCompiler());
        expressions.put("net.sf.saxon.expr.ArithmeticExpression", new ArithmeticCompiler());
        expressions.put("net.sf.saxon.expr.AtomicSequenceConverter", new AtomicSequenceConverterCompiler());
        expressions.put("net.sf.saxon.expr.Atomizer", new AtomizerCompiler());
        expressions.put("net.sf.saxon.expr.AxisExpression", new AxisExpressionCompiler());
        expressions.put("net.sf.saxon.functions.BaseURI", new BaseURICompiler());
        expressions.put("net.sf.saxon.instruct.Block", new BlockCompiler());
        expressions.put("net.sf.saxon.expr.BooleanExpression", new BooleanExpressionCompiler());
        expressions.put("net.sf.saxon.functions.BooleanFn", new BooleanFnCompiler());
        expressions.put("net.sf.saxon.expr.CardinalityChecker", new CardinalityCheckerCompiler());
        expressions.put("net.sf.saxon.expr.CastExpression", new CastExpressionCompiler());
        expressions.put("net.sf.saxon.expr.CastableExpression", new CastableExpressionCompiler());
        expressions.put("net.sf.saxon.instruct.Choose", new ChooseCompiler());
        expressions.put("net.sf.saxon.functions.CodepointEqual", new CodepointEqualCompiler());
        expressions.put("net.sf.saxon.functions.CodepointsToString", new CodepointsToStringCompiler());
        expressions.put("net.sf.saxon.functions.Collection", new CollectionCompiler());
        expressions.put("net.sf.saxon.instruct.Comment", new CommentCompiler());
        expressions.put("net.sf.saxon.functions.Compare", new CompareCompiler());
        expressions.put("net.sf.saxon.expr.CompareToIntegerConstant", new CompareToIntegerConstantCompiler());
        expressions.put("net.sf.saxon.functions.Component", new ComponentCompiler());
        expressions.put("net.sf.saxon.instruct.ComputedAttribute", new ComputedAttributeCompiler());
        expressions.put("net.sf.saxon.instruct.ComputedElement", new ComputedElementCompiler());
        expressions.put("net.sf.saxon.functions.Concat", new ConcatCompiler());
        expressions.put("net.sf.saxon.sort.ConditionalSorter", new ConditionalSorterCompiler());
        expressions.put("net.sf.saxon.functions.Contains", new ContainsCompiler());
        expressions.put("net.sf.saxon.expr.ContextItemExpression", new ContextItemCompiler());
        expressions.put("net.sf.saxon.instruct.CopyOf", new CopyOfCompiler());
        expressions.put("net.sf.saxon.functions.CurrentDateTime", new CurrentDateTimeCompiler());
        expressions.put("net.sf.saxon.functions.DateTimeConstructor", new DateTimeConstructorCompiler());
        expressions.put("net.sf.saxon.functions.DeepEqual", new DeepEqualCompiler());
        expressions.put("net.sf.saxon.functions.DistinctValues", new DistinctValuesCompiler());
        expressions.put("net.sf.saxon.functions.DocAvailable", new DocAvailableCompiler());
        expressions.put("net.sf.saxon.functions.Doc", new DocCompiler());
        expressions.put("net.sf.saxon.instruct.DocumentInstr", new DocumentInstrCompiler());
        expressions.put("net.sf.saxon.sort.DocumentSorter", new DocumentSorterCompiler());
        expressions.put("net.sf.saxon.functions.Error", new ErrorCompiler());
        expressions.put("net.sf.saxon.expr.ErrorExpression", new ErrorExpressionCompiler());
        expressions.put("net.sf.saxon.functions.EscapeURI", new EscapeURICompiler());
        expressions.put("net.sf.saxon.functions.Existence", new ExistenceCompiler());
        expressions.put("net.sf.saxon.functions.ExtensionFunctionCall", new ExtensionFunctionCallCompiler());
        expressions.put("net.sf.saxon.expr.FilterExpression", new FilterExpressionCompiler());
        expressions.put("net.sf.saxon.expr.FirstItemExpression", new FirstItemExpressionCompiler());
        expressions.put("net.sf.saxon.instruct.FixedAttribute", new FixedAttributeCompiler());
        expressions.put("net.sf.saxon.instruct.FixedElement", new FixedElementCompiler());
        expressions.put("net.sf.saxon.expr.ForExpression", new ForExpressionCompiler());
        expressions.put("net.sf.saxon.functions.ForceCase", new ForceCaseCompiler());
        expressions.put("net.sf.saxon.expr.GeneralComparison", new GeneralComparisonCompiler());
        expressions.put("net.sf.saxon.functions.Id", new IdCompiler());
        expressions.put("net.sf.saxon.expr.IdentityComparison", new IdentityComparisonCompiler());
        expressions.put("net.sf.saxon.functions.Idref", new IdrefCompiler());
        expressions.put("net.sf.saxon.functions.InScopePrefixes", new InScopePrefixesCompiler());
        expressions.put("net.sf.saxon.functions.IndexOf", new IndexOfCompiler());
        expressions.put("net.sf.saxon.functions.Insert", new InsertCompiler());
        expressions.put("net.sf.saxon.expr.InstanceOfExpression", new InstanceOfCompiler());
        expressions.put("net.sf.saxon.expr.IntegerRangeTest", new IntegerRangeTestCompiler());
        expressions.put("net.sf.saxon.expr.IsLastExpression", new IsLastExpressionCompiler());
        expressions.put("net.sf.saxon.functions.IsWholeNumber", new IsWholeNumberCompiler());
        expressions.put("net.sf.saxon.functions.ItemAt", new ItemAtCompiler());
        expressions.put("net.sf.saxon.expr.ItemChecker", new ItemCheckerCompiler());
        expressions.put("net.sf.saxon.functions.KeyFn", new KeyFnCompiler());
        expressions.put("net.sf.saxon.functions.Lang", new LangCompiler());
        expressions.put("net.sf.saxon.functions.Last", new LastCompiler());
        expressions.put("net.sf.saxon.expr.LastItemExpression", new LastItemExpressionCompiler());
        expressions.put("net.sf.saxon.expr.LazyExpression", new LazyExpressionCompiler());
        expressions.put("net.sf.saxon.expr.LetExpression", new LetExpressionCompiler());
        // A class and one of its superclasses may both have entries; lookup checks the more
        // specific class first, so its own compiler wins over the ancestor's.
        expressions.put("net.sf.saxon.expr.LocalVariableReference", new LocalVariableReferenceCompiler());
        expressions.put("net.sf.saxon.functions.Matches", new MatchesCompiler());
        expressions.put("net.sf.saxon.functions.Minimax", new MinimaxCompiler());
        expressions.put("net.sf.saxon.functions.NamePart", new NamePartCompiler());
        expressions.put("net.sf.saxon.functions.NamespaceForPrefix", new NamespaceForPrefixCompiler());
        expressions.put("net.sf.saxon.expr.NegateExpression", new NegateExpressionCompiler());
        expressions.put("net.sf.saxon.functions.Nilled", new NilledCompiler());
        expressions.put("net.sf.saxon.functions.NormalizeSpace", new NormalizeSpaceCompiler());
        expressions.put("net.sf.saxon.functions.NormalizeUnicode", new NormalizeUnicodeCompiler());
        expressions.put("net.sf.saxon.functions.NumberFn", new NumberFnCompiler());
        expressions.put("net.sf.saxon.expr.NumericPromoter", new NumericPromoterCompiler());
        expressions.put("net.sf.saxon.expr.ParentNodeExpression", new ParentNodeExpressionCompiler());
        expressions.put("net.sf.saxon.expr.PathExpression", new PathExpressionCompiler());
        expressions.put("net.sf.saxon.expr.PatternMatchExpression", new PatternMatchExpressionCompiler());
        expressions.put("net.sf.saxon.functions.Position", new PositionCompiler());
        expressions.put("net.sf.saxon.instruct.ProcessingInstruction", new ProcessingInstructionCompiler());
        expressions.put("net.sf.saxon.functions.QNameFn", new QNameFnCompiler());
        expressions.put("net.sf.saxon.expr.QuantifiedExpression", new QuantifiedExpressionCompiler());
        expressions.put("net.sf.saxon.instruct.QuerySimpleContentConstructor", new QuerySimpleContentCompiler());
        expressions.put("net.sf.saxon.expr.RangeExpression", new RangeExpressionCompiler());
        expressions.put("net.sf.saxon.functions.Remove", new RemoveCompiler());
        expressions.put("net.sf.saxon.functions.Replace", new ReplaceCompiler());
        expressions.put("net.sf.saxon.functions.ResolveQName", new ResolveQNameCompiler());
        expressions.put("net.sf.saxon.functions.ResolveURI", new ResolveURICompiler());
        expressions.put("net.sf.saxon.functions.Reverse", new ReverseCompiler());
        expressions.put("net.sf.saxon.expr.RootExpression", new RootExpressionCompiler());
        expressions.put("net.sf.saxon.functions.Root", new RootFunctionCompiler());
        expressions.put("net.sf.saxon.functions.Rounding", new RoundingCompiler());
        expressions.put("net.sf.saxon.expr.AtomicMappingExpression", new SimpleMappingCompiler());
        expressions.put("net.sf.saxon.expr.SingletonAtomizer", new SingletonAtomizerCompiler());
        expressions.put("net.sf.saxon.expr.SingletonComparison", new SingletonComparisonCompiler());
        expressions.put("net.sf.saxon.expr.SlashExpression", new SlashExpressionCompiler());
        expressions.put("net.sf.saxon.functions.StringFn", new StringFnCompiler());
        expressions.put("net.sf.saxon.functions.StringJoin", new StringJoinCompiler());
        expressions.put("net.sf.saxon.functions.StringLength", new StringLengthCompiler());
        expressions.put("net.sf.saxon.functions.StringToCodepoints", new StringToCodepointsCompiler());
        expressions.put("net.sf.saxon.functions.Subsequence", new SubsequenceCompiler());
        expressions.put("net.sf.saxon.functions.Substring", new SubstringCompiler());
        expressions.put("net.sf.saxon.expr.TailCallLoop", new TailCallLoopCompiler());
        expressions.put("net.sf.saxon.expr.TailExpression", new TailExpressionCompiler());
        expressions.put("net.sf.saxon.functions.Tokenize", new TokenizeCompiler());
        expressions.put("net.sf.saxon.functions.Trace", new TraceCompiler());
        expressions.put("net.sf.saxon.functions.Translate", new TranslateCompiler());
        expressions.put("net.sf.saxon.functions.TreatFn", new TreatFnCompiler());
        expressions.put("net.sf.saxon.sort.TupleExpression", new TupleExpressionCompiler());
        expressions.put("net.sf.saxon.sort.TupleSorter", new TupleSorterCompiler());
        expressions.put("net.sf.saxon.expr.UntypedAtomicConverter", new UntypedAtomicConverterCompiler());
        expressions.put("net.sf.saxon.expr.UserFunctionCall", new UserFunctionCallCompiler());
        expressions.put("net.sf.saxon.expr.ValueComparison", new ValueComparisonCompiler());
        expressions.put("net.sf.saxon.instruct.ValueOf", new ValueOfCompiler());
        expressions.put("net.sf.saxon.expr.VariableReference", new VariableReferenceCompiler());
        expressions.put("net.sf.saxon.expr.VennExpression", new VennExpressionCompiler());

        // Constant values are kept apart from expressions and are searched only by map(Value).
        // These keys include sequence classes as well as atomic ones, for example EmptySequence,
        // IntegerRange and SequenceExtent.
        values.put("net.sf.saxon.value.AnyURIValue", new AnyURIValueCompiler());
        values.put("net.sf.saxon.value.Base64BinaryValue", new Base64BinaryValueCompiler());
        values.put("net.sf.saxon.value.BigIntegerValue", new BigIntegerValueCompiler());
        values.put("net.sf.saxon.value.BooleanValue", new BooleanValueCompiler());
        values.put("net.sf.saxon.value.DateTimeValue", new DateTimeValueCompiler());
        values.put("net.sf.saxon.value.DateValue", new DateValueCompiler());
        values.put("net.sf.saxon.value.DayTimeDurationValue", new DayTimeDurationValueCompiler());
        values.put("net.sf.saxon.value.DecimalValue", new DecimalValueCompiler());
        values.put("net.sf.saxon.value.DoubleValue", new DoubleValueCompiler());
        values.put("net.sf.saxon.value.DurationValue", new DurationValueCompiler());
        values.put("net.sf.saxon.value.EmptySequence", new EmptySequenceCompiler());
        values.put("net.sf.saxon.value.FloatValue", new FloatValueCompiler());
        values.put("net.sf.saxon.value.GDayValue", new GDayValueCompiler());
        values.put("net.sf.saxon.value.GMonthDayValue", new GMonthDayValueCompiler());
        values.put("net.sf.saxon.value.GMonthValue", new GMonthValueCompiler());
        values.put("net.sf.saxon.value.GYearMonthValue", new GYearMonthValueCompiler());
        values.put("net.sf.saxon.value.GYearValue", new GYearValueCompiler());
        values.put("net.sf.saxon.value.HexBinaryValue", new HexBinaryValueCompiler());
        values.put("net.sf.saxon.value.Int64Value", new Int64ValueCompiler());
        values.put("net.sf.saxon.value.IntegerRange", new IntegerRangeCompiler());
        values.put("net.sf.saxon.value.NotationValue", new NotationValueCompiler());
        values.put("net.sf.saxon.value.QNameValue", new QNameValueCompiler());
        values.put("net.sf.saxon.value.SequenceExtent", new SequenceExtentCompiler());
        values.put("net.sf.saxon.value.StringValue", new StringValueCompiler());
        values.put("net.sf.saxon.value.TimeValue", new TimeValueCompiler());
        values.put("net.sf.saxon.value.UntypedAtomicValue", new UntypedAtomicValueCompiler());
        values.put("net.sf.saxon.value.YearMonthDurationValue", new YearMonthDurationValueCompiler());
    }

    /**
     * Get the compiler for an expression
     * @param exp the expression to be compiled
     * @return the compiler, or null if no compiler exists for this class of expression
     */

    public static ExpressionCompiler map(Expression exp) {
        // getClass() yields the run-time class, which may be a subclass of a registered class;
        // lookup's superclass walk finds that class's compiler. exp must not be null, because
        // calling getClass() on null throws NullPointerException. The cast relies on every entry
        // in expressions being an ExpressionCompiler, and a null result passes through it
        // unchanged.
        return (ExpressionCompiler)lookup(expressions, exp.getClass());
    }

    /**
     * Get the compiler for a value
     * @param value the value to be compiled
     * @return the compiler, or null if no compiler exists for this class of value
     */

    public static ValueCompiler map(Value value) {
        // Same walk over the values table. For example, an instance of a subclass of StringValue
        // that has no entry of its own gets the compiler registered under
        // net.sf.saxon.value.StringValue.
        return (ValueCompiler)lookup(values, value.getClass());
    }

    /**
     * Returns the first entry found along the superclass chain, starting at c itself. For a class
     * Sub that extends ValueComparison and has no entry, the first get misses and the second finds
     * ValueComparisonCompiler and returns it. Only superclasses are searched, never interfaces,
     * because getSuperclass() skips them.
     */
    private static Object lookup(HashMap table, Class c) {
        // The loop ends after Object, whose getSuperclass() is null. A null c on entry returns
        // null at once, although getClass() in the map methods never supplies one.
        for (; c != null; c = c.getSuperclass()) {
            Object compiler = table.get(c.getName());
            // A missing key and a key mapped to null both read as null here, and in both cases the
            // walk moves on to the superclass.
            if (compiler != null) {
                return compiler;
            }
        }
        // Reached only when no class in the chain, Object included, is registered; callers receive
        // null, meaning there is no compiler.
        return null;
    }
}
