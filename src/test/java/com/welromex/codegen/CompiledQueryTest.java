/*
 * Runs each group of queries through QueryTestSupport, which is given the same document and
 * parameters for every query. check places the external-variable declarations at the start of each
 * query, or after a leading namespace declaration, and then hands the whole array to checkAll.
 * checkErrors adds the declarations at the front and calls checkError once per query. Each test
 * method gathers queries around one family of expressions, so that many of the expression and
 * value classes registered in ExpressionClassMapper appear in generated code.
 */
package com.welromex.codegen;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Each expression kind that the compiler maps, compiled to Java, compiled with javax.tools, run,
 * and compared with the engine's interpreter. Input comes at run time (a context document and
 * external variables), since the engine folds constant expressions.
 */
public class CompiledQueryTest {

    /**
     * Queries pick nodes from this document by position, so their expected results depend on it.
     * It has three item elements, of which the second has lower-case text and the third has no
     * date attribute. The two num elements hold 12 and then 5, so //num[1] > //num[2] is true. The
     * text element has a lang attribute and runs of spaces around and inside its content, which
     * normalize-space and tokenize act on.
     */
    static final String XML =
            "<doc><item id='a' price='10.5' date='2024-01-15'>Apple</item>" +
            "<item id='b' price='3' date='2023-12-01'>banana</item>" +
            "<item id='c' price='7.25'>Cherry Pie</item><num>12</num><num>5</num>" +
            "<text lang='en-GB'>  Hello   World  </text></doc>";
    /**
     * Holds name and value pairs in alternating order: n is "4", s is "abc" and d is a date
     * string. All arrive as strings, so queries convert them with xs:integer or xs:date, or
     * compare them with string literals such as $n = '4'. Several queries branch on $n = '4' or $n
     * = '5' so that the branch taken is decided only at run time.
     */
    static final String[] PARAMS = {"n", "4", "s", "abc", "d", "2024-03-01"};
    /**
     * Declares the three variables with no type, so each holds exactly what PARAMS supplies. These
     * declarations belong in the prolog, ahead of the query body.
     */
    static final String VARS = "declare variable $n external; declare variable $s external; declare variable $d external; ";

    /**
     * Adds VARS at the very front without the namespace split that check performs, so an error
     * query must not begin with a namespace declaration.
     */
    static void checkErrors(String[] queries) throws Exception {
        for (int i = 0; i < queries.length; i++) {
            QueryTestSupport.checkError(VARS + queries[i], XML, PARAMS);
        }
    }

    static void check(String[] queries) throws Exception {
        String[] full = new String[queries.length];
        for (int i = 0; i < queries.length; i++) {
            // a namespace declaration must come before the variables
            int split = queries[i].startsWith("declare namespace") ? queries[i].indexOf(';') + 1 : 0;
            // split points just past the first semicolon. For "declare namespace
            // math='java:java.lang.Math'; <r>…", the text up to and including ';' stays in front
            // and VARS follows it. For any other query split is 0 and VARS goes first.
            full[i] = queries[i].substring(0, split) + VARS + queries[i].substring(split);
        }
        QueryTestSupport.checkAll(full, XML, PARAMS);
    }

    /**
     * With $n = 4, xs:integer($n) * 3 - 2 gives 10, idiv 3 gives 1 and mod 3 gives 1. The fifth
     * query's second castable has an empty operand, because $n = '4' picks the empty branch, and
     * tests it against the optional type xs:integer?. round(7.25) is 7, floor(10.5) is 10 and
     * ceiling(7.25) is 8.
     */
    @Test
    public void arithmeticAndCasts() throws Exception {
        check(new String[] {
            "<r>{$n + 1, xs:integer($n) * 3 - 2, xs:integer($n) idiv 3, xs:integer($n) mod 3, xs:decimal($n) div 3}</r>",
            "<r>{xs:double($n) * 1.5, - xs:integer($n), floor(//item[1]/@price), ceiling(//item[3]/@price), round(//item[3]/@price), abs(-xs:integer(//num[2]))}</r>",
            "<r>{round-half-to-even(xs:decimal(//item[1]/@price), 0), number(//num[1]), number(//item[1])}</r>",
            "<r>{$n castable as xs:integer, $d castable as xs:date, //item[1]/@date castable as xs:date, //item[1] castable as xs:integer}</r>",
            "declare function local:c($x as item()) { $x castable as xs:integer }; <r>{local:c(xs:integer($n)), (if ($n = '4') then () else xs:integer($n)) castable as xs:integer?}</r>",
            "<r>{xs:integer($n) cast as xs:double, xs:boolean(xs:integer($n)), xs:byte(xs:integer($n)) instance of xs:byte, xs:token(//item[3])}</r>",
        });
    }

    @Test
    public void stringsAndRegularExpressions() throws Exception {
        check(new String[] {
            "<r>{concat($s, '-', //item[1]), string-length($s), upper-case($s), lower-case(//item[3]), substring(//item[3], 2, 3)}</r>",
            "<r>{contains(//item[3], 'Pie'), starts-with(//item[1], 'Ap'), ends-with($s, 'c'), substring-before(//item[3], ' '), substring-after(//item[3], ' ')}</r>",
            "<r>{normalize-space(//text), translate(//item[1], 'Ap', 'aP'), string-join(//item/@id, ','), codepoints-to-string(string-to-codepoints($s))}</r>",
            "<r>{translate(//item[1]/@foo, 'ab', 'AB'), translate(//item[1]/@foo, $s, 'AB')}</r>",
            "<r>{compare(//item[1], //item[2]), compare($s, 'abd'), codepoint-equal(//item[1], 'Apple')}</r>",
            "<r>{matches(//item[3], '^C.*e$'), replace(//item[3], 'e', 'E'), tokenize(//text, '\\s+'), tokenize(normalize-space(//text), ' ')[2]}</r>",
            "<r>{encode-for-uri(//item[3]), iri-to-uri(//item[3]), escape-html-uri(//item[3]), normalize-unicode(//item[1])}</r>",
        });
    }

    /**
     * General comparisons can hold sequences on both sides: //num = (5, 6) is true because 5
     * matches. xs:integer($n) * 1073741825 is 4294967300, which is above the 32-bit int maximum of
     * 2147483647, and it is compared with the range 1 to 10. The local:eq and local:gt functions
     * receive operands whose types are known only as xs:anyAtomicType.
     */
    @Test
    public void comparisons() throws Exception {
        check(new String[] {
            "<r>{xs:integer($n) eq 4, xs:integer($n) ne 4, //num[1] > //num[2], $n = '4', //item/@id = 'b', //num = (5, 6)}</r>",
            "<r>{$s lt 'b', $s ge 'abc', //item[1] eq 'Apple', //item[1]/@price eq '10.5'}</r>",
            "<r>{//item[1] is //item[1], //item[1] << //item[2], //item[2] >> //item[1], //num != //num, (//num, 4) > //item/@price}</r>",
            "<r>{for $i in (2.0, 3.5, 12, xs:double($n)) return $i = (1 to xs:integer($n)), xs:integer($n) * 1073741825 = (1 to 10)}</r>",
            "declare function local:eq($a as xs:anyAtomicType, $b as xs:anyAtomicType) { $a = $b };"
                + " <r>{local:eq(data(//num[1]), 12), local:eq(data(//item[1]/@id), data(//item[1]/@id))}</r>",
            "declare function local:gt($a as xs:anyAtomicType, $b as xs:anyAtomicType*) { $b > $a };"
                + " <r>{local:gt(data(//num[2]), data(//num)), local:gt(data(//num[1]), (1, 2))}</r>",
        });
    }

    @Test
    public void sequencesAndAggregates() throws Exception {
        check(new String[] {
            "<r>{sum(//item/@price), avg(//num), min(//num), max(//item/@price), count(//item), min(//item/string())}</r>",
            "<r>{(1 to xs:integer($n))[. mod 2 = 0], reverse(1 to xs:integer($n)), subsequence(//item, 2)/@id/string(), subsequence(//num, 1, 1)}</r>",
            "<r>{for $i in (//item)[position() > 1] return string($i), (//item/string())[position() > 2]}</r>",
            "<r>{remove(//item/string(), 2), insert-before(//num/string(), 2, 'x'), index-of(//num/xs:integer(.), 5), distinct-values((//num, //num))}</r>",
            "<r>{index-of(('ABC', 'abc', 'x'), $s, 'http://saxon.sf.net/collation?ignore-case=yes'), index-of(('ABC', 'abc'), $s, concat('http://saxon.sf.net/collation?ignore-case=', substring($s, 4), 'yes'))}</r>",
            "<r>{exists(//foo), empty(//foo), deep-equal(//num[1], //num[1]), boolean(//num), not(//foo), zero-or-one(//foo), one-or-more(//num)/string(), exactly-one(//text)/@lang/string()}</r>",
            "<r>{for $x in (xs:integer($n), 2) return (($x to 10), ($x to 20))}</r>",
            "<r>{subsequence(//item/@id, xs:decimal($n) div 3, 1.5)/string(), subsequence(//item/@id, 1.5)/string()}</r>",
            "<r>{(//item/@id | //num)/string(), (//item intersect //item[2])/@id/string(), (//item except //item[2])/@id/string()}</r>",
        });
    }

    @Test
    public void pathsAxesAndPredicates() throws Exception {
        check(new String[] {
            "<r>{//item[@price > 5]/@id/string(), //item[2], //*[self::num][1], //item[position() = xs:integer($n) - 2]/string(), //num[. > 6]}</r>",
            "<r>{//item[1]/following-sibling::*[1]/@id/string(), //num[1]/preceding-sibling::item[1]/@id/string(), //text/..//item[2]/string(), //item/ancestor::doc/name()}</r>",
            "<r>{root(//item[1])/doc/num[1], //item[1]/parent::*/name(), count(//node()), count(//text()), //item/@*[name()='date']/string(), name(/*), local-name(//item[1]/@id)}</r>",
            "<r>{//item/@price/(xs:decimal(.) + 1), //item/@id/upper-case(.), id('a'), count(idref('a', /))}</r>",
            "<r>{(//item)[last()]/@id/string(), //item[last()]/string(), for $d in /doc return $d/num[last()]/string(), (//nothing)[last()]}</r>",
            "declare function local:last($s as item()*) { $s[last()] };"
                + " <r>{let $s := (//item/@id/string(), $s) return $s[last()], local:last(//num/string()), local:last(())}</r>",
            "<r>{//item[string-length(@id) + 0.5]/string(@id), let $v := //item return string($v[xs:decimal($n) div 3]), //text/lang(//item[4]/@lang)}</r>",
            "<r>{//item/(if (position() = 3) then @id else ()), //item/(if (position() = 1) then . else ())/string(@id), //item/(if ($n = '4') then position() else .),"
                + " (if ($n = '4') then //item else //num)/(if (position() = 2) then . else ())/string(@id)}</r>",
        });
    }

    /**
     * In the second query, where $p > 5 keeps prices 10.5 and 7.25, and order by $p returns 7.25
     * and then 10.5. The positional variable with where $p < 4 keeps the first three items.
     */
    @Test
    public void flworOrderByQuantifiedConditionalsTypeswitch() throws Exception {
        check(new String[] {
            "<r>{for $i at $p in //item where $p < xs:integer($n) return concat($p, ':', $i), for $i in //item, $j in //num return concat($i/@id, $j)}</r>",
            "<r>{for $i in //item let $p := xs:decimal($i/@price) where $p > 5 order by $p return <p id='{$i/@id}'>{$p}</p>}</r>",
            "<r>{for $i in //item order by string($i) descending return string($i/@id), for $i in //item order by $i/@id descending, $i/@price return string($i/@id)}</r>",
            "<r>{if (xs:integer($n) > 3) then 'big' else 'small', some $i in //num satisfies $i > 10, every $i in //num satisfies $i > 10}</r>",
            "<r>{boolean(if ($n = '5') then $s = 'abc' else ()), if (if ($n = '5') then $s = 'abc' else ()) then 'y' else 'n'}</r>",
            "<r>{typeswitch (//num[1]) case element(item) return 'item' case element(num) return 'num' default return 'other'}</r>",
            "<r>{typeswitch (xs:integer($n)) case xs:string return 's' case xs:integer return 'i' default return 'd'}</r>",
            "<r>{let $x := xs:integer($n) return ($x instance of xs:integer, $x instance of xs:string, //item instance of element()+), let $y := xs:integer($n) * 2 return ($y, $y + 1)}</r>",
        });
    }

    /**
     * The timeout of 300000 ms is five minutes. With $n = 4, local:sum recurses 400 times and
     * returns 400 * 401 div 2 = 80200, and local:fact returns 24. local:even and local:odd call
     * each other four times, giving true and false.
     */
    @Test(timeout = 300000)
    public void userFunctionsRecursionAndTailCalls() throws Exception {
        check(new String[] {
            "declare function local:fact($x as xs:integer) as xs:integer { if ($x le 1) then 1 else $x * local:fact($x - 1) }; <r>{local:fact(xs:integer($n))}</r>",
            "declare function local:sum($x as xs:integer, $acc as xs:integer) as xs:integer { if ($x eq 0) then $acc else local:sum($x - 1, $acc + $x) };"
                + " <r>{local:sum(xs:integer($n) * 100, 0)}</r>",
            "declare function local:even($x as xs:integer) as xs:boolean { if ($x eq 0) then true() else local:odd($x - 1) };"
                + " declare function local:odd($x as xs:integer) as xs:boolean { if ($x eq 0) then false() else local:even($x - 1) };"
                + " <r>{local:even(xs:integer($n)), local:odd(xs:integer($n))}</r>",
            "declare function local:items($d) { $d//item }; declare function local:mk($s) { <x>{$s}</x> }; <r>{count(local:items(/)), local:mk(//num[1]), count(local:mk(1))}</r>",
            "declare function local:f() { <a/>, <b/> }; <r>{count(local:f())}</r>",
            "declare function local:f($x as xs:integer, $s as xs:integer*) as xs:integer { if ($x eq 0) then sum($s) else local:f($x - 1, (1, 2, 3)) }; <r>{local:f(xs:integer($n), ())}</r>",
            "declare function local:seq($n as xs:integer) as xs:integer* { 1 to $n }; <r>{local:seq(xs:integer($n)), sum(local:seq(3))}</r>",
            "declare function local:walk($n as node()) as xs:string* { (name($n), for $c in $n/* return local:walk($c)) }; <r>{local:walk(/doc)}</r>",
        });
    }

    /**
     * With $n = 4, $twice is 8. $y adds 1 to the value of //num[1], which is 12.
     */
    @Test
    public void globalAndExternalVariables() throws Exception {
        check(new String[] {
            "declare variable $items := //item; declare variable $twice := xs:integer($n) * 2; <r>{count($items), $twice}</r>",
            "declare variable $x := //num[1]; declare variable $y := $x + 1; declare variable $k := 3; <r>{$y, $k, $s}</r>",
        });
        // untyped values supplied for typed external variables are converted, as by the interpreter
        QueryTestSupport.check("declare variable $n as xs:integer external; declare variable $d as xs:date external;"
                + " <r>{$n idiv 3, $d + xs:dayTimeDuration('P1D')}</r>", XML, PARAMS);
    }

    /**
     * concat('e', //num[2]) names the element e5. In the fourth query the attribute's content is
     * empty because $n is not '5', while the comment's content is 4.
     */
    @Test
    public void constructorsAndCopies() throws Exception {
        check(new String[] {
            "<r a='{//item[1]/@id}' b='x{$s}y{//num[1]}'>{element {concat('e', //num[2])} {attribute {'at'} {//num[1]}, 'text'}, comment {//item[1]}, processing-instruction pi {//item[2]}, text {//item[3]}}</r>",
            "<r>{//item[1]/@*, document {<x>{//num[1]/text()}</x>}/x/string(), <c>{//item[2]/node()}</c>, <d>{//text/@lang}</d>, //item[1]}</r>",
            "<r>{attribute c {$s}, for $i in 1 to xs:integer($n) return element {concat('n', $i)} {$i}}</r>",
            "<r>{attribute b {if ($n = '5') then xs:integer($n) else ()}, comment {if ($n = '4') then xs:integer($n) else ()}}</r>",
            "<r>{attribute {QName('', 'a')} {$s}, attribute {QName('http://x', 'b')} {$s}}</r>",
        });
    }

    /**
     * doc and doc-available need a real file, so the document is written out first.
     */
    @Test
    public void datesDurationsQNamesUrisAndDocuments() throws Exception {
        // createTempFile returns a new empty file with a generated name in the default temporary
        // directory.
        File file = File.createTempFile("input", ".xml");
        // Writes XML as UTF-8 bytes, replacing the empty content.
        Files.write(file.toPath(), XML.getBytes("UTF-8"));
        // toURI gives a file: URI, and the surrounding single quotes turn it into an XQuery string
        // literal that can be spliced into the queries.
        String uri = "'" + file.toURI() + "'";
        check(new String[] {
            "<r>{xs:date($d) + xs:dayTimeDuration('P1D'), xs:date($d) - xs:date('2024-01-01'), year-from-date(xs:date($d)), month-from-date(xs:date($d))}</r>",
            "<r>{xs:dateTime(concat($d, 'T10:30:00')), hours-from-dateTime(xs:dateTime(concat($d, 'T10:30:00'))), xs:date(//item[1]/@date) lt xs:date($d)}</r>",
            "<r>{adjust-date-to-timezone(xs:date($d), xs:dayTimeDuration('PT2H')), dateTime(xs:date($d), xs:time('12:00:00')), xs:yearMonthDuration('P1Y2M') * xs:integer($n)}</r>",
            "<r>{for $i in //item order by xs:date($i/@date) empty greatest return string($i/@id)}</r>",
            "<r>{QName('http://x', concat('p:', $s)), local-name-from-QName(QName('http://x', $s)), resolve-QName('xml:lang', //item[1]), string(node-name(//item[1]))}</r>",
            "<r>{resolve-uri($s, 'http://example.com/a/'), base-uri(//item[1]), document-uri(/), in-scope-prefixes(//item[1]), namespace-uri-for-prefix('xml', //item[1])}</r>",
            "<r>{namespace-uri-for-prefix(if ($n = '5') then 'x' else (), <a xmlns='http://d'/>)}</r>",
            "<r>{doc-available($s), doc-available(" + uri + "), doc-available('file:///nonexistent/x.xml'), count(doc(" + uri + ")//item)}</r>",
        });
    }

    /**
     * Each java: namespace binds a prefix to a Java class, so math:sqrt calls java.lang.Math.sqrt.
     * That gives sqrt(4.0) = 2.0 and max(4, 2) = 4, and str:toUpperCase applied to "abc" gives
     * "ABC".
     */
    @Test
    public void javaExtensionFunctions() throws Exception {
        check(new String[] {
            "declare namespace math='java:java.lang.Math'; <r>{math:sqrt(xs:double($n)), math:max(xs:integer($n), 2)}</r>",
            "declare namespace str='java:java.lang.String'; <r>{str:toUpperCase($s)}</r>",
        });
    }

    /**
     * Every query fails at run time. "abc" cannot be cast to an integer, idiv 0 divides by zero,
     * and error() is reached because 4 > 3. exactly-one receives two nums, one-or-more receives
     * none, and eq compares an integer with a string. "abc x" is not a valid element name, the
     * collation URI is unknown, and '(' is not a valid regular expression.
     */
    @Test
    public void dynamicErrorsHaveTheInterpretersCodes() throws Exception {
        checkErrors(new String[] {
            "<r>{xs:integer($s)}</r>",
            "<r>{xs:integer($n) idiv 0}</r>",
            "<r>{if (xs:integer($n) > 3) then error() else 1}</r>",
            "<r>{exactly-one(//num)}</r>",
            "<r>{one-or-more(//foo)}</r>",
            "<r>{xs:integer($n) eq $s}</r>",
            "<r>{element {concat($s, ' x')} {1}}</r>",
            "<r>{compare($s, 'b', 'http://nonexistent/collation')}</r>",
            "<r>{matches($s, '(')}</r>",
        });
    }
}
